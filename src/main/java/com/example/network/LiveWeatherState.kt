package com.example.network

/** Live local weather state. */
data class LiveWeatherState(
    val isLoading: Boolean = false,
    val temperatureF: Int? = null,
    val temperatureC: Int? = null,
    val apparentF: Int? = null,
    val conditionLabel: String = "Night Sky",
    val mood: WeatherMood = WeatherMood.CLEAR_NIGHT,
    val isDay: Boolean = false,
    val wmoCode: Int = 0,
    val cloudCoverPct: Int = 18,
    val windMph: Int = 4,
    val humidityPct: Int = 52,
    val cityLabel: String = "Edge Horizon",
    val regionLabel: String = "",
    val sourceLabel: String = "Atmosphere",
    val hasCoarseLocationPermission: Boolean = false,
    val updatedLabel: String = "",
    val errorMessage: String? = null,
)

/*
 * Chosen by mapWmoToMood; only clear skies have separate day and night entries.
 */
package com.example.network

/** Mood buckets mapped from WMO weather codes. */
enum class WeatherMood {
    CLEAR_DAY,
    CLEAR_NIGHT,
    PARTLY_CLOUDY,
    CLOUDY,
    FOG,
    RAIN,
    STORM,
    SNOW
}

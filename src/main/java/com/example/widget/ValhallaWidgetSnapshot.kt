/*
 * Holds the read-only values passed to ValhallaWidgetContent for one render; every field has a
 * default, so ValhallaWidgetSnapshot() alone yields placeholder labels such as "--°F".
 */
package com.example.widget

data class ValhallaWidgetSnapshot(
    val weatherCity: String = "Valhalla",
    val weatherTempLabel: String = "--°F",
    val weatherCondition: String = "Twilight Sky",
    val meshSummary: String = "Mesh Standby",
    val defenseStatus: String = "SHIELD READY",
    val xonkRemainingMicros: Long = 10_000L,
    val radioStationName: String = "Radio Valhalla",
    val isRadioPlaying: Boolean = false,
    val companionName: String = "Odin",
    val updatedTimeLabel: String = "Live"
)

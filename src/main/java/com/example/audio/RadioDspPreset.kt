/*
 * Sound presets for the radio player. Each preset gives an equalizer level per band, lowest band
 * first, in millibels (the player clamps them to the device's range and gives bands beyond the
 * list 0), and a bass-boost strength from 0 (off) to 1000.
 */
package com.example.audio

enum class RadioDspPreset(
    val label: String,
    val bandOffsetsMillibels: List<Int>,
    val bassStrength: Int,
) {
    FLAT("Flat", listOf(0, 0, 0, 0, 0), 0),
    SYNTHWAVE("Synthwave", listOf(500, 200, -100, 200, 600), 550),
    BASS("Deep Bass", listOf(900, 500, 0, -100, -200), 900),
    VOICE("Voice", listOf(-300, 0, 600, 400, 0), 0),
}

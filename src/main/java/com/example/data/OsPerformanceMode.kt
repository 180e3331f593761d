/*
 * Performance presets whose segment and satellite counts and render scale string travel together,
 * so choosing a constant sets all three at once.
 */
package com.example.data

/**
 * User-selectable performance modes, each with a label, segment and satellite
 * counts, and a render scale.
 */
enum class OsPerformanceMode(
    val label: String,
    val segments: Int,
    val satellites: Int,
    val renderScale: String,
) {
    /**
     * AUTO carries the same values as BALANCED, 32 segments, 7 satellites and "1.5x", though its
     * label says it scales from the phone.
     */
    AUTO(label = "Auto · scale from phone", segments = 32, satellites = 7, renderScale = "1.5x"),
    ECO(label = "Eco · 16 segs · 5 sats", segments = 16, satellites = 5, renderScale = "1.0x"),
    BALANCED(label = "Balanced · 32 segs · 7 sats", segments = 32, satellites = 7, renderScale = "1.5x"),
    HIGH(label = "High · 48 segs · 9 sats", segments = 48, satellites = 9, renderScale = "2.0x"),
}

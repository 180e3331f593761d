/*
 * Immutable snapshot of render and scene telemetry, with positions kept as preformatted strings
 * and every field defaulted, so it can be built with no arguments.
 */
package com.example.ui.screens

private data class CitadelGpuTelemetry(
    val fps: Int = 60,
    val gpuRenderer: String = "WebGL2 PBR GPU",
    val activeBodies: Int = 6,
    val collisions: Int = 0,
    val posX: String = "0.0",
    val posY: String = "1.8",
    val posZ: String = "-4.0",
    val yawDeg: Int = 0,
    val zeroG: Boolean = false,
    val audioActive: Boolean = false,
)

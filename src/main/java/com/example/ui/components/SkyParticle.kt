/*
 * Immutable value holding one particle's fractional position, size, speed, alpha and phase.
 */
package com.example.ui.components

internal data class SkyParticle(
    val xFrac: Float,
    val yFrac: Float,
    val size: Float,
    val speed: Float,
    val alpha: Float,
    val phase: Float,
)

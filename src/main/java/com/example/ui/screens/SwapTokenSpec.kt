/*
 * Immutable pairing of a token symbol with its mint and decimal count.
 */
package com.example.ui.screens

internal data class SwapTokenSpec(
    val symbol: String,
    val mint: String,
    val decimals: Int,
)

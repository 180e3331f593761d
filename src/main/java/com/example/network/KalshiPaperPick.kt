/*
 * Immutable record of one paper pick: market, side, whole-number entry percentage.
 */
package com.example.network

data class KalshiPaperPick(
    val id: String,
    val ticker: String,
    val marketTitle: String,
    val side: String,
    val entryPct: Int,
    val timestampLabel: String,
)

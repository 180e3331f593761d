/*
 * Holds a swap quote with raw amounts as strings, display amounts as doubles, and the full
 * response JSON.
 */
package com.example.network

import org.json.JSONObject

data class JupiterSwapQuote(
    val inputMint: String,
    val outputMint: String,
    val inAmountRaw: String,
    val outAmountRaw: String,
    val inUiAmount: Double,
    val outUiAmount: Double,
    val priceImpactPct: Double,
    val routeSummary: String,
    val quoteResponseJson: JSONObject,
)

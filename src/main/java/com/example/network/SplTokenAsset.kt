/*
 * Holds one token balance and values it as price times amount, pricing unknown tokens at zero.
 */
package com.example.network

data class SplTokenAsset(
    val mint: String,
    val symbol: String,
    val name: String,
    val decimals: Int,
    val uiAmount: Double,
    val usdPrice: Double?
) {
    val usdValue: Double get() = (usdPrice ?: 0.0) * uiAmount
}

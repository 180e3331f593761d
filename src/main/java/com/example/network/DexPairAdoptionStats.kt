/*
 * Immutable record of one pair's price, trade counts and USD figures.
 */
package com.example.network

/**
 * No field has a default.
 */
data class DexPairAdoptionStats(
    val pairAddress: String,
    val dexId: String,
    val symbol: String,
    val priceUsd: Double,
    val buys24h: Int,
    val sells24h: Int,
    val buys1h: Int,
    val sells1h: Int,
    val volume24hUsd: Double,
    val liquidityUsd: Double,
    val fdvUsd: Double,
)

/*
 * One token's market snapshot: USD price, 24h change in percent, and USD volume, cap and
 * liquidity, tagged with a DEX id.
 */
package com.example.network

data class SolanaMarketToken(
    val mint: String,
    val symbol: String,
    val name: String,
    val priceUsd: Double,
    val change24hPct: Double,
    val volume24hUsd: Double,
    val marketCapUsd: Double,
    val liquidityUsd: Double,
    val dexId: String
)

/*
 * Holds one Solana address's balance, token holdings and recent transactions, and derives a
 * combined USD estimate from them.
 */
package com.example.network

/** Aggregated on-chain view for a single Solana address. */
data class SolanaPortfolioSnapshot(
    val address: String,
    val cluster: SolanaCluster,
    val effectiveRpcUrl: String,
    val solBalance: Double,
    val solUsdPrice: Double?,
    val splTokens: List<SplTokenAsset>,
    val recentTxs: List<SolanaTxSignature>,
    val networkStats: SolanaNetworkStats = SolanaNetworkStats(),
) {
    /**
     * A null SOL price counts as zero, so 2 SOL unpriced plus tokens worth 5.0 gives 5.0.
     */
    val totalUsdEstimate: Double
        get() = (solUsdPrice ?: 0.0) * solBalance + splTokens.sumOf { it.usdValue }
}

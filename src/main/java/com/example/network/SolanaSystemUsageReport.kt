/*
 * Gathers one audit of a Solana address: its recent transactions and the swaps among them, DEX
 * pair stats, the mint's supply, the wallet's balance, the in-app XONK telemetry totals, and a
 * confidence label with notes saying which sources answered.
 */
package com.example.network

/**
 * Sections whose source did not answer are empty or null, so a report built without them reads
 * as showing no activity there.
 */
data class SolanaSystemUsageReport(
    val generatedAtEpochMs: Long,
    val generatedAtLabel: String,
    val targetAddress: String,
    val targetLabel: String,
    val recentTransactions: List<OnChainRecentSwapTx>,
    val recentSolTrades: List<RecentSolTradeRecord>,
    val dexStats: List<DexPairAdoptionStats>,
    val mintSupply: TokenSupplyAudit?,
    val totalRecentInteractions: Int,
    val tradeVolumeSol: Double,
    val swapFeeEstimateSol: Double,
    val walletSolBalance: Double?,
    val walletUsdEstimate: Double?,
    val xonkSpentMicrosTelemetry: Long,
    val xonkIssuedMicrosTelemetry: Long,
    /** CRYPTO-VERIFIED, PARTIAL or UNVERIFIED. */
    val usageConfidence: String,
    val auditNotes: List<String>,
) {
    /**
     * True if a recent transaction was paid by another signer or any DEX pair shows 24h buys or
     * sells; for example, only the address's own transfers and no trades give false.
     */
    fun isExternalActivityDetected(): Boolean {
        return recentTransactions.any { it.feePayer.isNotBlank() && it.feePayer != targetAddress } ||
            dexStats.sumOf { it.buys24h + it.sells24h } > 0
    }
}

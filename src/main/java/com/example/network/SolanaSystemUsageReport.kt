/*
 * Gathers one audit of a Solana address, combining sampled transaction and signer counts, DEX pair
 * stats and in-app telemetry counts, and judges from them whether outside activity exists.
 */
package com.example.network

/**
 * Optional sections default to null, empty or zero, so a report built without them reads as
 * showing no activity there.
 */
data class SolanaSystemUsageReport(
    val targetAddress: String,
    val targetLabel: String,
    val programOrMintQuery: String,
    val rpcUrlUsed: String,
    val auditedAtLabel: String,
    val solBalance: Double,
    val solUsdPrice: Double?,
    val totalSignaturesSampled: Int,
    val succeededTxCount: Int,
    val failedTxCount: Int,
    val txLast24h: Int,
    val txLast7d: Int,
    val uniqueExternalSigners: Int,
    val sampleSignerAddresses: List<String>,
    val swapProgramHits: Int,
    val jupiterProgramHits: Int,
    val raydiumProgramHits: Int,
    val netSolInflowSampled: Double,
    val netSolOutflowSampled: Double,
    val recentTxs: List<OnChainRecentSwapTx>,
    val tokenSupplyAudit: TokenSupplyAudit? = null,
    val dexPairs: List<DexPairAdoptionStats> = emptyList(),
    val appTelemetryTotalEvents: Int = 0,
    val appTelemetryUniqueUsers: Int = 0,
    val appSwapQuoteCount: Int = 0,
    val appSwapExecutedCount: Int = 0,
    val appSolTransferCount: Int = 0,
    val appPlayOrderCount: Int = 0,
    val rpcError: String? = null
) {
    /**
     * True if any external signer appears, any DEX pair shows 24h buys or sells, or more than one
     * app user is counted; for example, a single app user with no signers or trades gives false.
     */
    fun isExternalActivityDetected(): Boolean {
        return uniqueExternalSigners > 0 || dexPairs.sumOf { it.buys24h + it.sells24h } > 0 || appTelemetryUniqueUsers > 1
    }
}

/*
 * Holds one immutable set of audit figures: store revenue and fees, order counts, issued and
 * consumed micros, liabilities, estimated costs and profit, telemetry totals, optional on-chain
 * treasury values and backend probe results.
 */
package com.example.network

/**
 * As a data class it compares by value and supports copy; only the two treasury fields may be
 * null.
 */
data class XonkProfitAuditSnapshot(
    val auditedAtLabel: String,
    val playFeeTierPct: Int,
    val playGrossUsd: Double,
    val playEstimatedFeeUsd: Double,
    val playNetAfterStoreUsd: Double,
    val playCreditOrdersCount: Int,
    val playSolOrdersCount: Int,
    val totalPlaySolOrdered: Double,
    val totalXonkMicrosIssued: Long,
    val totalXonkMicrosConsumed: Long,
    val unspentXonkMicrosLiability: Long,
    val realizedUsageValueUsd: Double,
    val unspentDeferredLiabilityUsd: Double,
    val estimatedUnitApiCogsUsd: Double,
    val netEstimatedOperatingProfitUsd: Double,
    val firestoreTelemetryUsersCount: Int,
    val firestoreTotalMicrosSpent: Long,
    val firestorePlayUsdGross: Double,
    val onChainTreasurySol: Double?,
    val onChainTreasuryUsd: Double?,
    val backendProbes: List<RemoteBackendRevenueProbe>
)

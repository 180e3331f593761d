/*
 * Immutable snapshot of relay state for display: a running flag, counters, telemetry, job-ID sets
 * and packets, plus a rank label derived only from the credit count.
 */
package com.example.network

data class MicroNodeRelayUiState(
    val autoRelayEnabled: Boolean = true,
    val isRelayRunning: Boolean = false,
    val telemetry: DeviceComputeTelemetry = DeviceComputeTelemetry(),
    val shardsProcessed: Int = 0,
    val packetsFedToHive: Int = 0,
    val depinCreditsEarned: Int = 0,
    val lastTensorMflops: Int = 0,
    val lastShardDigestSha3: String = "",
    val lastPqSignatureCompact: String = "",
    val runningJobIds: Set<String> = emptySet(),
    val completedJobIds: Set<String> = emptySet(),
    val packets: List<TensorRelayPacket> = emptyList(),
) {
    val depinCultureRank: String
        get() = when {
            // Tiers are tested from highest down, so the first match wins; e.g. 130 credits fails
            // >= 250, passes >= 120 and yields "Einherjar Cluster", while zero or negative credits
            // fall through to "Hive Initiate".
            depinCreditsEarned >= 250 -> "Citadel Sovereign"
            depinCreditsEarned >= 120 -> "Einherjar Cluster"
            depinCreditsEarned >= 50 -> "Valkyrie Relay"
            depinCreditsEarned >= 15 -> "DAG Weaver"
            else -> "Hive Initiate"
        }
}

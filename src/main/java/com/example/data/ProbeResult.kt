package com.example.data

/**
 * Represents the HTTP connectivity, latency, and uptime statistics
 * reported by endpoint probes.
 */
data class ProbeResult(
    val endpointId: String,
    val label: String,
    val url: String,
    val isReachable: Boolean,
    val httpCode: Int?,
    val latencyMs: Long?,
    val tlsProtocol: String?,
    val resolvedIp: String? = null,
    val edgePop: String? = null,
    val usedAuthHeader: String? = null,
    val successCount: Int = 0,
    val checkCount: Int = 0,
    val errorMessage: String? = null,
    val checkedAtMillis: Long = System.currentTimeMillis()
) {
    /**
     * Calculated uptime percentage, clamped to 0..100.
     */
    val uptimePercent: Int
        get() = if (checkCount > 0) {
            (successCount * 100f / checkCount).toInt().coerceIn(0, 100)
        } else 0
}

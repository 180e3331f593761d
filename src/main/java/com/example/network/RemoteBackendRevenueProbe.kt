package com.example.network

/**
 * Result of probing a remote backend endpoint.
 */
data class RemoteBackendRevenueProbe(
    val endpointName: String,
    val url: String,
    val httpStatus: Int?,
    val reachable: Boolean,
    val hasAdminKeyInjected: Boolean,
    val bodySummary: String,
    /** Revenue in cents from the body's total_usd_cents, null when it gives none. */
    val grossUsdCents: Long? = null,
    /** Orders from the body's orders array or orders_count, null when it gives none. */
    val orderCount: Int? = null,
)

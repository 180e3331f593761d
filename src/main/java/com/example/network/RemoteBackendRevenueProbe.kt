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
    val bodySummary: String
)

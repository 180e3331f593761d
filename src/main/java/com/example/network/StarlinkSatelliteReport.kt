package com.example.network

/**
 * LEO satellite observability report for Starlink-class paths.
 */
data class StarlinkSatelliteReport(
    val androidSatelliteApiSupported: Boolean,
    val androidSatelliteHardwareStatus: String,
    val passiveTransportsObserved: List<String>,
    val localAddresses: List<String>,
    val dnsServers: List<String>,
    val cgnatStarlinkSubnetDetected: Boolean,
    val egressIp: String?,
    val edgePop: String?,
    val starlinkGatewayReachable: Boolean,
    val starlinkLatencyMs: Long?,
    val starlinkGatewayNote: String,
    val checkedAtMillis: Long = System.currentTimeMillis()
)

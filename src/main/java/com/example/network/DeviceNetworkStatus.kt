/*
 * Immutable snapshot of a device's network state, with link speeds held as whole megabits per
 * second.
 */
package com.example.network

/**
 * Every field has a default, so a no-argument instance describes the offline state.
 */
data class DeviceNetworkStatus(
    val isOnline: Boolean = false,
    val isValidated: Boolean = false,
    val transportLabel: String = "Offline",
    val downstreamMbps: Int = 0,
    val upstreamMbps: Int = 0,
    val isMetered: Boolean = false,
    val availableTransports: List<String> = emptyList(),
    val satelliteTransportActive: Boolean = false,
    val bluetoothPanActive: Boolean = false,
    val localInterfaceName: String = "",
    val dnsServers: List<String> = emptyList(),
)

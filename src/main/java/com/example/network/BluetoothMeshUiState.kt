/*
 * Immutable snapshot of the Bluetooth mesh screen. Its defaults describe an unsupported, idle
 * adapter with no permissions, peers or transfers, and a "Standby" note.
 */
package com.example.network

data class BluetoothMeshUiState(
    val adapterSupported: Boolean = false,
    val adapterEnabled: Boolean = false,
    val permissionsGranted: Boolean = false,
    val isListening: Boolean = false,
    val isScanning: Boolean = false,
    val isTransferring: Boolean = false,
    val bondedPeers: List<BluetoothPeerDevice> = emptyList(),
    val discoveredPeers: List<BluetoothPeerDevice> = emptyList(),
    val transfers: List<BluetoothTransferLog> = emptyList(),
    val statusNote: String = "Standby",
)

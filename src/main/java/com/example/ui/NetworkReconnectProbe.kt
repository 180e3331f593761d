/*
 * When auto-probe is on, probes all nodes on an offline-to-online change, or while online with no
 * probe results yet. wasOnline is updated after every status.
 */
package com.example.ui

import com.example.network.DeviceNetworkStatus
import kotlin.jvm.internal.Ref

class NetworkReconnectProbe(
    private val wasOnline: Ref.BooleanRef,
    private val viewModel: ValhallaViewModel,
) {
    suspend operator fun invoke(status: DeviceNetworkStatus) {
        if (status.isOnline && (!wasOnline.element || viewModel._probeResults.value.isEmpty())) {
            if (viewModel._autoProbeOnNetwork.value) {
                val endpoints = (viewModel.customEndpointsState.value as? DataUiState.Success)?.data ?: emptyList()
                // Non-owners with no custom endpoints skip probing.
                if (viewModel.isExecutiveOwner() || endpoints.isNotEmpty()) {
                    viewModel.probeAllNodes(endpoints)
                }
            }
        }
        wasOnline.element = status.isOnline
    }
}

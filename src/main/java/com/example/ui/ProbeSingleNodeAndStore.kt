/*
 * Probes one endpoint, then stores the result in a copy of the probe-results map and rebuilds the
 * DAG snapshot.
 */
package com.example.ui

import com.example.data.EdgeEndpoint

suspend fun ValhallaViewModel.probeSingleNodeAndStore(endpoint: EdgeEndpoint) {
    val key = if (!endpoint.isBuiltIn) nodeKeyVault.getApiKey(endpoint.id) else null
    val result = edgeProbeService.probeEndpoint(endpoint, key, _probeResults.value[endpoint.id])
    // The current map is copied, so the previously held map is never modified.
    val newMap = _probeResults.value.toMutableMap()
    newMap[endpoint.id] = result
    _probeResults.value = newMap
    // Runs after the store so the snapshot includes the new result.
    recomputeDagSnapshot()
}

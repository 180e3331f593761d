/*
 * Probes one endpoint with its vault API key and the result already held in the given map.
 */
package com.example.ui

import com.example.data.EdgeEndpoint
import com.example.data.ProbeResult

suspend fun ValhallaViewModel.probeAllEndpoint(ep: EdgeEndpoint, currentMap: Map<String, ProbeResult>): ProbeResult {
    val key = if (!ep.isBuiltIn) nodeKeyVault.getApiKey(ep.id) else null
    // A missing map entry passes null.
    return edgeProbeService.probeEndpoint(ep, key, currentMap[ep.id])
}

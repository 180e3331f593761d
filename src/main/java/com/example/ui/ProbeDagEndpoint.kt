/*
 * Probes one edge endpoint, passing its stored API key and previous result.
 */
package com.example.ui

import com.example.data.EdgeEndpoint
import com.example.data.ProbeResult

suspend fun ValhallaViewModel.probeDagEndpoint(ep: EdgeEndpoint, currentMap: Map<String, ProbeResult>): ProbeResult {
    // Built-in endpoints get a null key.
    val key = if (!ep.isBuiltIn) nodeKeyVault.getApiKey(ep.id) else null
    return edgeProbeService.probeEndpoint(ep, key, currentMap[ep.id])
}

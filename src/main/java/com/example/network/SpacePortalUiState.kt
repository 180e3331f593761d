/*
 * Immutable snapshot of the portal screen whose defaults describe the idle state before any probe;
 * the HTTP code stays null unless a response arrives, while every probe sets latency.
 */
package com.example.network

data class SpacePortalUiState(
    val isSyncing: Boolean = false,
    val isBoostActive: Boolean = true,
    val isCarSynced: Boolean = true,
    val activeAiLane: String = "Space AI Router v2",
    val spatialRenderProfile: String = "WebGPU / PBR 60fps",
    val spaceLatencyMs: Long? = null,
    val spaceHttpCode: Int? = null,
    val edgePop: String = "Achilles",
    val tlsProtocol: String = "TLSv1.3",
    val lastSyncTimestamp: String = "Ready",
    val lastStatusSummary: String = "spatial-hub.example Spatial Engine Armed",
    val lastProofDigest: String = ""
)

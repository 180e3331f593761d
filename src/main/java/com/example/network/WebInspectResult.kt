/*
 * Holds one URL probe's outcome: reachability, HTTP status, latency, TLS, resolved IP, headers,
 * page text, links and an optional error.
 */
package com.example.network

/**
 * Only error has a default (null), so callers must pass every other field explicitly.
 */
data class WebInspectResult(
    val url: String,
    val isReachable: Boolean,
    val httpCode: Int?,
    val latencyMs: Long,
    val tlsProtocol: String?,
    val resolvedIp: String?,
    val serverHeader: String?,
    val cfRay: String?,
    val pageTitle: String,
    val metaDescription: String,
    val headersSummary: List<String>,
    val extractedLinks: List<String>,
    val error: String? = null
)

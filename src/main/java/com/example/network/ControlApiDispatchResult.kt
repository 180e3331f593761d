/*
 * Records the outcome of one control-plane request: method, URL, status, timing, connection
 * details, summarized headers, body preview and hash, and any error.
 */
package com.example.network

data class ControlApiDispatchResult(
    val method: String,
    val url: String,
    val statusCode: Int?,
    val isSuccess: Boolean,
    val latencyMs: Long,
    val tlsVersion: String?,
    val resolvedIp: String?,
    val cfRay: String?,
    val injectedHeader: String?,
    val headersSummary: List<String>,
    val bodyPreview: String,
    val bodySha256: String,
    val error: String? = null,
    val timestampLabel: String
)

/*
 * Holds one stream probe's outcome; error defaults to null when unset.
 */
package com.example.network

data class StreamHealthCheckResult(
    val streamUrl: String,
    val isLive: Boolean,
    val httpCode: Int?,
    val latencyMs: Long,
    val contentType: String?,
    val error: String? = null
)

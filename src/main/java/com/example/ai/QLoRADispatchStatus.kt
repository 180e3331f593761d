/*
 * Immutable record of one dataset dispatch; httpCode may be null, carrying no HTTP status.
 */
package com.example.ai

data class QLoRADispatchStatus(
    val dispatchedAtLabel: String,
    val endpointUrl: String,
    val httpCode: Int?,
    val success: Boolean,
    val responsePreview: String,
    val sampleCount: Int,
    val datasetSha256: String
)

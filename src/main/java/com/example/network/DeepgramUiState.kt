/*
 * Immutable snapshot of voice session state: recording and speaking flags, latest transcripts,
 * confidence, latency and endpoint reachability, all defaulting to idle values.
 */
package com.example.network

/**
 * Nullable fields start as null, meaning no value has been recorded yet.
 */
data class DeepgramUiState(
    val apiKeyConfigured: Boolean = false,
    val isRecording: Boolean = false,
    val isTranscribing: Boolean = false,
    val isSpeaking: Boolean = false,
    val lastTranscript: String = "",
    val partialTranscript: String = "",
    val lastConfidence: Double? = null,
    val lastLatencyMs: Long? = null,
    val lastPqDigest: String = "",
    val endpointReachable: Boolean? = null,
    val statusLabel: String = "STANDBY",
    val voiceModel: String = "valhalla-vox / neural-tts",
    val onDeviceSpeechAvailable: Boolean = false
)

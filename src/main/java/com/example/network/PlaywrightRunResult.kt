package com.example.network

/**
 * Represents a Playwright script run result state.
 */
data class PlaywrightRunResult(
    val url: String,
    val title: String,
    val loadLatencyMs: Long,
    val headings: List<String>,
    val linksCount: Int,
    val buttonsCount: Int,
    val inputsCount: Int,
    val domTextPreview: String,
    val customEvalOutput: String,
    val success: Boolean,
    val error: String? = null
)

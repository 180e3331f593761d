package com.example.network

/**
 * Immutable log entry for a single SocialBot dispatch.
 */
data class SocialBotDispatchLog(
    val id: String,
    val timestampLabel: String,
    val targetLabel: String,
    val messagePreview: String,
    val httpStatus: Int?,
    val latencyMs: Long,
    val pqReceiptHash: String,
    val delivered: Boolean,
    val note: String
)

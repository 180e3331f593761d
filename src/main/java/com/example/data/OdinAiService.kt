/*
 * Holds a log tag, two request timeouts, whole-word regexes for status codes 429, 503 and 504
 * versus 400, 401 and 403, and lowercase phrases naming overload, quota and deadline conditions.
 */
package com.example.data

import kotlin.text.Regex

private const val TAG = "OdinAiService"

// Request timeouts.
private const val PRIMARY_TIMEOUT_MS = 28_000L
private const val FALLBACK_TIMEOUT_MS = 38_000L

// Word boundaries keep these codes from matching inside longer numbers.
private val TRANSIENT_HTTP_STATUS_REGEX = Regex("\\b(?:429|503|504)\\b")

private val NON_TRANSIENT_HTTP_STATUS_REGEX = Regex("\\b(?:400|401|403)\\b")

private val TRANSIENT_SERVER_ERROR_PHRASES = listOf(
    "unavailable", "overloaded", "high demand",
    "resource exhausted", "resource_exhausted", "quota", "rate limit",
    "too many requests", "deadline exceeded"
)

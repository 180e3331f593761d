package com.example.network

/**
 * Result container for phone actions.
 */
data class PhoneActionResult(
    val success: Boolean,
    val action: String,
    val summary: String
)

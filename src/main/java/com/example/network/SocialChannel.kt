/*
 * Immutable record of one social link; defaults mark it non-webhook and verified live.
 */
package com.example.network

data class SocialChannel(
    val id: String,
    val platform: SocialPlatform,
    val label: String,
    val url: String,
    val discoveredFrom: String,
    val isCustomWebhook: Boolean = false,
    val isVerifiedLive: Boolean = true
)

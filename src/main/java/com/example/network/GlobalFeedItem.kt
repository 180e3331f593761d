/*
 * Immutable feed entry that combines a kind and a source with display text, a creator and URLs.
 */
package com.example.network

data class GlobalFeedItem(
    val id: String,
    val kind: GlobalFeedKind,
    val source: GlobalFeedSource,
    val title: String,
    val description: String,
    val creator: String,
    val mediaUrl: String,
    val externalUrl: String,
    val thumbnailUrl: String? = null,
    val tags: List<String> = emptyList(),
    val durationSec: Int? = null,
)

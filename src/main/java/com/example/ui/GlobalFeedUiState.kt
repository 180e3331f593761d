/*
 * Immutable snapshot of a feed screen: items, liked items, saved ids with a saved-only filter,
 * paging, loading and error status, tag preferences and gesture signals, and the header's tagline
 * and browse-mode flag.
 */
package com.example.ui

import com.example.network.GlobalFeedItem
import com.example.network.OdinGestureSignal

/**
 * Every field has a default, so a no-argument call starts at page 1, idle, with no error.
 */
data class GlobalFeedUiState(
    val items: List<GlobalFeedItem> = emptyList(),
    val likedItems: List<GlobalFeedItem> = emptyList(),
    val savedIds: Set<String> = emptySet(),
    val showSavedOnly: Boolean = false,
    val currentPage: Int = 1,
    val isLoading: Boolean = false,
    val query: String = "space quantum",
    val errorMessage: String? = null,
    val boostedTags: List<String> = emptyList(),
    val mutedTags: Set<String> = emptySet(),
    val gestureSignals: List<OdinGestureSignal> = emptyList(),
    val appTagline: String = "",
    val qdrantUnavailable: Boolean = false
)

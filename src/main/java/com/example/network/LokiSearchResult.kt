package com.example.network

/** Single search result row. */
data class LokiSearchResult(
    val id: String,
    val source: String,
    val title: String,
    val snippet: String,
    val url: String,
    val badge: String,
)

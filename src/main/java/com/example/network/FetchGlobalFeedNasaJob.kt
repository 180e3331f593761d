/*
 * Fetches the Nasa job's items by passing query and page unchanged to fetchNasaVideos.
 */
package com.example.network

internal suspend fun GlobalFeedService.fetchGlobalFeedNasaJob(
    effectiveQuery: String,
    safePage: Int
): List<GlobalFeedItem> = fetchNasaVideos(effectiveQuery, safePage)

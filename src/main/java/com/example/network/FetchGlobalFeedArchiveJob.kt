/*
 * Fetches the archive job's items by passing query and page unchanged to
 * fetchInternetArchiveVideos.
 */
package com.example.network

internal suspend fun GlobalFeedService.fetchGlobalFeedArchiveJob(
    effectiveQuery: String,
    safePage: Int
): List<GlobalFeedItem> = fetchInternetArchiveVideos(effectiveQuery, safePage)

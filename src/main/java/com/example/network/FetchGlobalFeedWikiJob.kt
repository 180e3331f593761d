/*
 * The Wiki job takes only the query and returns fetchWikimediaVideos directly, with no page.
 */
package com.example.network

internal suspend fun GlobalFeedService.fetchGlobalFeedWikiJob(effectiveQuery: String): List<GlobalFeedItem> =
    fetchWikimediaVideos(effectiveQuery)

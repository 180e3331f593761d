/*
 * The Hn job takes no query or page and returns fetchHackerNewsLinks directly.
 */
package com.example.network

internal suspend fun GlobalFeedService.fetchGlobalFeedHnJob(): List<GlobalFeedItem> = fetchHackerNewsLinks()

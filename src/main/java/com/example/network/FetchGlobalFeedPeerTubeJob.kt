/*
 * Fetches the PeerTube job's items by passing query and page unchanged to fetchPeerTubeVideos.
 */
package com.example.network

internal suspend fun GlobalFeedService.fetchGlobalFeedPeerTubeJob(
    effectiveQuery: String,
    safePage: Int
): List<GlobalFeedItem> = fetchPeerTubeVideos(effectiveQuery, safePage)

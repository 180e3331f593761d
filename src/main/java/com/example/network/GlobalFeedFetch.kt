/*
 * Builds one mixed feed of videos and web links for a topic. It runs five source fetches at once
 * in the given scope and waits for all of them. It then removes repeats, adds up to four portal
 * links, ranks everything by boosted and muted tags, and hands the result to
 * interleaveVideosAndWeb. Any exception thrown on the way, including while waiting for a fetch,
 * comes back as a failed Result rather than being thrown.
 */
package com.example.network

import com.example.data.CitadelDefaults

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

internal suspend fun GlobalFeedService.fetchGlobalFeed(
    scope: CoroutineScope,
    topicQuery: String,
    page: Int,
    boostedTags: List<String>,
    mutedTags: Set<String>
): Result<List<GlobalFeedItem>> {
    // A blank query falls back to the first boosted tag, but only if that tag is not blank. If it
    // is blank, the fixed default query is used, so boostedTags ["", "ai"] still gives the
    // default.
    val q = topicQuery.trim().ifBlank {
        boostedTags.firstOrNull()?.takeIf { it.isNotBlank() } ?: "space quantum technology"
    }
    // Keeps the page number between 1 and 10, so 0 becomes 1 and 25 becomes 10.
    val safePage = page.coerceIn(1, 10)
    return try {
        with(scope) {
            val nasa = async(Dispatchers.IO) { fetchGlobalFeedNasaJob(q, safePage) }
            val archive = async(Dispatchers.IO) { fetchGlobalFeedArchiveJob(q, safePage) }
            val peertube = async(Dispatchers.IO) { fetchGlobalFeedPeerTubeJob(q, safePage) }
            val wiki = async(Dispatchers.IO) { fetchGlobalFeedWikiJob(q) }
            val hn = async(Dispatchers.IO) { fetchGlobalFeedHnJob() }
            // distinctBy keeps the first item for each mediaUrl, so on a duplicate the source
            // listed earlier here wins, starting with NASA.
            val all = awaitAll(nasa, archive, peertube, wiki, hn).flatten()
                .distinctBy { it.mediaUrl }
            val portalItems = CitadelDefaults.ecosystemPortals.take(4).map { portal ->
                GlobalFeedItem(
                    id = "valos_portal_${portal.id}",
                    kind = GlobalFeedKind.WEBSITE_LINK,
                    source = GlobalFeedSource.VALOS,
                    title = portal.title,
                    description = portal.description,
                    creator = portal.domain,
                    mediaUrl = portal.url,
                    externalUrl = portal.url,
                    tags = listOf("valos", portal.badge.lowercase(), "sovereign")
                )
            }
            // Portal items are added after the duplicate check, so they are never removed as
            // repeats of fetched items.
            val withPortals = all + portalItems
            // Boosted tags raise an item, muted tags lower it
            val sorted = withPortals.sortedByDescending { item ->
                item.tags.count { it in boostedTags } - item.tags.count { it in mutedTags }
            }
            // The sort is stable, so items with equal scores keep their source order. For example,
            // tags ["tech","web"] with "tech" boosted and "web" muted score 1 - 1 = 0.
            Result.success(interleaveVideosAndWeb(sorted))
        }
    } catch (e: Exception) {
        Result.failure(e)
    }
}

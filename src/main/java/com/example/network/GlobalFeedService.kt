/*
 * Builds one mixed list of video and website-link cards from several public JSON APIs, running on
 * the IO dispatcher. fetchGlobalFeed calls the four video fetchers one after another, then the
 * Hacker News fetcher, and pools their results. It then interleaves two videos per link, drops
 * muted items and reorders the rest by how many boosted tags they match. Every fetcher uses the
 * one shared OkHttpClient with blocking calls, and turns any error or non-2xx response into an
 * empty list, so a failing source only makes the feed shorter. NASA items each need a second
 * request to pick an MP4, while Hacker News stories are fetched concurrently.
 */
package com.example.network

import android.net.Uri
import com.example.security.NetworkUrlGuard
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * Global feed: open videos from NASA, the Internet Archive, PeerTube and Wikimedia Commons,
 * mixed with website links from Hacker News.
 *
 * - [GlobalFeedKind.VIDEO]: open video streams.
 * - [GlobalFeedKind.WEBSITE_LINK]: top links from Hacker News.
 */
class GlobalFeedService {

    /**
     * Shared by every fetcher, including the concurrent Hacker News item requests. The call
     * timeout caps each whole request at 15 s, covering connect, read and any redirects it
     * follows. Because the guard's network interceptor sits at network level, OkHttp runs it again
     * on every redirect hop, not only on the first URL.
     */
    internal val client: OkHttpClient = OkHttpClient.Builder()
        .dns(NetworkUrlGuard.safeDns())
        .addInterceptor(NetworkUrlGuard.okHttpInterceptor())
        .addNetworkInterceptor(NetworkUrlGuard.okHttpNetworkInterceptor())
        .connectTimeout(9, TimeUnit.SECONDS)
        .readTimeout(12, TimeUnit.SECONDS)
        .callTimeout(15, TimeUnit.SECONDS)
        .followRedirects(true)
        .build()

    /**
     * Fetch a mixed global feed. [topicQuery] narrows the video searches (e.g. "physics", "history").
     * Items tagged with one of [mutedTags] are dropped, items tagged with [boostedTags] move up.
     * [page] selects deeper result pages where the source supports paging.
     */
    suspend fun fetchGlobalFeed(
        topicQuery: String = "",
        boostedTags: List<String> = emptyList(),
        mutedTags: Set<String> = emptySet(),
        page: Int = 1
    ): Result<List<GlobalFeedItem>> = withContext(Dispatchers.IO) {
        // Each fetcher catches its own exceptions and returns an empty list, so a Result failure
        // here does not come from a source being down. With every source failing, the result is a
        // success holding an empty list.
        runCatching {
            val cleanQuery = topicQuery.trim()
            // Videos are concatenated in source order: NASA, Internet Archive, PeerTube, then
            // Wikimedia. The interleave step keeps that order among the videos.
            val videos = fetchNasaVideos(cleanQuery, page) +
                fetchInternetArchiveVideos(cleanQuery, page) +
                fetchPeerTubeVideos(cleanQuery, page) +
                fetchWikimediaVideos(cleanQuery)
            // The only step that issues requests in parallel, and it starts only after all the
            // video requests have finished.
            val webLinks = fetchHackerNewsLinks()

            // The pooled list is split again by kind inside the interleave, so the order of this
            // concatenation matters only within each kind.
            val mixed = interleaveVideosAndWeb(videos + webLinks)
            // sortedByDescending is stable, so items with equal boost scores keep their
            // interleaved order. For example, with boosted tags ["nasa","mars"], an item tagged
            // ["nasa","open-media","mars"] scores 2 and moves ahead of every item scoring 0 or 1.
            mixed.filterNot { item -> item.tags.any { it in mutedTags } }
                .sortedByDescending { item -> item.tags.count { it in boostedTags } }
        }
    }

    /**
     * Works for any mix of kinds. When no links remain, each pass adds two videos; when no videos
     * remain, each pass adds one link.
     */
    internal fun interleaveVideosAndWeb(items: List<GlobalFeedItem>): List<GlobalFeedItem> {
        // Two videos per website link until both queues are drained.
        val videoQueue = items.filter { it.kind == GlobalFeedKind.VIDEO }.toMutableList()
        // Items of any other kind match neither filter, so they never reach the output.
        val webQueue = items.filter { it.kind == GlobalFeedKind.WEBSITE_LINK }.toMutableList()
        val out = mutableListOf<GlobalFeedItem>()
        // Worked case: 5 videos and 2 links come out as V V W V V W V.
        while (videoQueue.isNotEmpty() || webQueue.isNotEmpty()) {
            repeat(2) {
                if (videoQueue.isNotEmpty()) out.add(videoQueue.removeAt(0))
            }
            if (webQueue.isNotEmpty()) out.add(webQueue.removeAt(0))
        }
        return out
    }

    /**
     * Marked suspend, but runs blocking calls on IO. It makes one search request, then one
     * manifest request per result, sequentially.
     */
    internal suspend fun fetchNasaVideos(query: String, page: Int = 1): List<GlobalFeedItem> = withContext(Dispatchers.IO) {
        return@withContext try {
            // A blank query falls back to a fixed search term. The chosen term also supplies the
            // third tag.
            val q = if (query.isBlank()) "mars" else query
            // Support pagination: ~6 when page>1 for video focus
            val count = if (page > 1) 6 else 3
            val enc = java.net.URLEncoder.encode(q, "UTF-8")
            val req = Request.Builder()
                .url("https://images-api.nasa.gov/search?q=$enc&media_type=video&page_size=$count&page=$page")
                .header("User-Agent", "ValhallaOS-Feed/2.0")
                .build()
            client.newCall(req).execute().use { res ->
                if (!res.isSuccessful) return@withContext emptyList()
                // A missing body becomes "", which makes JSONObject throw. The catch then returns
                // an empty list.
                val body = JSONObject(res.body?.string() ?: "")
                val items = body.optJSONObject("collection")?.optJSONArray("items") ?: return@withContext emptyList()
                buildList<GlobalFeedItem> {
                    for (i in 0 until items.length()) {
                        val node = items.optJSONObject(i) ?: continue
                        val meta = node.optJSONArray("data")?.optJSONObject(0) ?: continue
                        // Each takeIf/continue skips the whole result when a required field is
                        // blank, rather than filling in a default.
                        val nasaId = meta.optString("nasa_id").takeIf(String::isNotBlank) ?: continue
                        val title = meta.optString("title").takeIf(String::isNotBlank) ?: continue
                        val creator = meta.optString("center").takeIf(String::isNotBlank) ?: "NASA Media Distribution Hub"
                        val desc = meta.optString("description").ifBlank { "Federated educational video page from NASA Image and Video Library." }.take(220)
                        val thumb = node.optJSONArray("links")?.optJSONObject(0)?.optString("href")?.replace("http://", "https://")
                        val collectionHref = node.optString("href").takeIf(String::isNotBlank) ?: continue
                        // An item is kept only if its asset manifest yields an MP4. A failed
                        // manifest request therefore drops just that item.
                        val videoUrl = resolveNasaMp4Url(collectionHref) ?: continue
                        add(
                            GlobalFeedItem(
                                id = "nasa_$nasaId",
                                kind = GlobalFeedKind.VIDEO,
                                source = GlobalFeedSource.NASA,
                                title = title,
                                description = desc,
                                creator = creator,
                                mediaUrl = videoUrl,
                                externalUrl = "https://images.nasa.gov/details-$nasaId",
                                thumbnailUrl = thumb,
                                tags = listOf("nasa", "open-media", q.split(" ").firstOrNull() ?: "space")
                            )
                        )
                    }
                }
            }
        } catch (_: Exception) {
            emptyList()
        }
    }

    /** Picks a mobile/small/medium MP4 from a NASA asset manifest, otherwise the first MP4 listed. */
    internal fun resolveNasaMp4Url(collectionHref: String): String? {
        // Expects the manifest at collectionHref to be a JSON array of asset URL strings.
        return try {
            val req = Request.Builder().url(collectionHref).build()
            client.newCall(req).execute().use { res ->
                if (!res.isSuccessful) return null
                val assets = JSONArray(res.body?.string() ?: "")
                var fallback: String? = null
                for (i in 0 until assets.length()) {
                    val href = assets.optString(i).replace("http://", "https://")
                    // Returns the first URL, in manifest order, that ends in one of the three
                    // reduced sizes. For ["a~orig.mp4", "a~medium.mp4"] it returns "a~medium.mp4".
                    // The return leaves use, which still closes the response.
                    if (href.endsWith("~mobile.mp4") || href.endsWith("~small.mp4") || href.endsWith("~medium.mp4")) {
                        return href
                    }
                    // Only the first plain ".mp4" is remembered. It is returned when no reduced
                    // size appears, and null is returned when there are no MP4s at all.
                    if (href.endsWith(".mp4") && fallback == null) fallback = href
                }
                fallback
            }
        } catch (_: Exception) { null }
    }

    /** Internet Archive movie search, most downloaded first. */
    internal fun fetchInternetArchiveVideos(query: String, page: Int = 1): List<GlobalFeedItem> {
        return try {
            // Every character that is neither a word character nor whitespace becomes a space. For
            // example, "c++ history" becomes "c   history".
            val q = query.replace(Regex("[^\\w\\s]"), " ").trim()
            val term = if (q.isNotBlank()) q else "space"
            // term is placed into the URL as is. rows=5 together with page gives five results per
            // page.
            val url = "https://archive.org/advancedsearch.php?q=mediatype:(movies)+AND+($term)&fl[]=identifier,title,description,creator&sort[]=downloads+desc&rows=5&page=$page&output=json"
            val req = Request.Builder().url(url).header("User-Agent", "ValhallaOS-Feed/2.0").build()
            client.newCall(req).execute().use { res ->
                if (!res.isSuccessful) return emptyList()
                val doc = JSONObject(res.body?.string() ?: "").optJSONObject("response") ?: return emptyList()
                val arr = doc.optJSONArray("docs") ?: return emptyList()
                (0 until arr.length()).mapNotNull { i ->
                    val d = arr.optJSONObject(i) ?: return@mapNotNull null
                    val id = d.optString("identifier").trim()
                    // A missing title falls back to the identifier. The item is still skipped
                    // below if both are blank.
                    val title = d.optString("title", id).trim()
                    if (id.isBlank() || title.isBlank()) return@mapNotNull null
                    // Descriptions have HTML tags stripped and are cut to 220 characters. Only
                    // after that is a blank result replaced by the default text.
                    GlobalFeedItem(
                        id = "ia_$id",
                        kind = GlobalFeedKind.VIDEO,
                        source = GlobalFeedSource.INTERNET_ARCHIVE,
                        title = title,
                        description = d.optString("description").replace(Regex("<[^>]*>"), "").take(220).ifBlank { "Open global video preserved in public film archive." },
                        creator = d.optString("creator", "Public Film Archive").ifBlank { "Public Film Archive" },
                        mediaUrl = "https://archive.org/embed/$id?autoplay=1",
                        externalUrl = "https://archive.org/details/$id",
                        thumbnailUrl = "https://archive.org/services/img/$id",
                        tags = listOf("archive", "documentary", term.split(" ").firstOrNull() ?: "video")
                    )
                }
            }
        } catch (_: Exception) { emptyList() }
    }

    /** PeerTube videos via the SepiaSearch index, most viewed first. */
    internal fun fetchPeerTubeVideos(query: String, page: Int = 1): List<GlobalFeedItem> {
        // Offsets step by the page size of 6: page 1 starts at 0 and page 3 at 12. coerceAtLeast
        // keeps pages of 0 or below at offset 0.
        val enc = Uri.encode(query.ifBlank { "open source science" })
        val start = ((page - 1) * 6).coerceAtLeast(0)
        return try {
            val url = "https://sepiasearch.org/api/v1/search/videos?search=$enc&count=6&start=$start&nsfw=false&sort=-views"
            val req = Request.Builder().url(url).header("User-Agent", "ValhallaOS-Feed/2.0").build()
            client.newCall(req).execute().use { res ->
                if (!res.isSuccessful) return emptyList()
                val data = JSONObject(res.body?.string() ?: "").optJSONArray("data") ?: return emptyList()
                (0 until data.length()).mapNotNull { i ->
                    val v = data.optJSONObject(i) ?: return@mapNotNull null
                    val name = v.optString("name").trim()
                    val embed = v.optString("embedUrl").replace("http://", "https://")
                    if (name.isBlank() || !embed.startsWith("https://")) return@mapNotNull null
                    val watchUrl = v.optString("url", embed).replace("http://", "https://")
                    val thumb = v.optString("thumbnailUrl").replace("http://", "https://")
                    // The id falls back to the result index when uuid is absent. A duration of 0
                    // or less becomes null.
                    GlobalFeedItem(
                        id = "pt_${v.optString("uuid", i.toString())}",
                        kind = GlobalFeedKind.VIDEO,
                        source = GlobalFeedSource.PEERTUBE,
                        title = name,
                        description = v.optString("description", "").take(200).ifBlank { "Federated open-source global video stream." },
                        creator = v.optJSONObject("channel")?.optString("displayName", "Federated Creator") ?: "Federated Creator",
                        mediaUrl = embed,
                        externalUrl = watchUrl,
                        thumbnailUrl = thumb.ifBlank { null },
                        tags = listOf("peertube", "federated", query.split(" ").firstOrNull()?.lowercase() ?: "open"),
                        durationSec = v.optInt("duration", 0).takeIf { it > 0 }
                    )
                }
            }
        } catch (_: Exception) { emptyList() }
    }

    /** Wikimedia Commons videos via the MediaWiki search API. */
    internal fun fetchWikimediaVideos(query: String): List<GlobalFeedItem> {
        // Namespace 6 in the query below is the MediaWiki File namespace. gsrlimit caps the
        // results at four, and paging is not supported. The iiprop pipes go percent-encoded, as
        // the guard's URL check refuses a raw '|'.
        val enc = Uri.encode((query.ifBlank { "earth" }) + " filetype:video")
        return try {
            val url = "https://commons.wikimedia.org/w/api.php?action=query&generator=search&gsrsearch=$enc&gsrnamespace=6&gsrlimit=4&prop=imageinfo&iiprop=url%7Cmime%7Cextmetadata&format=json"
            val req = Request.Builder().url(url).header("User-Agent", "ValhallaOS-Feed/2.0").build()
            client.newCall(req).execute().use { res ->
                if (!res.isSuccessful) return emptyList()
                val pages = JSONObject(res.body?.string() ?: "").optJSONObject("query")?.optJSONObject("pages") ?: return emptyList()
                buildList<GlobalFeedItem> {
                    // Results come back as an object keyed by page id, not as an array, so its
                    // keys are walked one by one.
                    val keys = pages.keys()
                    while (keys.hasNext()) {
                        val key = keys.next()
                        val page = pages.optJSONObject(key) ?: continue
                        val info = page.optJSONArray("imageinfo")?.optJSONObject(0) ?: continue
                        val mime = info.optString("mime", "")
                        val videoUrl = info.optString("url", "")
                        if (!mime.startsWith("video/") || !videoUrl.startsWith("https://")) continue
                        // Turns the page title into a display title. For example,
                        // "File:Earth_from_space.webm" becomes "Earth from space" after the
                        // underscore replacement below.
                        val title = page.optString("title", "").removePrefix("File:").substringBeforeLast('.')
                        add(
                            GlobalFeedItem(
                                id = "wm_$key",
                                kind = GlobalFeedKind.VIDEO,
                                source = GlobalFeedSource.WIKIMEDIA,
                                title = title.replace('_', ' '),
                                description = "Creative Commons global educational video ($mime).",
                                creator = "Open Media Commons",
                                mediaUrl = videoUrl,
                                externalUrl = info.optString("descriptionurl", videoUrl),
                                tags = listOf("wikimedia", "commons", "education")
                            )
                        )
                    }
                }
            }
        } catch (_: Exception) { emptyList() }
    }

    /** Top Hacker News stories, served as website link cards. */
    internal suspend fun fetchHackerNewsLinks(): List<GlobalFeedItem> = withContext(Dispatchers.IO) {
        // First fetches the list of top story ids, then resolves up to eight of them.
        return@withContext try {
            val idsReq = Request.Builder().url("https://hacker-news.firebaseio.com/v0/topstories.json").build()
            val ids = client.newCall(idsReq).execute().use { res ->
                if (!res.isSuccessful) return@withContext emptyList()
                // Returns the parsed array out of use, so the response is closed before the item
                // requests start.
                JSONArray(res.body?.string() ?: "")
            }
            // Resolve the first 8 story ids concurrently to keep latency low.
            val safeIds = (0 until minOf(ids.length(), 8))
                .mapNotNull { idx -> ids.optLong(idx, -1L).takeIf { it > 0L } }
            // async runs in the withContext scope, so the item requests run concurrently on IO.
            // The outer call waits for all of them.
            safeIds.map { id ->
                async<GlobalFeedItem?> {
                    try {
                        val itemReq = Request.Builder().url("https://hacker-news.firebaseio.com/v0/item/$id.json").build()
                        client.newCall(itemReq).execute().use { res ->
                            if (!res.isSuccessful) return@async null
                            val story = JSONObject(res.body?.string() ?: "")
                            val title = story.optString("title").trim()
                            val link = story.optString("url").replace("http://", "https://")
                            // Stories with no title, and stories whose url is blank or not https
                            // (text posts have no url), are dropped.
                            if (title.isBlank() || !link.startsWith("https://")) return@async null
                            GlobalFeedItem(
                                id = "hn_$id",
                                kind = GlobalFeedKind.WEBSITE_LINK,
                                source = GlobalFeedSource.HACKER_NEWS,
                                title = title,
                                description = "Link circulating on Hacker News right now.",
                                creator = story.optString("by", "Hacker News").ifBlank { "Hacker News" },
                                mediaUrl = link,
                                externalUrl = "https://news.ycombinator.com/item?id=$id",
                                thumbnailUrl = null,
                                tags = listOf("web", "hackernews")
                            )
                        }
                    } catch (_: Exception) {
                        null
                    }
                }
            }.awaitAll().filterNotNull().take(5)
        } catch (_: Exception) {
            emptyList()
        }
    }
}

/*
 * Searches the NASA image library for videos that match a query and page number, then keeps up to
 * six well-formed hits. Each hit is resolved through fetchNasaVideo in parallel, using the
 * shared service's HTTP client. Results come back in search order, with hits that fail to resolve
 * dropped. Request or parsing failures end in an empty list rather than an exception.
 *
 * fetchNasaVideo builds a NASA video feed item from a search result's metadata once a playable MP4
 * URL has been resolved from its collection URL. If no MP4 is found, no item is made. Tags always
 * start with "nasa" and "space".
 */
package com.example.network

import android.net.Uri
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

suspend fun nasaVideoFetch(query: String, page: Int, service: GlobalFeedService): List<GlobalFeedItem> = coroutineScope {
    try {
        // A blank query falls back to a fixed default search, so the URL never carries an empty q.
        val encoded = Uri.encode(query.ifBlank { "earth cosmos nebula" })
        val request = Request.Builder()
            .url("https://images-api.nasa.gov/search?q=$encoded&media_type=video&page=$page")
            .header("User-Agent", "ValhallaOS-Feed/2.0")
            .build()

        val items = service.client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) return@coroutineScope emptyList()
            val json = JSONObject(response.body?.string().orEmpty())
            json.optJSONObject("collection")?.optJSONArray("items") ?: JSONArray()
        }

        // Only the first six search hits are resolved.
        val candidates = (0 until items.length().coerceAtMost(6)).mapNotNull { idx ->
            val item = items.optJSONObject(idx) ?: return@mapNotNull null
            val data = item.optJSONArray("data")?.optJSONObject(0) ?: return@mapNotNull null
            val collectionHref = item.optString("href", "")
            val nasaId = data.optString("nasa_id", "")
            // Hits that lack an id or an https collection link are skipped and never passed on to
            // loading.
            if (nasaId.isBlank() || !collectionHref.startsWith("https://")) return@mapNotNull null
            Triple(nasaId, data, collectionHref)
        }

        // awaitAll keeps the candidates' order, and filterNotNull removes the ones that did not
        // resolve.
        candidates.map { (nasaId, data, collectionHref) ->
            async {
                service.fetchNasaVideo(collectionHref, data, nasaId)
            }
        }.awaitAll().filterNotNull()
    } catch (_: Exception) {
        emptyList()
    }
}

internal suspend fun GlobalFeedService.fetchNasaVideo(
    collectionUrl: String,
    data: JSONObject,
    nasaId: String
): GlobalFeedItem? {
    // If no MP4 can be resolved, the whole item is skipped instead of being kept without a video.
    val mp4 = resolveNasaMp4Url(collectionUrl) ?: return null
    val title = data.optString("title", nasaId)
    // The description is cut to 220 characters. If it is blank, a fixed text is used below.
    val desc = data.optString("description", "").take(220)
    val center = data.optString("center", "NASA")
    val keywords = data.optJSONArray("keywords")
    val tags = buildList {
        add("nasa")
        add("space")
        keywords?.let { arr ->
            for (i in 0 until minOf(arr.length(), 4)) {
                add(arr.optString(i).lowercase())
            }
        }
    }
    return GlobalFeedItem(
        id = "nasa_$nasaId",
        kind = GlobalFeedKind.VIDEO,
        source = GlobalFeedSource.NASA,
        title = title,
        description = desc.ifBlank { "Public domain cosmos telemetry stream." },
        creator = "Cosmos Telemetry ($center)",
        mediaUrl = mp4,
        externalUrl = "https://images.nasa.gov/details/$nasaId",
        tags = tags
    )
}

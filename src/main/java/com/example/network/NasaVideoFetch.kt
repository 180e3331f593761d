/*
 * Builds a NASA video feed item from a search result's metadata once a playable MP4 URL has been
 * resolved from its collection URL. If no MP4 is found, no item is made. Tags always start with
 * "nasa" and "space".
 */
package com.example.network

import org.json.JSONObject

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

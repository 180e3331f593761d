/*
 * Fetches one Hacker News story by id and turns it into a web-link feed item. It returns null if
 * the request fails, the body is not valid JSON, or the story has no title or no https URL.
 */
package com.example.network

import android.net.Uri

import okhttp3.Request

import org.json.JSONObject

internal suspend fun GlobalFeedService.fetchHackerNewsItem(id: Long): GlobalFeedItem? = try {
    val req = Request.Builder()
        .url("https://hacker-news.firebaseio.com/v0/item/$id.json")
        .build()
    // use closes the response on every path, including the early null returns.
    client.newCall(req).execute().use { itemResponse ->
        if (!itemResponse.isSuccessful) return null
        val raw = itemResponse.body?.string().orEmpty()
        // An empty or malformed body makes JSONObject throw, and the outer catch turns that into
        // null.
        val json = JSONObject(raw)
        val title = json.optString("title", "").trim()
        val url = json.optString("url", "").trim()
        val by = json.optString("by", "hn")
        val score = json.optInt("score", 0)
        // Stories without a link, such as text-only posts, have an empty url here and are dropped.
        if (title.isBlank() || !url.startsWith("https://")) return null
        GlobalFeedItem(
            id = "hn_$id",
            kind = GlobalFeedKind.WEBSITE_LINK,
            source = GlobalFeedSource.HACKER_NEWS,
            title = title,
            description = "Global engineering & tech link ($score pts) · Tap to browse live inside Citadel.",
            creator = "@$by · ${Uri.parse(url).host ?: "web"}",
            mediaUrl = url,
            externalUrl = url,
            tags = listOf("tech", "web", "engineering")
        )
    }
} catch (e: Exception) {
    null
}

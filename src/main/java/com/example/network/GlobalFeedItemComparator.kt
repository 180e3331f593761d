/*
 * Orders feed items by a score built from matched tags and item kind, highest score first.
 */
package com.example.network

import java.util.Locale

class GlobalFeedItemComparator(
    private val boostedTags: List<String>,
    private val mutedTags: Set<String>
) : Comparator<GlobalFeedItem> {
    // Higher scores sort first.
    override fun compare(a: GlobalFeedItem, b: GlobalFeedItem): Int {
        val sa = score(a)
        val sb = score(b)
        return sb.compareTo(sa)
    }

    private fun score(item: GlobalFeedItem): Int {
        val lowerTags = item.tags.map { it.lowercase(Locale.ROOT) }
        val boost = lowerTags.count { tag -> boostedTags.any { it.equals(tag, ignoreCase = true) } }
        val mute = lowerTags.count { tag -> mutedTags.any { it.equals(tag, ignoreCase = true) } }
        val kindBoost = if (item.kind == GlobalFeedKind.VIDEO) 3 else 1
        // Example: a video with one boosted and one muted tag scores 1*4 + 3 - 1*5 = 2, so it
        // sorts below a plain non-video item, which scores 1.
        return boost * 4 + kindBoost - mute * 5
    }
}

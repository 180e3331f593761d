/*
 * Records one gesture of a given kind against an item, with tags, dwell seconds and timestamp
 * label.
 */
package com.example.network

data class OdinGestureSignal(
    val id: String,
    val gesture: OdinGestureKind,
    val itemId: String,
    val itemTitle: String,
    val sourceLabel: String,
    val tags: List<String>,
    val dwellSeconds: Int,
    val timestampLabel: String,
)

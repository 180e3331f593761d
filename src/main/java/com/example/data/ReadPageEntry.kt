/*
 * Holds one read page entry; durationSec defaults to 5, liked to false.
 */
package com.example.data

data class ReadPageEntry(
    val id: String,
    val title: String,
    val domain: String,
    val url: String,
    val durationSec: Int = 5,
    val liked: Boolean = false,
    val timestampLabel: String
)

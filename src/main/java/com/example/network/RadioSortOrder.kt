/*
 * Radio list sort options, each pairing a display label with an API sort key.
 */
package com.example.network

enum class RadioSortOrder(val label: String, val apiParam: String) {
    POPULARITY("Popularity", "votes"),
    BITRATE("Hi-Fi Bitrate", "bitrate"),
    ALPHABETICAL("A–Z", "name")
}

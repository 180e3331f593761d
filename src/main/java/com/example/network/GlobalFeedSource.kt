/*
 * Lists the feed sources, each pairing a longer display label with a short uppercase badge.
 */
package com.example.network

enum class GlobalFeedSource(val label: String, val badge: String) {
    NASA("Cosmos Archive", "COSMOS"),
    INTERNET_ARCHIVE("Public Film Archive", "ARCHIVE"),
    WIKIMEDIA("Open Media Commons", "COMMONS"),
    PEERTUBE("Federated Video", "FEDERATED"),
    HACKER_NEWS("Open Tech Web", "WEB"),
    VALOS("ValOS Citadel", "VALOS")
}

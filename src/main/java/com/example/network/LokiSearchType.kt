/*
 * Each search category pairs a display label with its API parameter string.
 */
package com.example.network

enum class LokiSearchType(val label: String, val apiParam: String) {
    ALL("All", "all"),
    WEB_WIKI("Web & Wiki", "web"),
    MEDIA("Media", "media"),
    RADIO("Radio", "radio"),
    VALOS("ValOS Index", "valos"),
    EVENT("Event", "event"),
}

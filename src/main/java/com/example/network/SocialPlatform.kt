/*
 * Fixed set of platforms, each carrying a display label and a short uppercase badge string for
 * compact tagging.
 */
package com.example.network

enum class SocialPlatform(val label: String, val badge: String) {
    X_TWITTER("Microblog Feed", "FEED"),
    TELEGRAM("Messenger Bridge", "MSG"),
    DISCORD("Community Server", "CHAT"),
    GITHUB("Code Forge", "CODE"),
    YOUTUBE("Video Channel", "VID"),
    WEB_PORTAL("ValOS Portal", "WEB"),
    WEBHOOK("Bot Webhook", "BOT")
}

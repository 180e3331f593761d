/*
 * Lists the two kinds a feed item can have: a video or a website link.
 */
package com.example.network

enum class GlobalFeedKind {
    VIDEO,
    WEBSITE_LINK,
}

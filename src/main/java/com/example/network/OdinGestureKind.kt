/*
 * Gesture kinds, each pairing a display label with a signed integer weight ranging from -2 to +3.
 */
package com.example.network

enum class OdinGestureKind(val label: String, val deltaWeight: Int) {
    DOUBLE_TAP_BOOST("Double-Tap Boost", +2),
    SWIPE_TEACH_LIKE("Swipe Teach Like", +2),
    SWIPE_MUTE("Swipe Less Like This", -2),
    /**
     * This is the largest weight; only the mute and skip kinds are negative.
     */
    LONG_PRESS_ASK("Long-Press Deep Ask", +3),
    WATCHED_FULL("Watched Video", +1),
    FAST_SKIP("Quick Skip", -1),
    FULLSCREEN_CINEMA("Fullscreen Watch", +1),
    OPENED_LINK("Explored Web Link", +1),
}

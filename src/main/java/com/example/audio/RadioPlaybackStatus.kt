/*
 * Closed set of radio playback states, so when-expressions over them can be exhaustive.
 */
package com.example.audio

sealed interface RadioPlaybackStatus {
    data object Idle : RadioPlaybackStatus
    data object Buffering : RadioPlaybackStatus
    data object Playing : RadioPlaybackStatus
    data class Error(val message: String) : RadioPlaybackStatus
}

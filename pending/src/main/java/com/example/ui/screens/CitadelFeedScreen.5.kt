/*
 * Shows one feed item as a full-screen card. A VideoView plays the video, a see-through gesture
 * layer sits on top of it, and a speed button sits in the bottom-end corner. Remembered state
 * holds the playback flags, a drag accumulator and a feedback banner. The video's prepared
 * listener reads those flags to set the volume and decide whether to start. A long press or a
 * leftward drag sets the banner text and passes the gesture on through the caller's callbacks, and
 * the speed button steps an index through the given speeds list.
 */
package com.example.ui.screens

import android.media.MediaPlayer
import android.widget.VideoView
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Speed
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.example.network.GlobalFeedItem
import com.example.network.OdinGestureKind
import com.example.ui.theme.RuneAmber

/**
 * Stateless toward the caller: saving, teaching and paging are all reported through the lambda
 * parameters, and only view-local flags live in remembered state.
 */
@Composable
fun FeedStageCard(
    item: GlobalFeedItem,
    isActive: Boolean,
    isVideoLoading: Boolean,
    isSavedKept: Boolean,
    speeds: List<String>,
    hapticsEnabled: Boolean,
    onToggleLikeKeep: () -> Unit,
    onOpenInTheater: () -> Unit,
    onShareCard: () -> Unit,
    onGestureTeach: (OdinGestureKind) -> Unit,
    onNext: () -> Unit,
    onPrevious: () -> Unit,
) {
    val haptics = LocalHapticFeedback.current

    // Playback state
    var isMuted by remember { mutableStateOf(false) }
    var isPaused by remember { mutableStateOf(false) }
    // speeds must not be empty, because the label reads speeds[0] on first draw and the speed
    // button divides by speeds.size.
    var speedIndex by remember { mutableIntStateOf(0) } // Index in speeds
    var playbackReady by remember { mutableStateOf(false) }
    var inlineWebOpen by remember { mutableStateOf(false) }

    // Gesture accumulators
    var horizontalDragAccum by remember { mutableFloatStateOf(0f) }
    var gestureFeedbackBanner by remember { mutableStateOf("") }
    var showDoubleTapHeart by remember { mutableStateOf(false) }
    var showGestureHint by remember { mutableStateOf(true) }

    // Both refs are filled in from the VideoView factory and its prepared listener, so they stay
    // null until the view exists and the media is prepared.
    var mediaPlayerRef by remember { mutableStateOf<MediaPlayer?>(null) }
    var videoViewRef by remember { mutableStateOf<VideoView?>(null) }

    Box(
        modifier = Modifier.fillMaxSize(),
    ) {
        // The factory runs once for this AndroidView, so the listener keeps the isActive value
        // from that composition, while isMuted and isPaused are read from their state each time
        // the listener fires.
        AndroidView(
            factory = { ctx ->
                VideoView(ctx).apply {
                    videoViewRef = this
                    // Fires once the media is prepared: it sets looping, sets the volume to 0 or 1
                    // from isMuted, marks playback ready, and starts only if the card is active
                    // and not paused.
                    setOnPreparedListener { mp ->
                        mp.isLooping = true
                        mediaPlayerRef = mp
                        val vol = if (isMuted) 0f else 1f
                        mp.setVolume(vol, vol)
                        playbackReady = true
                        if (isActive && !isPaused) {
                            start()
                        }
                    }
                }
            },
            modifier = Modifier.fillMaxSize(),
        )

        // The banner is chosen from isSavedKept before onToggleLikeKeep runs, so it describes the
        // state being switched to.
        val onLongPressKeep = {
            if (hapticsEnabled) {
                haptics.performHapticFeedback(HapticFeedbackType.LongPress)
            }
            gestureFeedbackBanner = if (isSavedKept) {
                "REMOVED FROM SAVED STREAMS"
            } else {
                "LIKED & KEPT \u00b7 TAUGHT ODIN: ${item.source.badge}"
            }
            onToggleLikeKeep()
        }

        val onSwipeMute = {
            if (hapticsEnabled) {
                haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
            }
            gestureFeedbackBanner = "TAUGHT ODIN: LESS LIKE THIS"
            onGestureTeach(OdinGestureKind.SWIPE_MUTE)
        }

        // Keying both pointerInput blocks on item.id restarts their detectors when the card shows
        // a different item.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .pointerInput(item.id) {
                    detectTapGestures(onLongPress = { onLongPressKeep() })
                }
                .pointerInput(item.id) {
                    // A leftward swipe teaches Odin to show less like this.
                    detectHorizontalDragGestures(
                        onDragEnd = {
                            if (horizontalDragAccum < 0f) {
                                // Only the sign of the total matters, so a net drag of -5 px
                                // triggers the mute signal, while a net of 0 or any rightward
                                // total does nothing; the accumulator is reset to 0 so each drag
                                // starts fresh.
                                onSwipeMute()
                            }
                            horizontalDragAccum = 0f
                        },
                    ) { _, dragAmount ->
                        horizontalDragAccum += dragAmount
                    }
                },
        )

        // Cycles through the available playback speeds.
        IconButton(
            onClick = { speedIndex = (speedIndex + 1) % speeds.size },
            modifier = Modifier.align(Alignment.BottomEnd),
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Icon(
                    Icons.Rounded.Speed,
                    contentDescription = "Playback speed",
                    modifier = Modifier.size(16.dp),
                    tint = RuneAmber,
                )
                // Shows the current speed string with an "x" suffix. With speeds ["1","1.5","2"]
                // at index 1 it shows "1.5x", and a tap at index 2 gives (2+1)%3 = 0, so it wraps
                // back to "1x".
                Text(
                    "${speeds[speedIndex]}x",
                    color = RuneAmber,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}

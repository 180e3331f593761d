/*
 * Renders one full-screen feed item as a stage card. A direct video file plays in a VideoView,
 * while other videos and website links load in a locked-down WebView, with a metadata overlay and
 * a column of action buttons drawn on top. Tap, double-tap, long-press and horizontal-swipe
 * gestures map to caller callbacks (keep, teach a gesture kind, ask Odin, next content), and each
 * one is echoed back as a short-lived banner. Per-item state such as mute, pause, speed and
 * loading is keyed on item.id, so it resets when the card shows a different item; LaunchedEffects
 * push isActive, isPaused, mute and speed into the platform player once it is prepared.
 * DisposableEffects tear down the player or the WebView when the item changes or the card leaves
 * composition, while the caller owns the saved, fullscreen and active flags.
 */
package com.example.ui.screens

import android.graphics.Color as AndroidColor
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.VideoView
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.OpenInNew
import androidx.compose.material.icons.automirrored.rounded.VolumeOff
import androidx.compose.material.icons.automirrored.rounded.VolumeUp
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.Fullscreen
import androidx.compose.material.icons.rounded.FullscreenExit
import androidx.compose.material.icons.rounded.Language
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.ThumbUp
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.example.network.GlobalFeedItem
import com.example.network.GlobalFeedKind
import com.example.network.OdinGestureKind
import com.example.network.OdinGestureSignal
import com.example.security.NetworkUrlGuard
import com.example.ui.theme.ObsidianVoid
import com.example.ui.theme.NordicCyan
import com.example.ui.theme.RuneAmber
import com.example.ui.theme.EmeraldSignal
import com.example.ui.theme.CrimsonAlert
import com.example.ui.theme.MonolithSurface
import kotlinx.coroutines.delay

/**
 * isSavedKept and isFullscreen come from the caller and only change when the caller reacts to
 * onToggleLikeKeep or onToggleFullscreen. isActive decides whether a prepared direct video may
 * play, so only the card the caller treats as active should pass true.
 */
@Composable
private fun FeedStageCard(
    item: GlobalFeedItem,
    isActive: Boolean,
    isFullscreen: Boolean,
    isSavedKept: Boolean,
    recentSignals: List<OdinGestureSignal>,
    hapticsEnabled: Boolean,
    onToggleFullscreen: () -> Unit,
    onToggleLikeKeep: () -> Unit,
    onSwipeRightNextContent: () -> Unit,
    onGestureTeach: (OdinGestureKind) -> Unit,
    onAskOdin: () -> Unit,
    onOpenWebLink: () -> Unit
) {
    // The context is used to build the WebView inside remember, outside AndroidView's factory, so
    // the WebView instance can be remembered and disposed by item id.
    val context = LocalContext.current
    // Haptic feedback is never global here: every gesture and button path checks hapticsEnabled
    // itself before performing it.
    val haptic = LocalHapticFeedback.current
    
    // States local to player instance
    var isMuted by remember(item.id) { mutableStateOf(false) }
    // isPaused only changes through a single tap on a direct video; the playback effect and the
    // prepared listener both combine it with isActive.
    var isPaused by remember(item.id) { mutableStateOf(false) }
    // Index into speeds, cycled by the speed button with a modulo so it stays in range; for
    // example index 2 plus 1 gives 3 % 3 = 0, back to 1.0x.
    var selectedSpeedIndex by remember(item.id) { mutableIntStateOf(0) } // 0=1.0x, 1=1.5x, 2=2.0x
    val speeds = listOf(1.0f, 1.5f, 2.0f)
    
    // Starts true for every new item and is cleared by either the prepared or the error listener,
    // so the spinner also goes away when the video fails.
    var isVideoLoading by remember(item.id) { mutableStateOf(true) }
    // Website links start with the embed shown, other kinds start false; nothing in this
    // composable changes it afterwards.
    var showWebEmbed by remember(item.id) { mutableStateOf(item.kind == GlobalFeedKind.WEBSITE_LINK) }
    
    // Gestures state
    var swipeRightOffset by remember { mutableFloatStateOf(0f) }
    // Any non-null value shows the banner toast and keys the auto-clear effect below; assigning
    // the same string again leaves the key unchanged, so the running timer is not restarted.
    var lastGestureBanner by remember { mutableStateOf<String?>(null) }
    // Only the double-tap path sets this flag, and it is cleared together with the banner, so the
    // heart stays until the 1500 ms banner timer fires.
    var showDoubleTapFlash by remember { mutableStateOf(false) }
    // Keyed on item.id, so every new item shows the hint again for its own 3500 ms.
    var showGestureHint by remember(item.id) { mutableStateOf(true) }

    // Hide the gesture hint after a few seconds
    LaunchedEffect(item.id) {
        // A new item id cancels this coroutine and starts a fresh delay for the new item.
        delay(3500)
        // Hiding the hint also hides the last-gesture line in the overlay, which is only shown
        // while showGestureHint is true.
        showGestureHint = false
    }

    // Auto-clear gesture banner and double-tap flash
    LaunchedEffect(lastGestureBanner) {
        // Clearing the banner to null restarts this effect with a null key, which does nothing and
        // ends the cycle.
        if (lastGestureBanner != null) {
            // A different banner arriving within 1500 ms changes the key, cancelling this delay
            // and starting a new one, so the latest banner always gets the full time.
            delay(1500)
            lastGestureBanner = null
            // Clearing the flash here ties the heart's visible time to the banner timer rather
            // than to a timer of its own.
            showDoubleTapFlash = false
        }
    }

    // Direct video player loading via VideoView if it's a direct video URL
    val isStreamableVideoMp4 = item.kind == GlobalFeedKind.VIDEO && (
        item.mediaUrl.endsWith(".mp4", true) || 
        item.mediaUrl.endsWith(".webm", true) || 
        item.mediaUrl.contains(".mp4?", true)
    )

    // Direct playback is chosen only for VIDEO items whose URL ends in .mp4 or .webm or contains
    // .mp4? (ignoring case); for example clip.MP4?t=3 qualifies while clip.m3u8 goes to the
    // WebView path. The factory stores its VideoView here so the effects can drive it.
    var currentVideoView by remember(item.id) { mutableStateOf<VideoView?>(null) }
    // Set only in the prepared listener, so it stays null until the source is prepared. Being a
    // key of the mute and speed effect, its arrival reruns that effect and applies settings chosen
    // before preparation.
    var activeMediaPlayer by remember(item.id) { mutableStateOf<MediaPlayer?>(null) }

    // Keep VideoView playback in sync with the active and paused state
    LaunchedEffect(isActive, isPaused) {
        // Before the factory has run this returns early, and the effect does not rerun when the
        // view appears because the view is not a key; the prepared listener covers that case by
        // checking isActive and isPaused itself.
        val vv = currentVideoView ?: return@LaunchedEffect
        // Only an active, unpaused card plays. Any other combination pauses, so scrolling away or
        // tapping stops the video without releasing it.
        if (isActive && !isPaused) {
            try {
                // The isPlaying checks avoid redundant start and pause calls; exceptions from a
                // player in an invalid state are swallowed so composition continues.
                if (!vv.isPlaying) vv.start()
            } catch (e: Throwable) {}
        } else {
            try {
                if (vv.isPlaying) vv.pause()
            } catch (e: Throwable) {}
        }
    }

    // Apply mute and playback speed to the MediaPlayer when they change
    LaunchedEffect(isMuted, selectedSpeedIndex, activeMediaPlayer) {
        // Returns until the player is prepared; the effect reruns whenever mute, speed index or
        // the player itself changes.
        val mp = activeMediaPlayer ?: return@LaunchedEffect
        try {
            val volume = if (isMuted) 0f else 1f
            // The same level goes to the left and right channels: 0f silences and 1f restores full
            // volume.
            mp.setVolume(volume, volume)
            
            // Set playback speed
            val params = mp.playbackParams
            // MediaPlayer speed is applied by reading the params object, changing its speed and
            // writing it back; any failure here is caught, leaving the earlier speed in place.
            params.speed = speeds[selectedSpeedIndex]
            mp.playbackParams = params
        } catch (e: Throwable) {
        }
    }

    // The root box fills the screen and carries the gesture detectors, so taps and swipes anywhere
    // on the card are seen, while the IconButtons placed later in the box handle their own clicks.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(ObsidianVoid)
            // Handle double tap, long press and single pause taps
            .pointerInput(item.id) {
                // detectTapGestures has to tell a single tap from a double tap, so onTap only
                // fires after the double-tap window has passed without a second tap.
                detectTapGestures(
                    onDoubleTap = {
                        if (hapticsEnabled) haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                        showDoubleTapFlash = true
                        lastGestureBanner = "DOUBLE-TAP -> KEPT & TAUGHT ODIN: ${item.tags.firstOrNull()?.uppercase() ?: "BOOST"}"
                        
                        if (!isSavedKept) {
                            // A double tap only ever keeps and never un-keeps: when the item is
                            // already kept it skips the toggle, but the boost gesture is still
                            // taught.
                            onToggleLikeKeep()
                        }
                        onGestureTeach(OdinGestureKind.DOUBLE_TAP_BOOST)
                    },
                    onLongPress = {
                        if (hapticsEnabled) haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                        lastGestureBanner = "LONG-PRESS -> SENDING TO ODIN SYNTHESIS…"
                        onAskOdin()
                    },
                    onTap = {
                        if (isStreamableVideoMp4) {
                            // Single taps pause and resume only direct videos; the playback effect
                            // reacts to the flipped flag.
                            isPaused = !isPaused
                        }
                    }
                )
            }
            .pointerInput(item.id) {
                // swipeRightOffset accumulates the signed horizontal drag in pixels, positive to
                // the right, and is reset to zero when a drag starts and when it ends.
                detectHorizontalDragGestures(
                    onDragEnd = {
                        if (swipeRightOffset > 95f) {
                            if (hapticsEnabled) haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                            lastGestureBanner = "SWIPE RIGHT -> TAUGHT ODIN & FETCHING NEW CONTENT"
                            // A right swipe goes only through onSwipeRightNextContent; it does not
                            // call onGestureTeach itself.
                            onSwipeRightNextContent()
                        } else if (swipeRightOffset < -95f) {
                            if (hapticsEnabled) haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                            lastGestureBanner = "SWIPE LEFT -> TAUGHT ODIN: LESS LIKE THIS"
                            onGestureTeach(OdinGestureKind.SWIPE_MUTE)
                        }
                        swipeRightOffset = 0f
                    },
                    onDragStart = { swipeRightOffset = 0f },
                    onHorizontalDrag = { change, dragAmount ->
                        swipeRightOffset += dragAmount
                    }
                )
            },
        contentAlignment = Alignment.TopStart
    ) {
        // 1. Content Renderer
        if (isStreamableVideoMp4 && NetworkUrlGuard.isSafeWebNavigationUrl(item.mediaUrl)) {
            // Direct playback also needs the URL to pass NetworkUrlGuard. A VIDEO item whose URL
            // fails the guard falls into the next branch, fails the same check there and shows no
            // content, only the overlay and buttons.
            AndroidView(
                factory = { ctx ->
                    VideoView(ctx).apply {
                        // The media URL is parsed as-is into the VideoView's source.
                        setVideoURI(Uri.parse(item.mediaUrl))
                        // When the source is ready this stores the player, turns on looping,
                        // applies the current mute value, clears the spinner, and starts only if
                        // the card is active and unpaused at that moment.
                        setOnPreparedListener { mp ->
                            activeMediaPlayer = mp
                            mp.isLooping = true
                            val volume = if (isMuted) 0f else 1f
                            mp.setVolume(volume, volume)
                            isVideoLoading = false
                            if (isActive && !isPaused) {
                                start()
                            }
                        }
                        // Returning true marks the error as handled, so VideoView shows no error
                        // dialog of its own and no completion callback follows; only the spinner
                        // is cleared.
                        setOnErrorListener { _, _, _ ->
                            isVideoLoading = false
                            true
                        }
                        // Publishing the view to state lets the playback effect pause and resume
                        // it later.
                        currentVideoView = this
                    }
                },
                modifier = Modifier.fillMaxSize()
            )

            // Release player resources when leaving this item
            DisposableEffect(item.id) {
                // Runs when the item id changes or the card leaves composition: it stops playback,
                // releases the player and nulls the reference so the mute and speed effect cannot
                // touch a released player.
                onDispose {
                    try {
                        currentVideoView?.stopPlayback()
                        activeMediaPlayer?.release()
                        activeMediaPlayer = null
                    } catch (e: Exception) {}
                }
            }

            // Loading indicator
            if (isVideoLoading) {
                // Centered over the video until the prepared or error listener clears the loading
                // flag.
                CircularProgressIndicator(
                    modifier = Modifier.align(Alignment.Center),
                    color = NordicCyan
                )
            }

            // Pause icon overlay
            if (isPaused) {
                // The play icon is shown whenever isPaused is true, independent of isActive.
                Surface(
                    modifier = Modifier
                        .align(Alignment.Center)
                        .size(64.dp),
                    shape = CircleShape,
                    color = ObsidianVoid.copy(alpha = 0.7f)
                ) {
                    Icon(
                        Icons.Rounded.PlayArrow,
                        contentDescription = "Paused",
                        tint = Color.White,
                        modifier = Modifier.padding(16.dp)
                    )
                }
            }
        } else if (item.kind == GlobalFeedKind.VIDEO || showWebEmbed) {
            // Website or non-direct video in a WebView
            if (NetworkUrlGuard.isSafeWebNavigationUrl(item.mediaUrl)) {
                // Remembered per item id, so each item gets a new WebView, and loading starts as
                // soon as it is created, before the view is attached.
                val webViewInstance = remember(item.id) {
                    WebView(context).apply {
                        // JavaScript and DOM storage are enabled for ordinary web pages, while the
                        // file and content access settings that follow are turned off.
                        settings.javaScriptEnabled = true
                        settings.domStorageEnabled = true
                        settings.allowFileAccess = false
                        settings.allowContentAccess = false
                        settings.allowFileAccessFromFileURLs = false
                        settings.allowUniversalAccessFromFileURLs = false
                        // safeBrowsingEnabled only exists from API 26, hence the version check.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            settings.safeBrowsingEnabled = true
                        }
                        // Never allowing mixed content blocks http subresources on https pages.
                        settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                        // Lets embedded media start playing without a user tap inside the page.
                        settings.mediaPlaybackRequiresUserGesture = false
                        // Together with overview mode, the page is laid out at its own viewport
                        // width and zoomed out to fit the view.
                        settings.useWideViewPort = true
                        settings.loadWithOverviewMode = true
                        // Sets the WebView's background color, shown wherever the page has not
                        // painted.
                        setBackgroundColor(AndroidColor.parseColor("#05080F"))
                        webViewClient = object : WebViewClient() {
                            // Returning true cancels a navigation, so any target URL that fails
                            // the guard is blocked and the rest load inside this same WebView; a
                            // null request is checked as an empty string.
                            override fun shouldOverrideUrlLoading(
                                view: WebView,
                                request: WebResourceRequest?
                            ): Boolean {
                                val targetUrl = request?.url?.toString() ?: ""
                                return !NetworkUrlGuard.isSafeWebNavigationUrl(targetUrl)
                            }
                        }
                        // The initial load uses item.mediaUrl, which already passed the guard
                        // above.
                        loadUrl(item.mediaUrl)
                    }
                }
                
                // A destroyed WebView must not be reused; because the remember key is also
                // item.id, the next item builds a new instance instead of receiving this one.
                DisposableEffect(item.id) {
                    onDispose {
                        try {
                            webViewInstance.stopLoading()
                            webViewInstance.destroy()
                        } catch (e: Exception) {}
                    }
                }
                
                // The factory hands over the remembered instance. Outside fullscreen the page is
                // inset by 104 dp at the top and 135 dp at the bottom, and fullscreen removes both
                // insets.
                AndroidView(
                    factory = { webViewInstance },
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(top = if (isFullscreen) 0.dp else 104.dp, bottom = if (isFullscreen) 0.dp else 135.dp)
                )
            }
        }

        // 2. Overlay Layer (Metadata)
        Box(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .background(
                    Brush.verticalGradient(
                        colors = listOf(
                            Color.Transparent,
                            ObsidianVoid.copy(alpha = 0.84f),
                            ObsidianVoid.copy(alpha = 0.96f)
                        )
                    )
                )
                .padding(start = 14.dp, top = 28.dp, end = 74.dp, bottom = 14.dp)
        ) {
            // Metadata column: the parent box's 74 dp end padding keeps this text clear of the
            // button column on the right edge.
            Column(
                verticalArrangement = Arrangement.spacedBy(5.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // Tag Source & Creator
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The source badge sits in a tinted pill beside the creator name.
                    Surface(
                        shape = RoundedCornerShape(6.dp),
                        color = NordicCyan.copy(alpha = 0.22f)
                    ) {
                        Text(
                            text = item.source.badge,
                            modifier = Modifier.padding(horizontal = 7.dp, vertical = 2.dp),
                            style = MaterialTheme.typography.labelSmall,
                            color = NordicCyan
                        )
                    }
                    // The creator name is limited to one line and ellipsized so a long name cannot
                    // push the badge out of the row.
                    Text(
                        text = item.creator,
                        style = MaterialTheme.typography.labelSmall,
                        color = RuneAmber,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }

                // Title & Description
                Text(
                    text = item.title,
                    style = MaterialTheme.typography.titleMedium,
                    color = Color.White,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
                // The description is capped at two lines so the overlay height stays bounded over
                // the content.
                Text(
                    text = item.description,
                    style = MaterialTheme.typography.bodySmall,
                    color = Color.White.copy(alpha = 0.8f),
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )

                // 3. Gesture Hint Banner
                AnimatedVisibility(visible = showGestureHint) {
                    // Fades out with the 3500 ms hint timer started for this item.
                    Text(
                        text = "Double-tap: keep · Long-press: ask Odin · Swipe: teach Odin",
                        style = MaterialTheme.typography.labelSmall,
                        color = RuneAmber
                    )
                }

                // 4. Last gesture signal
                if (recentSignals.isNotEmpty() && !isFullscreen && showGestureHint) {
                    // The first list element is treated as the latest signal. The line only shows
                    // while the list is non-empty, the card is not fullscreen and the hint is
                    // visible, and the title is cut to 24 characters, so a 30-character title
                    // shows its first 24.
                    val latestSig = recentSignals.first()
                    Text(
                        text = "Last Gesture -> ${latestSig.gesture.label} (${latestSig.itemTitle.take(24)})",
                        style = MaterialTheme.typography.labelSmall,
                        color = RuneAmber.copy(alpha = 0.9f),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
        }

        // 5. Floating buttons (right side column)
        Column(
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(end = 10.dp, bottom = 18.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Like & Keep
            val likeColor = if (isSavedKept) EmeraldSignal else MonolithSurface.copy(alpha = 0.82f)
            // Unlike the double tap, this button toggles both ways; the banner text is chosen from
            // isSavedKept before the toggle, so it describes the change being made.
            IconButton(
                onClick = {
                    if (hapticsEnabled) haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                    lastGestureBanner = if (isSavedKept) "REMOVED FROM SAVED STREAMS" else "KEPT: ${item.title}"
                    onToggleLikeKeep()
                },
                modifier = Modifier
                    .minimumInteractiveComponentSize()
                    .size(48.dp)
                    .clip(CircleShape)
                    .background(likeColor)
                    .border(1.dp, EmeraldSignal.copy(alpha = 0.8f), CircleShape)
                    .testTag("feed_like_btn")
            ) {
                // Tint and description follow the caller's saved flag, with a dark icon on the
                // green background once the item is kept.
                Icon(
                    Icons.Rounded.ThumbUp,
                    contentDescription = if (isSavedKept) "Kept in Saved Streams" else "Like & Keep Video",
                    tint = if (isSavedKept) ObsidianVoid else EmeraldSignal
                )
            }

            // Suppress: teach Odin less like this
            IconButton(
                onClick = {
                    if (hapticsEnabled) haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                    lastGestureBanner = "TAUGHT ODIN: LESS LIKE THIS"
                    onGestureTeach(OdinGestureKind.SWIPE_MUTE)
                },
                modifier = Modifier
                    .minimumInteractiveComponentSize()
                    .size(48.dp)
                    .clip(CircleShape)
                    .background(MonolithSurface.copy(alpha = 0.82f))
                    .border(1.dp, CrimsonAlert.copy(alpha = 0.55f), CircleShape)
                    .testTag("feed_mute_btn")
            ) {
                // This button sends the same SWIPE_MUTE signal as a left swipe, with the same
                // banner text minus the swipe prefix.
                Icon(
                    Icons.Rounded.ThumbUp,
                    contentDescription = "Less like this",
                    tint = Color.White
                )
            }

            // Ask Odin
            IconButton(
                onClick = onAskOdin,
                modifier = Modifier
                    .minimumInteractiveComponentSize()
                    .size(48.dp)
                    .clip(CircleShape)
                    .background(NordicCyan.copy(alpha = 0.25f))
                    .border(1.dp, NordicCyan, CircleShape)
                    .testTag("feed_ask_odin_btn")
            ) {
                // The Ask Odin button passes onAskOdin straight through, with no haptic and no
                // banner, unlike the long-press path.
                Icon(
                    Icons.Rounded.Language,
                    contentDescription = "Ask Odin",
                    tint = NordicCyan
                )
            }

            // Mute speaker control (only for direct video files)
            if (isStreamableVideoMp4) {
                // Flipping isMuted reruns the mute and speed effect for a prepared player, and a
                // player prepared later reads the flag in its prepared listener.
                IconButton(
                    onClick = { isMuted = !isMuted },
                    modifier = Modifier
                        .minimumInteractiveComponentSize()
                        .size(44.dp)
                        .clip(CircleShape)
                        .background(MonolithSurface.copy(alpha = 0.82f))
                ) {
                    // The icon shows the current state while the description names the action a
                    // tap will perform.
                    Icon(
                        imageVector = if (isMuted) Icons.AutoMirrored.Rounded.VolumeOff else Icons.AutoMirrored.Rounded.VolumeUp,
                        contentDescription = if (isMuted) "Unmute" else "Mute",
                        tint = Color.White
                    )
                }

                // Playback Speed
                IconButton(
                    onClick = {
                        selectedSpeedIndex = (selectedSpeedIndex + 1) % speeds.size
                    },
                    modifier = Modifier
                        .minimumInteractiveComponentSize()
                        .size(44.dp)
                        .clip(CircleShape)
                        .background(MonolithSurface.copy(alpha = 0.82f))
                ) {
                    // The label comes from the speeds list, so Float formatting gives texts such
                    // as 1.0x, 1.5x and 2.0x.
                    Text(
                        text = "${speeds[selectedSpeedIndex]}x",
                        style = MaterialTheme.typography.labelSmall,
                        color = Color.White
                    )
                }
            }

            // Fullscreen Cinema (Maps to AI Teacher gesture teaching)
            IconButton(
                onClick = {
                    if (!isFullscreen) {
                        // The fullscreen gesture is taught only when entering fullscreen; the
                        // toggle itself is requested in both directions.
                        onGestureTeach(OdinGestureKind.FULLSCREEN_CINEMA)
                    }
                    onToggleFullscreen()
                },
                modifier = Modifier
                    .minimumInteractiveComponentSize()
                    .size(48.dp)
                    .clip(CircleShape)
                    .background(
                        if (isFullscreen) RuneAmber else MonolithSurface.copy(alpha = 0.88f)
                    )
                    .border(1.dp, RuneAmber, CircleShape)
                    .testTag("feed_fullscreen_btn")
            ) {
                // The amber fill and dark icon mark the fullscreen state, which the caller reports
                // back through isFullscreen.
                Icon(
                    imageVector = if (isFullscreen) Icons.Rounded.FullscreenExit else Icons.Rounded.Fullscreen,
                    contentDescription = if (isFullscreen) "Exit Fullscreen" else "Fullscreen Video",
                    tint = if (isFullscreen) ObsidianVoid else RuneAmber
                )
            }

            // Open in browser
            IconButton(
                onClick = onOpenWebLink,
                modifier = Modifier
                    .minimumInteractiveComponentSize()
                    .size(44.dp)
                    .clip(CircleShape)
                    .background(MonolithSurface.copy(alpha = 0.82f))
                    .testTag("feed_open_link_btn")
            ) {
                // Only the icon depends on the item kind; the click always goes to onOpenWebLink.
                Icon(
                    imageVector = if (item.kind == GlobalFeedKind.WEBSITE_LINK) Icons.Rounded.Language else Icons.AutoMirrored.Rounded.OpenInNew,
                    contentDescription = "Open in Lumen Browser",
                    tint = NordicCyan
                )
            }
        }

        // Double-tap heart flash
        AnimatedVisibility(
            visible = showDoubleTapFlash,
            modifier = Modifier.align(Alignment.Center),
            enter = fadeIn(tween(150)),
            exit = fadeOut(tween(400))
        ) {
            // The heart fades in over 150 ms and out over 400 ms, centered on the card.
            Icon(
                Icons.Rounded.Favorite,
                contentDescription = null,
                tint = EmeraldSignal,
                modifier = Modifier.size(96.dp)
            )
        }

        // Swipe / Long-press banner toast
        AnimatedVisibility(
            visible = lastGestureBanner != null,
            modifier = Modifier
                .align(Alignment.Center)
                .padding(start = 24.dp, top = 120.dp, end = 24.dp),
            enter = fadeIn(),
            exit = fadeOut()
        ) {
            // The banner toast is centered but pushed down by its 120 dp top padding so it does
            // not cover the heart flash.
            Surface(
                shape = RoundedCornerShape(14.dp),
                color = ObsidianVoid.copy(alpha = 0.9f),
                modifier = Modifier.border(1.dp, EmeraldSignal, RoundedCornerShape(14.dp))
            ) {
                // During the fade-out the banner is already null, so the fallback keeps the text
                // non-null and shows it empty while the toast disappears.
                Text(
                    text = lastGestureBanner ?: "",
                    modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
                    style = MaterialTheme.typography.labelMedium,
                    color = EmeraldSignal
                )
            }
        }
    }
}

/*
 * The FEED route's screen: a full-screen vertical pager of free videos and links, or a loading or
 * empty panel when there is nothing to page through, under a header with the taste-summary, search
 * and saved-view controls. The search bar holds the topic field and the topic chips (presets, then
 * boosted tags). Each page is a stage card: a direct video file plays in a VideoView, other videos
 * and website links load in a locked-down WebView, with a metadata overlay and a column of action
 * buttons on top. Tap, double-tap, long-press and horizontal-swipe gestures map to the caller's
 * callbacks (keep, teach a gesture kind, ask Odin, next content). Every change to feed data goes
 * back up through the callbacks; the screen keeps only view-local state.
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
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.VerticalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.OpenInNew
import androidx.compose.material.icons.automirrored.rounded.VolumeOff
import androidx.compose.material.icons.automirrored.rounded.VolumeUp
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.Bookmark
import androidx.compose.material.icons.rounded.BorderAll
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.Fullscreen
import androidx.compose.material.icons.rounded.FullscreenExit
import androidx.compose.material.icons.rounded.Language
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.icons.rounded.ThumbUp
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.example.R
import com.example.network.GlobalFeedItem
import com.example.network.GlobalFeedKind
import com.example.network.OdinGestureKind
import com.example.network.OdinGestureSignal
import com.example.security.NetworkUrlGuard
import com.example.ui.GlobalFeedUiState
import com.example.ui.theme.CrimsonAlert
import com.example.ui.theme.EmeraldSignal
import com.example.ui.theme.MonolithBorder
import com.example.ui.theme.MonolithSurface
import com.example.ui.theme.NordicCyan
import com.example.ui.theme.ObsidianVoid
import com.example.ui.theme.OutfitFontFamily
import com.example.ui.theme.RuneAmber
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private val GlobalFeedTopics = listOf(
    "space" to "Cosmos",
    "quantum" to "Quantum",
    "solana" to "Web3",
    "robotics" to "Robotics",
    "ocean" to "Earth",
    "music" to "Synth",
)

/**
 * Renders the feed as a full-screen vertical pager, or a loading or empty panel when there is
 * nothing to page through, with a header overlay on top. Every change to feed data goes back up
 * through the callbacks. The only state held here is the typed topic, whether the search bar is
 * open, and the dwell timer and last-seen item used to report gestures when the page changes.
 */
@Composable
fun CitadelFeedScreen(
    feedState: GlobalFeedUiState,
    isFullscreenCinema: Boolean,
    hapticsEnabled: Boolean,
    onToggleFullscreen: (Boolean) -> Unit,
    onRefreshFeed: (String) -> Unit,
    onToggleLikeSave: (GlobalFeedItem) -> Unit,
    onToggleSavedView: (Boolean) -> Unit,
    onSwipeRightNewContent: (GlobalFeedItem) -> Unit,
    onRecordGesture: (GlobalFeedItem, OdinGestureKind, Int) -> Unit,
    onAskOdinAboutItem: (GlobalFeedItem) -> Unit,
    onAskOdinTasteSummary: () -> Unit,
    onOpenExternalVyoos: (String, String) -> Unit,
) {
    val haptics = LocalHapticFeedback.current
    val scope = rememberCoroutineScope()
    // Seeded from feedState.query only on first composition: the remember has no key, so a later
    // change to feedState.query does not overwrite what the user typed.
    val topicInput = remember { mutableStateOf(feedState.query) }
    val showSearchBar = remember { mutableStateOf(false) }

    // Only active in fullscreen cinema, so Back first leaves fullscreen; outside it, Back falls
    // through to whatever handler sits above this screen.
    BackHandler(enabled = isFullscreenCinema) {
        onToggleFullscreen(false)
    }

    // Keyed on Unit, so this runs once each time the screen enters composition. It fetches only
    // when nothing is loaded and no load is in flight, so returning to a populated feed does not
    // reload it.
    LaunchedEffect(Unit) {
        if (feedState.items.isEmpty() && !feedState.isLoading) {
            onRefreshFeed(readTopic(topicInput))
        }
    }

    // The saved view swaps in a different list, and the pager, page reset and dwell tracking below
    // all work on whichever list is chosen here.
    val visibleItems = if (feedState.showSavedOnly) feedState.likedItems else feedState.items
    // The page count never drops below 1, even when the list is empty. The pager is only composed
    // when items exist, so every page it asks CitadelFeedPage for has an item.
    val pagerState = rememberPagerState(pageCount = { visibleItems.size.coerceAtLeast(1) })

    // Switching lists or shrinking one can leave the current page past the end. For example,
    // sitting on page 7 of 10 feed items and switching to 3 saved items gives 7 >= 3, so the pager
    // jumps to 0. An empty list is left alone because there is no valid page to move to.
    LaunchedEffect(feedState.showSavedOnly, visibleItems.size) {
        if (visibleItems.isNotEmpty() && pagerState.currentPage >= visibleItems.size) {
            pagerState.scrollToPage(0)
        }
    }

    // Time at which the current page became active. It is also handed to each page's interaction
    // controls, so both share one timer.
    val activePageStartMs = remember { mutableLongStateOf(System.currentTimeMillis()) }
    // The item that was on screen before the latest page change; null until the first effect run
    // and whenever the current index has no item.
    val lastVisitedItem = remember { mutableStateOf<GlobalFeedItem?>(null) }

    // On each page change, report how long the previous item was on screen.
    LaunchedEffect(pagerState.currentPage, visibleItems) {
        // The effect is also keyed on the list, so a new list on the same page, even one of the
        // same length, reruns it: the item seen before is reported and the timer restarts.
        val prev = lastVisitedItem(lastVisitedItem)
        val now = System.currentTimeMillis()
        if (prev != null) {
            // Dwell is whole seconds, truncated. For example, 2999 ms gives 2 and a FAST_SKIP,
            // 4999 ms gives 4 and no gesture, and 5000 ms gives 5 and WATCHED_FULL, so 3 or 4
            // seconds report nothing. The floor at zero keeps a clock that stepped backwards from
            // yielding a negative value.
            val dwellSec = ((now - activePageStartMs(activePageStartMs)) / 1000L).toInt().coerceAtLeast(0)
            val gesture = when {
                dwellSec >= 5 -> OdinGestureKind.WATCHED_FULL
                dwellSec in 0 until 3 -> OdinGestureKind.FAST_SKIP
                else -> null
            }
            if (gesture != null) {
                onRecordGesture(prev, gesture, dwellSec)
            }
        }
        // The timer restarts only after the previous item is reported, so each measurement covers
        // exactly one stay. On the first run nothing is reported because prev is still null.
        setActivePageStartMs(activePageStartMs, now)
        // getOrNull stores null when the index has no item, so the next change reports nothing
        // rather than failing.
        setLastVisitedItem(lastVisitedItem, visibleItems.getOrNull(pagerState.currentPage))
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(ObsidianVoid)
            .testTag("citadel_feed_root"),
    ) {
        // The spinner shows only while loading with nothing to show. If items already exist during
        // a reload, the pager stays visible instead.
        if (feedState.isLoading && visibleItems.isEmpty()) {
            Column(
                modifier = Modifier
                    .align(Alignment.Center)
                    .padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                CircularProgressIndicator(color = NordicCyan)
                Text(
                    text = "Streaming Free Global Videos & Links\u2026",
                    color = NordicCyan,
                    style = MaterialTheme.typography.titleSmall,
                )
                Text(
                    text = "Cosmos \u00b7 Public Film \u00b7 Federated Video \u00b7 Open Commons",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        } else if (visibleItems.isEmpty()) {
            Column(
                modifier = Modifier
                    .align(Alignment.Center)
                    .padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // In the saved view an empty list means nothing has been kept yet. Otherwise any
                // error message takes the place of the reload hint.
                Text(
                    text = if (feedState.showSavedOnly) {
                        "No kept streams yet. Tap Like on any video to keep it in Saved."
                    } else {
                        feedState.errorMessage ?: "Tap Reload to stream global open-source videos & sites."
                    },
                    color = RuneAmber,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // One button serves both empty cases: in the saved view it also leaves that view
                // before fetching.
                Button(
                    onClick = { loadOrBrowseFeed(feedState, onToggleSavedView, onRefreshFeed, topicInput) },
                    colors = ButtonDefaults.buttonColors(
                        containerColor = NordicCyan,
                        contentColor = ObsidianVoid,
                    ),
                ) {
                    Icon(
                        imageVector = Icons.Rounded.Refresh,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                    )
                    Spacer(modifier = Modifier.width(6.dp))
                    Text(text = if (feedState.showSavedOnly) "Browse All Streams" else "Load Global Stream")
                }
            }
        } else {
            // beyondViewportPageCount = 1 keeps one extra page composed on each side of the
            // visible one, so neighbouring cards start loading before a swipe reaches them.
            VerticalPager(
                state = pagerState,
                modifier = Modifier
                    .fillMaxSize()
                    .testTag("feed_vertical_pager"),
                beyondViewportPageCount = 1,
            ) { page ->
                CitadelFeedPage(
                    visibleItems,
                    pagerState,
                    feedState,
                    isFullscreenCinema,
                    hapticsEnabled,
                    onToggleFullscreen,
                    onToggleLikeSave,
                    onSwipeRightNewContent,
                    scope,
                    onRecordGesture,
                    onAskOdinAboutItem,
                    onOpenExternalVyoos,
                    activePageStartMs,
                    page,
                )
            }
        }

        // The header is hidden in fullscreen cinema and fades in or out as that flag changes.
        AnimatedVisibility(
            visible = !isFullscreenCinema,
            modifier = Modifier.align(Alignment.TopCenter),
            enter = fadeIn(),
            exit = fadeOut(),
        ) {
            searchOverlay(
                this,
                feedState,
                onToggleSavedView,
                onAskOdinTasteSummary,
                showSearchBar,
                onRefreshFeed,
                hapticsEnabled,
                haptics,
                topicInput,
            )
        }
    }
}

/**
 * Reads the field's text at call time. Inside click lambdas this gives the latest typed text, not
 * the value from when the lambda was built.
 */
private fun readTopic(topicInput: MutableState<String>): String = topicInput.value

/**
 * Plain accessor for the dwell-timer start; used by the page-change effect.
 */
private fun activePageStartMs(state: MutableLongState): Long = state.longValue

/**
 * Called after each page-change report so the next dwell is measured from this moment.
 */
private fun setActivePageStartMs(state: MutableLongState, startMs: Long) {
    state.longValue = startMs
}

/**
 * Plain accessor for the previously shown item.
 */
private fun lastVisitedItem(state: MutableState<GlobalFeedItem?>): GlobalFeedItem? = state.value

/**
 * Records which item is now on screen, for reporting at the next page change.
 */
private fun setLastVisitedItem(state: MutableState<GlobalFeedItem?>, item: GlobalFeedItem?) {
    state.value = item
}

/**
 * Leaves the saved view first, if it is active, and then requests a fetch for the current topic
 * text, so the refreshed list is the one that gets shown.
 */
private fun loadOrBrowseFeed(
    feedState: GlobalFeedUiState,
    onToggleSavedView: (Boolean) -> Unit,
    onRefreshFeed: (String) -> Unit,
    topicInput: MutableState<String>,
) {
    if (feedState.showSavedOnly) {
        onToggleSavedView(false)
    }
    onRefreshFeed(readTopic(topicInput))
}

/**
 * The header bar shows the tagline, a status badge, taste-summary, search and saved-view controls,
 * and a collapsible search bar with the topic field and chips. Its refresh button and chips are
 * the only paths here that start a fetch.
 */
@Composable
private fun searchOverlay(
    scope: AnimatedVisibilityScope,
    feedState: GlobalFeedUiState,
    onToggleSavedView: (Boolean) -> Unit,
    onAskOdinTasteSummary: () -> Unit,
    showSearchBar: MutableState<Boolean>,
    onRefreshFeed: (String) -> Unit,
    hapticsEnabled: Boolean,
    haptics: HapticFeedback,
    topicInput: MutableState<String>,
) {
    with(scope) {
        // The vertical gradient runs from opaque to fully transparent, so the header blends into
        // the page content below it.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    brush = Brush.verticalGradient(
                        colors = listOf(ObsidianVoid, ObsidianVoid, ObsidianVoid.copy(alpha = 0f))
                    )
                )
                .padding(top = 48.dp, start = 16.dp, end = 16.dp, bottom = 8.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.weight(1f)) {
                    Icon(
                        imageVector = Icons.Rounded.BorderAll,
                        contentDescription = null,
                        tint = NordicCyan,
                        modifier = Modifier.size(20.dp)
                    )
                    Spacer(modifier = Modifier.width(6.dp))
                    // A blank tagline from the state falls back to fixed text.
                    Text(
                        text = feedState.appTagline.ifBlank {
                            "Streaming Links & Open-Source Vyoos"
                        },
                        style = MaterialTheme.typography.labelLarge.copy(
                            color = MaterialTheme.colorScheme.onSurface,
                            fontWeight = FontWeight.ExtraBold,
                            letterSpacing = 0.5.sp
                        ),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Shown only when the state flags qdrantUnavailable.
                    if (feedState.qdrantUnavailable) {
                        Surface(
                            shape = RoundedCornerShape(50),
                            color = RuneAmber.copy(alpha = 0.12f),
                            border = BorderStroke(1.dp, RuneAmber),
                            modifier = Modifier.padding(end = 5.dp)
                        ) {
                            Text(
                                text = "Browse Mode",
                                color = RuneAmber,
                                style = MaterialTheme.typography.labelSmall,
                                modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp)
                            )
                        }
                    }
                    OdinHyenaIcon(
                        size = 26.dp,
                        contentDescription = null
                    )
                    // The haptic fires after the request, and only when haptics are enabled.
                    IconButton(
                        onClick = {
                            onAskOdinTasteSummary()
                            if (hapticsEnabled) { haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove) }
                        },
                        modifier = Modifier.size(36.dp)
                    ) {
                        Icon(Icons.Rounded.AutoAwesome, null, tint = RuneAmber,
                             modifier = Modifier.size(18.dp))
                    }
                    // Only opens or closes the field; the typed text is kept between openings.
                    IconButton(
                        onClick = { showSearchBar.value = !showSearchBar.value },
                        modifier = Modifier.size(36.dp)
                    ) {
                        Icon(Icons.Rounded.Search, "Free web search",
                             tint = NordicCyan, modifier = Modifier.size(20.dp))
                    }
                    // Flips the saved view. The colours invert while it is active, so the current
                    // mode can be read from the button.
                    FilledTonalButton(
                        onClick = {
                            if (hapticsEnabled) { haptics.performHapticFeedback(HapticFeedbackType.LongPress) }
                            onToggleSavedView(!feedState.showSavedOnly)
                        },
                        modifier = Modifier
                            .padding(start = 2.dp)
                            .testTag("citadel_feed_saved_toggle"),
                        colors = ButtonDefaults.filledTonalButtonColors(
                            containerColor = if (feedState.showSavedOnly) NordicCyan else Color.Transparent,
                            contentColor = if (feedState.showSavedOnly) ObsidianVoid else MaterialTheme.colorScheme.onSurfaceVariant
                        ),
                        border = BorderStroke(1.dp, Color(255, 255, 255, 20))
                    ) {
                        Icon(
                            imageVector = Icons.Rounded.Bookmark,
                            contentDescription = null,
                            modifier = Modifier.size(14.dp)
                        )
                        Spacer(modifier = Modifier.width(4.dp))
                        Text(
                            text = if (feedState.showSavedOnly) "Viewing Saved" else "My Feed",
                            fontFamily = OutfitFontFamily,
                            fontWeight = FontWeight.Bold,
                            fontSize = 11.sp
                        )
                    }
                }
            }

            AnimatedVisibility(visible = showSearchBar.value) {
                CitadelFeedContent(onRefreshFeed, feedState, hapticsEnabled, haptics, topicInput)
            }
        }
    }
}

@Composable
private fun AnimatedVisibilityScope.CitadelFeedContent(
    onRefreshFeed: (String) -> Unit,
    feedState: GlobalFeedUiState,
    hapticsEnabled: Boolean,
    haptics: HapticFeedback,
    topicInput: MutableState<String>
) {
    // Delegated property: reads and writes go straight through topicInput, so edits made anywhere
    // else that holds this state show up in the field.
    var topicInputText by topicInput

    val updateInput = { newValue: String ->
        topicInputText = newValue
    }

    // The text is read when the button is clicked, not when this lambda is built, so a refresh
    // always sends the latest typed value; haptics fire first and only when hapticsEnabled is
    // true.
    val triggerRefresh = {
        if (hapticsEnabled) haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
        onRefreshFeed(topicInputText)
    }

    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The focused field is slightly more opaque (0.88) than the unfocused one (0.78), and
            // its border switches from the neutral border color to cyan.
            val surface88Alpha = MonolithSurface.copy(alpha = 0.88f)
            val surface78Alpha = MonolithSurface.copy(alpha = 0.78f)
            val fieldColors = OutlinedTextFieldDefaults.colors(
                focusedContainerColor = surface88Alpha,
                unfocusedContainerColor = surface78Alpha,
                focusedBorderColor = NordicCyan,
                unfocusedBorderColor = MonolithBorder
            )

            // weight(1f) gives the field all the width left after the fixed 44dp button and the
            // 6dp gap.
            OutlinedTextField(
                value = topicInputText,
                onValueChange = updateInput,
                modifier = Modifier
                    .weight(1f)
                    .height(48.dp)
                    .testTag("feed_topic_input"),
                placeholder = { Text("Topic") },
                singleLine = true,
                shape = RoundedCornerShape(14.dp),
                colors = fieldColors
            )

            // clip must come before background so that the cyan fill is drawn inside the 12dp
            // rounded shape rather than as a square.
            val iconButtonModifier = Modifier
                .minimumInteractiveComponentSize()
                .size(44.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(NordicCyan)
                .testTag("feed_refresh_btn")

            IconButton(
                onClick = triggerRefresh,
                modifier = iconButtonModifier
            ) {
                // Only the content changes while loading; nothing here disables the button, so
                // clicks still reach triggerRefresh.
                if (feedState.isLoading) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(16.dp),
                        color = ObsidianVoid,
                        strokeWidth = 2.dp
                    )
                } else {
                    Icon(
                        imageVector = Icons.Rounded.Refresh,
                        contentDescription = "Refresh Global Feed",
                        tint = ObsidianVoid
                    )
                }
            }
        }

        LazyRow(
            horizontalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // Runs inside the LazyRow's scope, so preset and boosted items share one scrolling row
            // and its 6dp spacing.
            feedTopicsRow(feedState, onRefreshFeed, topicInput)
        }
    }
}

/**
 * Adds every GlobalFeedTopics entry to the enclosing lazy list first, then up to three boosted
 * tags from feedState.
 */
private fun LazyListScope.feedTopicsRow(
    feedState: GlobalFeedUiState,
    onRefreshFeed: (String) -> Unit,
    topicInput: MutableState<String>
) {
    // Standard global default tags
    val topics = GlobalFeedTopics
    // Each item is keyed by its topic's first value; these must be unique, because a lazy list
    // rejects duplicate keys.
    items(count = topics.size, key = { topics[it].first }) { idx ->
        GlobalTopicItem(topics, idx, onRefreshFeed, topicInput)
    }

    // Locally boosted tags, first 3 only
    val boosted = feedState.boostedTags.take(3)
    // These items have no key, so they are tracked by position; with five boosted tags only the
    // first three appear, and an empty list adds nothing.
    items(count = boosted.size) { idx ->
        BoostedTagItem(boosted, idx, onRefreshFeed, topicInput)
    }
}

/** A preset topic chip: puts its topic in the field and refreshes the feed for it. */
@Composable
private fun GlobalTopicItem(
    topics: List<Pair<String, String>>,
    idx: Int,
    onRefreshFeed: (String) -> Unit,
    topicInput: MutableState<String>
) {
    val (topic, label) = topics[idx]
    FilterChip(
        selected = topicInput.value == topic,
        onClick = {
            topicInput.value = topic
            onRefreshFeed(topic)
        },
        label = { Text(label) },
        modifier = Modifier.testTag("feed_topic_$topic")
    )
}

/** A tag Odin learned to boost, as a chip: refreshes the feed for that tag. */
@Composable
private fun BoostedTagItem(
    boosted: List<String>,
    idx: Int,
    onRefreshFeed: (String) -> Unit,
    topicInput: MutableState<String>
) {
    val tag = boosted[idx]
    FilterChip(
        selected = topicInput.value == tag,
        onClick = {
            topicInput.value = tag
            onRefreshFeed(tag)
        },
        label = { Text("#$tag") },
        leadingIcon = { Icon(Icons.Rounded.AutoAwesome, null, tint = RuneAmber, modifier = Modifier.size(14.dp)) },
        modifier = Modifier.testTag("feed_boosted_$tag")
    )
}

/** Odin's mark in the feed header: the app's glyph in a circle. */
@Composable
private fun OdinHyenaIcon(size: Dp, contentDescription: String?) {
    Image(
        painter = painterResource(R.drawable.valhalla_glyph),
        contentDescription = contentDescription,
        modifier = Modifier.size(size).clip(CircleShape)
    )
}

/**
 * Targets the page after currentIdx without a bounds check, so the caller must first confirm that
 * page exists.
 */
private suspend fun scrollAwayFromPage(pagerState: PagerState, currentIdx: Int) {
    pagerState.animateScrollToPage(currentIdx + 1)
}

private suspend fun scrollToNextPage(pagerState: PagerState, nextIdx: Int) {
    pagerState.animateScrollToPage(nextIdx)
}

// Content of a single page of the vertical feed pager.
@Composable
private fun PagerScope.CitadelFeedPage(
    visibleItems: List<GlobalFeedItem>,
    pagerState: PagerState,
    feedState: GlobalFeedUiState,
    isFullscreenCinema: Boolean,
    hapticsEnabled: Boolean,
    onToggleFullscreen: (Boolean) -> Unit,
    onToggleLikeSave: (GlobalFeedItem) -> Unit,
    onSwipeRightNewContent: (GlobalFeedItem) -> Unit,
    scope: CoroutineScope,
    onRecordGesture: (GlobalFeedItem, OdinGestureKind, Int) -> Unit,
    onAskOdinAboutItem: (GlobalFeedItem) -> Unit,
    onOpenExternalVyoos: (String, String) -> Unit,
    activePageStartMs: MutableLongState,
    pageIdx: Int
) {
    // pageIdx must be a valid index into visibleItems, or this throws IndexOutOfBoundsException.
    val item = visibleItems[pageIdx]
    // Reading currentPage during composition makes every page recompose when the pager settles on
    // a new page.
    val currentPage = pagerState.currentPage
    val isPageActive = currentPage == pageIdx
    val isKeptSaved = feedState.savedIds.contains(item.id)
    // The card gets at most the first two gesture signals, and fewer when the list is shorter.
    val recentSignals = feedState.gestureSignals.take(2)

    // isFullscreenCinema is a key so the lambda is rebuilt with the new value; without it, every
    // tap would request the same state.
    val toggleFullscreen = remember(onToggleFullscreen, isFullscreenCinema) {
        {
            onToggleFullscreen(!isFullscreenCinema)
        }
    }

    val toggleLikeSave = remember(onToggleLikeSave, item) {
        {
            onToggleLikeSave(item)
        }
    }

    val swipeToNextContent = remember(onSwipeRightNewContent, item, pageIdx, visibleItems, scope, pagerState) {
        {
            onSwipeRightNewContent(item)
            // Clamps to the last index. With five items and pageIdx 4, min(5, 4) is 4, which
            // equals pageIdx, so no scroll happens; an empty list gives 0.
            val nextIdx = (pageIdx + 1).coerceAtMost((visibleItems.size - 1).coerceAtLeast(0))
            if (nextIdx != pageIdx) {
                scope.launch {
                    scrollToNextPage(pagerState, nextIdx)
                }
            }
        }
    }

    val teachGesture = remember(onRecordGesture, item, pageIdx, visibleItems, scope, pagerState) {
        { kind: OdinGestureKind ->
            val dwellSec = ((System.currentTimeMillis() - activePageStartMs(activePageStartMs)) / 1000L).toInt().coerceAtLeast(1)
            onRecordGesture(item, kind, dwellSec)

            // A mute on any page but the last moves on to the next page.
            if (kind == OdinGestureKind.SWIPE_MUTE && pageIdx + 1 < visibleItems.size) {
                scope.launch {
                    scrollAwayFromPage(pagerState, pageIdx)
                }
            }
        }
    }

    val askOdin = remember(onRecordGesture, item, onAskOdinAboutItem) {
        {
            val dwellSec = ((System.currentTimeMillis() - activePageStartMs(activePageStartMs)) / 1000L).toInt().coerceAtLeast(1)
            // Records the long press with its dwell before handing the item to the ask callback.
            onRecordGesture(item, OdinGestureKind.LONG_PRESS_ASK, dwellSec)
            onAskOdinAboutItem(item)
        }
    }

    val openWebLink = remember(onRecordGesture, item, onOpenExternalVyoos) {
        {
            val dwellSec = ((System.currentTimeMillis() - activePageStartMs(activePageStartMs)) / 1000L).toInt().coerceAtLeast(1)
            onRecordGesture(item, OdinGestureKind.OPENED_LINK, dwellSec)
            onOpenExternalVyoos(item.title, item.externalUrl)
        }
    }

    // Arguments are positional, so the order of the six callbacks must match FeedStageCard's
    // parameter order.
    Box(modifier = Modifier.fillMaxSize().testTag("feed_page_${item.id}")) {
        FeedStageCard(
            item,
            isPageActive,
            isFullscreenCinema,
            isKeptSaved,
            recentSignals,
            hapticsEnabled,
            toggleFullscreen,
            toggleLikeSave,
            swipeToNextContent,
            teachGesture,
            askOdin,
            openWebLink
        )
    }
}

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
    // The VideoView's prepared listener is made once, so it reads whether the card is active now.
    val currentIsActive by rememberUpdatedState(isActive)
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
                // The isPlaying check avoids a redundant start call; exceptions from a player in
                // an invalid state are swallowed so composition continues.
                if (!vv.isPlaying) vv.start()
            } catch (e: Throwable) {}
        } else {
            try {
                // Paused even while still preparing, so a start asked for earlier does not play
                // the video once it is ready.
                vv.pause()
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
                            if (currentIsActive && !isPaused) {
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

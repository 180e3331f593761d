package com.example.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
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
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.VerticalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowForward
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.Bookmark
import androidx.compose.material.icons.rounded.BorderAll
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.icons.rounded.TravelExplore
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.SubcomposeAsyncImage
import com.example.R
import com.example.network.GlobalFeedItem
import com.example.network.OdinGestureKind
import com.example.ui.GlobalFeedUiState
import com.example.ui.theme.NordicCyan
import com.example.ui.theme.ObsidianVoid
import com.example.ui.theme.OutfitFontFamily
import com.example.ui.theme.RuneAmber
import kotlinx.coroutines.CoroutineScope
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
    // when items exist, and feedPage returns early for an index with no item.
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
    LaunchedEffect(pagerState.currentPage, visibleItems.size) {
        // The effect is also keyed on list size, so a size change on the same page reruns it: the
        // current item is reported and the timer restarts.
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
            // visible one, so neighbouring thumbnails start loading before a swipe reaches them.
            VerticalPager(
                state = pagerState,
                modifier = Modifier
                    .fillMaxSize()
                    .testTag("feed_vertical_pager"),
                beyondViewportPageCount = 1,
            ) { page ->
                feedPage(
                    this,
                    page,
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
private fun setActivePageStartMs(state: MutableLongState, l: Long) {
    state.longValue = l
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
 * Draws one pager page: a thumbnail filling the free height, then meta pills, title, caption and
 * interaction controls pinned to the bottom. Actions that advance the feed scroll the shared
 * pagerState through the screen-level coroutine scope.
 */
@Composable
private fun feedPage(
    pagerScope: PagerScope,
    page: Int,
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
) {
    // With the page count floored at 1, an index can exist with no item behind it. In that case
    // the page draws nothing.
    val item = visibleItems.getOrNull(page) ?: return
    val placeholderLabel = stringResource(R.string.cd_placeholder_vyoos_content_thumbnail)
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(ObsidianVoid)
            .testTag("feed_page_${item.id}"),
    ) {
        // An item with a blank video URL is treated as a link target, and this flag is passed to
        // the meta pills.
        val isLinkTarget = item.videoUrl.isBlank()
        // A blank thumbnail URL falls back to FREE_FEED_PLACEHOLDER, so the image loader always
        // receives a non-blank model.
        val thumbUrl = item.thumbnailUrl.ifBlank { FREE_FEED_PLACEHOLDER }
        val accentColor = NordicCyan
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    brush = Brush.verticalGradient(
                        colors = listOf(
                            ObsidianVoid,
                            accentColor.copy(alpha = 0.16f),
                            ObsidianVoid
                        )
                    )
                )
                .padding(horizontal = 22.dp),
            verticalArrangement = Arrangement.Bottom
        ) {
            // weight(1f) lets the image take whatever height the text block below leaves over. The
            // bottom arrangement keeps that text block at the foot of the page.
            SubcomposeAsyncImage(
                model = thumbUrl,
                contentDescription = placeholderLabel,
                contentScale = ContentScale.Crop,
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .clip(RoundedCornerShape(28.dp))
                    .alpha(0.62f),
                loading = {
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(color = accentColor, strokeWidth = 2.dp)
                    }
                },
                error = {
                    Box(
                        modifier = Modifier.fillMaxSize().background(Color(0xFF0A0A0A)),
                        contentAlignment = Alignment.Center
                    ) {
                        // The label falls back from host, to provider, to a fixed text. For
                        // example, a blank host with provider "archive" shows "🔗 archive".
                        Text(
                            text = "🔗 ${item.host.ifBlank { item.provider }.ifBlank { "Open Link" }}",
                            color = accentColor,
                            textAlign = TextAlign.Center,
                            modifier = Modifier.padding(12.dp)
                        )
                    }
                }
            )
            Column(modifier = Modifier.fillMaxWidth()) {
                // Opening playback records WATCHED_FULL with -1 as the seconds argument instead of
                // a measured dwell, then passes both the video and link URLs to the external
                // opener.
                MetaPillsRow(
                    item = item,
                    heroAccent = accentColor,
                    isLinkTarget = isLinkTarget,
                    onOpenPlayback = {
                        onRecordGesture(item, OdinGestureKind.WATCHED_FULL, -1)
                        onOpenExternalVyoos(item.videoUrl, item.linkUrl)
                    }
                )
                Spacer(modifier = Modifier.height(10.dp))
                Text(
                    text = item.title,
                    maxLines = 4,
                    overflow = TextOverflow.Ellipsis,
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.titleMedium
                )
                Spacer(modifier = Modifier.height(6.dp))
                DescriptionPanel(
                    textContent = item.caption,
                    accent = accentColor
                )
                Spacer(modifier = Modifier.height(18.dp))
                // Receives the same timer state as the screen's dwell tracking, along with
                // callbacks that can move the pager forward.
                InteractionsColumn(
                    item = item,
                    feedState = feedState,
                    isFullscreenCinema = isFullscreenCinema,
                    hapticsEnabled = hapticsEnabled,
                    activeHeroAccent = accentColor,
                    onToggleFullscreen = onToggleFullscreen,
                    onToggleLikeSave = onToggleLikeSave,
                    onSwipeRightNewContent = {
                        onSwipeRightNewContent(it)
                        if (page < visibleItems.lastIndex) {
                            // Forwards the item first, then animates to the next page unless this
                            // is the last one. The screen-level scope keeps the animation
                            // independent of this page's composition.
                            scope.launch { pagerState.animateScrollToPage(page + 1) }
                        }
                    },
                    onRecordGesture = onRecordGesture,
                    onAskOdinAboutItem = onAskOdinAboutItem,
                    onOpenExternalVyoos = onOpenExternalVyoos,
                    onTriggerRefresh = {},
                    onGoNextPage = {
                        if (page < visibleItems.lastIndex) {
                            // Same last-page guard as above, so the pager never tries to scroll
                            // past the final item.
                            scope.launch { pagerState.animateScrollToPage(page + 1) }
                        }
                    },
                    activePageStartMs = activePageStartMs
                )
                Spacer(modifier = Modifier.height(26.dp))
            }
        }
    }
}

/**
 * The header bar shows the tagline, a status badge, taste-summary, search and saved-view controls,
 * and a collapsible topic field. Submitting the field is the only path here that starts a fetch.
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
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Edits change only local text; nothing is fetched until the arrow button is
                    // pressed.
                    OutlinedTextField(
                        value = topicInput.value,
                        onValueChange = { topicInput.value = it },
                        modifier = Modifier
                            .weight(1f)
                            .clip(CircleShape)
                            .testTag("citadel_feed_search_input"),
                        singleLine = true,
                        shape = CircleShape,
                        textStyle = MaterialTheme.typography.bodySmall.copy(color = MaterialTheme.colorScheme.onSurface),
                        placeholder = { Text("Search the free web…", color = MaterialTheme.colorScheme.onSurfaceVariant) },
                        keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
                        leadingIcon = { Icon(Icons.Rounded.TravelExplore, null, tint = MaterialTheme.colorScheme.onSurfaceVariant) }
                    )
                    Spacer(modifier = Modifier.width(6.dp))
                    // Fetches for the typed topic, then collapses the bar. The text stays in
                    // topicInput, so the empty-state reload and first-load fetch reuse it later.
                    FilledTonalIconButton(
                        onClick = {
                            if (hapticsEnabled) { haptics.performHapticFeedback(HapticFeedbackType.LongPress) }
                            onRefreshFeed(readTopic(topicInput))
                            showSearchBar.value = false
                        },
                        colors = IconButtonDefaults.filledTonalIconButtonColors(containerColor = NordicCyan, contentColor = ObsidianVoid)
                    ) {
                        Icon(Icons.Rounded.ArrowForward, null)
                    }
                }
            }
        }
    }
}

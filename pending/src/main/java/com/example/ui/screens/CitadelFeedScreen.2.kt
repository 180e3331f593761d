/*
 * Builds one page of a vertical feed pager. Each page takes its item from the visible list, works
 * out whether it is the current page and whether it is saved, and passes FeedStageCard six
 * remembered callbacks. Shared state lives in Compose holders owned by the caller and is read and
 * written through small helpers. The caller must reset activePageStartMs when a page becomes
 * active, because the gesture callbacks measure dwell time from it. The swipe-right and mute
 * callbacks report to the caller first and then launch pager scrolls in the given scope.
 */
package com.example.ui.screens

import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.example.network.GlobalFeedItem
import com.example.network.OdinGestureKind
import com.example.ui.GlobalFeedUiState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

fun readTopicInput(topicInput: MutableState<String>): String = topicInput.value

fun writeTopicInput(topicInput: MutableState<String>, value: String) {
    topicInput.value = value
}

private fun readShowSearchBar(showSearchBar: MutableState<Boolean>): Boolean = showSearchBar.value

private fun writeShowSearchBar(showSearchBar: MutableState<Boolean>, value: Boolean) {
    showSearchBar.value = value
}

private fun readActivePageStartMs(activePageStartMs: MutableLongState): Long = activePageStartMs.longValue

private fun writeActivePageStartMs(activePageStartMs: MutableLongState, value: Long) {
    activePageStartMs.longValue = value
}

private fun readLastVisitedItem(lastVisitedItem: MutableState<GlobalFeedItem?>): GlobalFeedItem? = lastVisitedItem.value

private fun writeLastVisitedItem(lastVisitedItem: MutableState<GlobalFeedItem?>, item: GlobalFeedItem?) {
    lastVisitedItem.value = item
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

/**
 * Does exactly one thing: it leaves the saved-only view if that is on, and otherwise refreshes the
 * feed using the current topic text.
 */
private fun toggleSavedOrRefresh(
    feedState: GlobalFeedUiState,
    onToggleSavedView: (Boolean) -> Unit,
    onRefreshFeed: (String) -> Unit,
    topicInput: MutableState<String>
) {
    if (feedState.showSavedOnly) {
        onToggleSavedView(false)
    } else {
        onRefreshFeed(readTopicInput(topicInput))
    }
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
    val list = feedState.gestureSignals.take(2)

    // isFullscreenCinema is a key so the lambda is rebuilt with the new value; without it, every
    // tap would request the same state.
    val function1 = remember(onToggleFullscreen, isFullscreenCinema) {
        {
            onToggleFullscreen(!isFullscreenCinema)
        }
    }

    val function2 = remember(onToggleLikeSave, item) {
        {
            onToggleLikeSave(item)
        }
    }

    val function3 = remember(onSwipeRightNewContent, item, pageIdx, visibleItems, scope, pagerState) {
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

    val function4 = remember(onRecordGesture, item, pageIdx, visibleItems, scope, pagerState) {
        { kind: OdinGestureKind ->
            val dwellSec = ((System.currentTimeMillis() - readActivePageStartMs(activePageStartMs)) / 1000L).toInt().coerceAtLeast(1)
            onRecordGesture(item, kind, dwellSec)

            // A mute on any page but the last moves on to the next page.
            if (kind == OdinGestureKind.SWIPE_MUTE && pageIdx + 1 < visibleItems.size) {
                scope.launch {
                    scrollAwayFromPage(pagerState, pageIdx)
                }
            }
        }
    }

    val function5 = remember(onRecordGesture, item, onAskOdinAboutItem) {
        {
            val dwellSec = ((System.currentTimeMillis() - readActivePageStartMs(activePageStartMs)) / 1000L).toInt().coerceAtLeast(1)
            // Records the long press with its dwell before handing the item to the ask callback.
            onRecordGesture(item, OdinGestureKind.LONG_PRESS_ASK, dwellSec)
            onAskOdinAboutItem(item)
        }
    }

    val function6 = remember(onRecordGesture, item, onOpenExternalVyoos) {
        {
            val dwellSec = ((System.currentTimeMillis() - readActivePageStartMs(activePageStartMs)) / 1000L).toInt().coerceAtLeast(1)
            onRecordGesture(item, OdinGestureKind.OPENED_LINK, dwellSec)
            onOpenExternalVyoos(item.title, item.externalUrl)
        }
    }

    // Arguments are positional, so the order of the six callbacks must match FeedStageCard's
    // parameter order.
    FeedStageCard(
        item,
        isPageActive,
        isFullscreenCinema,
        isKeptSaved,
        list,
        hapticsEnabled,
        function1,
        function2,
        function3,
        function4,
        function5,
        function6
    )
}

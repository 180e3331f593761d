/*
 * Renders the feed's topic controls: a single-line text field with a refresh button, then one
 * horizontal row of preset and boosted topic items. The typed text lives in a MutableState owned
 * by the caller, and the field, the button and the topic items all receive that same state.
 * Pressing the button optionally plays haptic feedback, then passes the current text to
 * onRefreshFeed, the same callback the topic items get. While feedState.isLoading is true, the
 * button shows a spinner instead of its icon.
 */
package com.example.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.example.ui.GlobalFeedUiState
import com.example.ui.theme.MonolithBorder
import com.example.ui.theme.MonolithSurface
import com.example.ui.theme.NordicCyan
import com.example.ui.theme.ObsidianVoid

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

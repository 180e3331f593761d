/*
 * Builds the radio screen's lazy list: a header with web and add buttons, a swipeable playback
 * deck, a two-way tab switch, and either the saved stations or the directory search with its
 * results. Screen state lives in Compose state holders (add-dialog flag, selected tab, search
 * query, drag accumulator, phase) that the caller owns and passes in; the small read and write
 * helpers below are the only way this file touches them. Playback, search, health checks and
 * station edits are not done here but are handed back through the callback parameters. The list
 * content is rebuilt whenever the selected tab or the directory state changes.
 */
package com.example.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.example.R
import com.example.audio.RadioPlayerState
import com.example.data.RadioStation
import com.example.ui.RadioDirectoryUiState
import com.example.ui.components.CitadelGlassCard
import com.example.ui.theme.CrimsonAlert
import com.example.ui.theme.GlassSoftBorder
import com.example.ui.theme.MonolithBorder
import com.example.ui.theme.MonolithElevated
import com.example.ui.theme.MonolithSurface
import com.example.ui.theme.NordicCyan
import com.example.ui.theme.RuneAmber

/**
 * Returns the add-dialog flag; the ADD button sets it to true, and closing the dialog is left to
 * whoever else holds the same state.
 */
private fun readShowAddDialog(showAddDialogDelegate: MutableState<Boolean>): Boolean {
    return showAddDialogDelegate.value
}

private fun writeShowAddDialog(showAddDialogDelegate: MutableState<Boolean>, value: Boolean) {
    showAddDialogDelegate.value = value
}

/**
 * Tab index 0 shows saved stations, and any other value shows the directory, because the list
 * content only checks for 0.
 */
private fun readSelectedTab(selectedTabDelegate: MutableIntState): Int {
    return selectedTabDelegate.intValue
}

private fun writeSelectedTab(selectedTabDelegate: MutableIntState, value: Int) {
    selectedTabDelegate.intValue = value
}

internal fun readSearchQuery(searchQueryDelegate: MutableState<String>): String {
    return searchQueryDelegate.value
}

private fun writeSearchQuery(searchQueryDelegate: MutableState<String>, value: String) {
    searchQueryDelegate.value = value
}

/**
 * The accumulator holds the signed sum of horizontal drag deltas for the gesture in progress, in
 * pixels; negative means leftward.
 */
internal fun readDragAccumulator(dragAccumulatorDelegate: MutableFloatState): Float {
    return dragAccumulatorDelegate.floatValue
}

internal fun writeDragAccumulator(dragAccumulatorDelegate: MutableFloatState, value: Float) {
    dragAccumulatorDelegate.floatValue = value
}

/**
 * Read-only because this file never advances the phase; it is only passed on to the deck content.
 */
private fun readPhase(phaseDelegate: androidx.compose.runtime.State<Float>): Float {
    return phaseDelegate.value
}

/**
 * Emits every list item in a fixed order: header, deck, tab chips, then the per-tab items. Because
 * the selected tab is read here, inside the list content, a tab change makes the whole item set
 * recompose.
 */
private fun LazyListScope.radioValhallaColumnContent(
    savedStations: List<RadioStation>,
    directoryState: RadioDirectoryUiState,
    context: android.content.Context,
    showAddDialogDelegate: MutableState<Boolean>,
    isPlaying: Boolean,
    hapticsEnabled: Boolean,
    haptics: HapticFeedback,
    onSkipStation: (Int) -> Unit,
    dragAccumulatorDelegate: MutableFloatState,
    radioState: RadioPlayerState,
    phaseDelegate: State<Float>,
    onSelectDspPreset: (String) -> Unit,
    activeStation: RadioStation?,
    isBuffering: Boolean,
    onStop: () -> Unit,
    onPlayStation: (RadioStation) -> Unit,
    onVolumeChange: (Float) -> Unit,
    onRefreshAudioRoute: () -> Unit,
    onSetSleepTimer: (Int) -> Unit,
    selectedTabDelegate: MutableIntState,
    onCheckStreamHealth: (RadioStation) -> Unit,
    onDeleteStation: (RadioStation) -> Unit,
    onSearchDirectory: (String, String, String, String, String) -> Unit,
    searchQueryDelegate: MutableState<String>,
    onAddStation: (String, String, String, String) -> Unit
) {
    item {
        // The title column takes weight 1 so it fills the leftover width and the two buttons stay
        // pinned to the end of the row.
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = stringResource(R.string.radio_title),
                    style = MaterialTheme.typography.headlineSmall,
                    color = MaterialTheme.colorScheme.onBackground
                )
                Text(
                    text = "STATIONS.EXAMPLE · GLOBAL DIRECTORY & LIVE DECK",
                    style = MaterialTheme.typography.labelSmall,
                    color = RuneAmber
                )
            }
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                // The click lambda is remembered against the row scope and context so the
                // IconButton gets the same instance across recompositions unless one of those
                // changes.
                val openWeb = remember(this, context) { { radioValhallaOpenWebsite(this, context) } }
                IconButton(
                    onClick = openWeb,
                    modifier = Modifier
                        .minimumInteractiveComponentSize()
                        .clip(RoundedCornerShape(12.dp))
                        .background(MonolithSurface)
                        .border(1.dp, MonolithBorder, RoundedCornerShape(12.dp))
                        .testTag("radio_open_web_button")
                ) {
                    Text("WEB")
                }
                // Only raises the dialog flag; the dialog itself is not drawn in this list.
                Button(
                    onClick = { writeShowAddDialog(showAddDialogDelegate, true) },
                    modifier = Modifier.testTag("radio_add_station_button"),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = MonolithElevated, contentColor = RuneAmber)
                ) {
                    Text("ADD")
                }
            }
        }
    }

    // The deck border turns amber while playing and uses the soft glass border otherwise.
    item {
        CitadelGlassCard(
            Modifier
                .pointerInput(hapticsEnabled) {
                    // Horizontal swipes across the deck skip to the next or previous station
                    detectHorizontalDragGestures(
                        onDragEnd = {
                            val total = readDragAccumulator(dragAccumulatorDelegate)
                            if (total != 0f) {
                                // A leftward swipe (negative total) moves forward one station and
                                // a rightward swipe moves back one. Example: deltas of -30 and -25
                                // sum to -55, so onSkipStation(1) is called once at drag end. A
                                // total of exactly 0 skips nothing, and the accumulator is always
                                // reset to 0 afterwards so the next swipe starts fresh.
                                onSkipStation(if (total < 0f) 1 else -1)
                                if (hapticsEnabled) haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                            }
                            writeDragAccumulator(dragAccumulatorDelegate, 0f)
                        }
                    ) { _, dragAmount ->
                        writeDragAccumulator(dragAccumulatorDelegate, readDragAccumulator(dragAccumulatorDelegate) + dragAmount)
                    }
                }
                .testTag("radio_swipe_deck"),
            RoundedCornerShape(22.dp),
            if (isPlaying) RuneAmber.copy(alpha = 0.65f) else GlassSoftBorder
        ) {
            // The deck's controls receive the same callbacks as the screen, so its buttons and the
            // swipe both go through onSkipStation and the other handlers.
            radioValhallaDeckContent(
                radioState = radioState,
                isPlaying = isPlaying,
                phaseDelegate = phaseDelegate,
                onSelectDspPreset = onSelectDspPreset,
                activeStation = activeStation,
                hapticsEnabled = hapticsEnabled,
                haptics = haptics,
                onSkipStation = onSkipStation,
                isBuffering = isBuffering,
                onStop = onStop,
                onPlayStation = onPlayStation,
                onVolumeChange = onVolumeChange,
                onRefreshAudioRoute = onRefreshAudioRoute,
                onSetSleepTimer = onSetSleepTimer
            )
        }
    }

    item {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // The saved chip's label shows the current saved count and updates whenever the list
            // passed in changes.
            FilterChip(
                selected = readSelectedTab(selectedTabDelegate) == 0,
                onClick = { writeSelectedTab(selectedTabDelegate, 0) },
                label = { Text("Citadel & Saved (${savedStations.size})") },
                modifier = Modifier.weight(1f).testTag("radio_tab_saved"),
                leadingIcon = { Icon(Icons.Filled.Favorite, contentDescription = null) },
                colors = FilterChipDefaults.filterChipColors(selectedContainerColor = RuneAmber.copy(alpha = 0.2f), selectedLabelColor = RuneAmber)
            )
            FilterChip(
                selected = readSelectedTab(selectedTabDelegate) == 1,
                onClick = { writeSelectedTab(selectedTabDelegate, 1) },
                label = { Text("Directory") },
                modifier = Modifier.weight(1f).testTag("radio_tab_directory"),
                leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
                colors = FilterChipDefaults.filterChipColors(selectedContainerColor = NordicCyan.copy(alpha = 0.2f), selectedLabelColor = NordicCyan)
            )
        }
    }

    // Saved stations come straight from the parameter with no loading or empty state; an empty
    // list simply adds no rows.
    if (readSelectedTab(selectedTabDelegate) == 0) {
        // Station ids are used as item keys, so they must be unique within the list, as LazyColumn
        // rejects duplicate keys; keys also let rows keep their state when the list is reordered.
        items(savedStations, key = { it.id }) { station ->
            radioValhallaStationItem(station = station, radioState = radioState, isPlaying = isPlaying, isBuffering = isBuffering, directoryState = directoryState, hapticsEnabled = hapticsEnabled, haptics = haptics, onPlayStation = onPlayStation, onCheckStreamHealth = onCheckStreamHealth, onDeleteStation = onDeleteStation)
        }
    } else {
        // The search box stays first in the directory tab in every state, so the user can retry a
        // query while loading or after an error.
        item { radioValhallaDirectorySearch(onSearchDirectory = onSearchDirectory, searchQueryDelegate = searchQueryDelegate, directoryState = directoryState) }

        when {
            // The branches are checked in order, so loading wins over an error and an error wins
            // over an empty result. Example: isLoading true with an errorMessage still set shows
            // only the spinner.
            directoryState.isLoading -> {
                item {
                    Row(modifier = Modifier.fillMaxWidth().padding(18.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        CircularProgressIndicator(modifier = Modifier.size(14.dp), strokeWidth = 2.dp, color = NordicCyan)
                        Text("Loading", color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
            }
            directoryState.errorMessage != null -> {
                // orEmpty turns a null message into empty text, so the card never shows the word
                // null.
                item { Surface(modifier = Modifier.fillMaxWidth().padding(4.dp), shape = RoundedCornerShape(14.dp), color = CrimsonAlert.copy(alpha = 0.14f)) { Text(text = directoryState.errorMessage.orEmpty(), modifier = Modifier.padding(14.dp), color = CrimsonAlert, style = MaterialTheme.typography.bodySmall) } }
            }
            // Reached only when not loading and with no error, so this means the search finished
            // with zero results.
            directoryState.stations.isEmpty() -> {
                item { Text("No stations", modifier = Modifier.padding(8.dp), color = MaterialTheme.colorScheme.onSurfaceVariant) }
            }
            else -> {
                // Directory rows get the add callback instead of delete, so results can be saved
                // but not removed.
                items(directoryState.stations, key = { it.id }) { station ->
                    radioValhallaStationItem(station = station, radioState = radioState, isPlaying = isPlaying, isBuffering = isBuffering, directoryState = directoryState, hapticsEnabled = hapticsEnabled, haptics = haptics, onPlayStation = onPlayStation, onCheckStreamHealth = onCheckStreamHealth, onAddStation = onAddStation)
                }
            }
        }
    }
}

/**
 * Opens the directory website in whatever app handles ACTION_VIEW for that address; the row scope
 * parameter is not used in the body.
 */
private fun radioValhallaOpenWebsite(
    thisRow: RowScope, context: Context) {
    // startActivity throws when no app can handle the intent; every Throwable is caught and
    // ignored, so the tap then does nothing and the screen keeps running.
    try {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://stations.example/")))
    } catch (_: Throwable) {
    }
}

/*
 * Builds the radio screen as one scrolling list, from the player state, the saved stations and the
 * directory search state passed in by the caller. Built-in stations are joined with any loaded
 * custom stations, and playback flags are derived from the player status. These values, the
 * screen's local state holders and every callback are handed to stationListContent, which emits
 * the list items. Switching to the directory tab can start a first search. The add-station dialog
 * is drawn outside the list whenever its flag is set.
 */
package com.example.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.VolumeUp
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.rounded.Bedtime
import androidx.compose.material.icons.rounded.BluetoothAudio
import androidx.compose.material.icons.rounded.BookmarkAdd
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Equalizer
import androidx.compose.material.icons.rounded.GraphicEq
import androidx.compose.material.icons.rounded.NetworkCheck
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Radio
import androidx.compose.material.icons.rounded.SkipNext
import androidx.compose.material.icons.rounded.SkipPrevious
import androidx.compose.material.icons.rounded.Speaker
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.R
import com.example.audio.RadioDspPreset
import com.example.audio.RadioPlaybackStatus
import com.example.audio.RadioPlayerState
import com.example.data.CitadelDefaults
import com.example.data.RadioStation
import com.example.network.RadioSortOrder
import com.example.network.StreamHealthCheckResult
import com.example.security.NetworkUrlGuard
import com.example.ui.DataUiState
import com.example.ui.RadioDirectoryUiState
import com.example.ui.components.CitadelGlassCard
import com.example.ui.theme.CrimsonAlert
import com.example.ui.theme.EmeraldSignal
import com.example.ui.theme.GlassSoftBorder
import com.example.ui.theme.MonolithBorder
import com.example.ui.theme.MonolithElevated
import com.example.ui.theme.MonolithSurface
import com.example.ui.theme.NordicCyan
import com.example.ui.theme.ObsidianVoid
import com.example.ui.theme.RuneAmber
import kotlin.math.sin

// Main screen composable: wires the player state, the station lists and the directory search into a
// lazy list and shows the add-station dialog when it is open. Helpers declared elsewhere in this file:
//   private fun isAddDialogVisible(showAddDialog: MutableState<Boolean>): Boolean
//   private fun setAddDialogVisible(showAddDialog: MutableState<Boolean>, visible: Boolean)
//   private fun selectedTabOf(selectedTab: MutableIntState): Int
//   private fun addStationConfirmed(onAddStation: (String, String, String, () -> Unit) -> Unit, showAddDialog: MutableState<Boolean>, name: String, genre: String, url: String)
//   private fun stationListContent(savedStations: List<RadioStation>, directoryState: RadioDirectoryUiState, context: Context, showAddDialog: MutableState<Boolean>, isPlaying: Boolean, hapticsEnabled: Boolean, haptics: HapticFeedback, onSkipStation: (Int) -> Unit, dragAccumulator: MutableFloatState, state: RadioPlayerState, phase: State<Float>, onSelectDspPreset: (RadioDspPreset) -> Unit, station: RadioStation, isBuffering: Boolean, onStop: () -> Unit, onPlayStation: (RadioStation) -> Unit, onVolumeChange: (Float) -> Unit, onRefreshAudioRoute: () -> Unit, onSetSleepTimer: (Int) -> Unit, selectedTab: MutableIntState, onCheckStreamHealth: (String) -> Unit, onDeleteStation: (String) -> Unit, onSearchDirectory: (String, String, String, RadioSortOrder, Boolean) -> Unit, searchQuery: MutableState<String>, onAddStation: (String, String, String, () -> Unit) -> Unit, scope: LazyListScope)
//   @Composable private fun AddStationDialog(onDismiss: () -> Unit, onConfirm: (String, String, String) -> Unit)
@Composable
fun RadioValhallaScreen(
    radioState: RadioPlayerState,
    customStationsState: DataUiState<List<RadioStation>>,
    directoryState: RadioDirectoryUiState,
    hapticsEnabled: Boolean,
    onPlayStation: (RadioStation) -> Unit,
    onSkipStation: (Int) -> Unit,
    onStop: () -> Unit,
    onVolumeChange: (Float) -> Unit,
    onSelectDspPreset: (RadioDspPreset) -> Unit,
    onSetSleepTimer: (Int) -> Unit,
    onRefreshAudioRoute: () -> Unit,
    onSearchDirectory: (String, String, String, RadioSortOrder, Boolean) -> Unit,
    onCheckStreamHealth: (String) -> Unit,
    onAddStation: (String, String, String, () -> Unit) -> Unit,
    onDeleteStation: (String) -> Unit
) {
    val context = LocalContext.current
    // Shared with stationListContent and the dialog callbacks, so the list can open the dialog and
    // confirm or dismiss can close it.
    val showAddDialog = remember { mutableStateOf(false) }

    val selectedTab = remember { mutableIntStateOf(0) }
    // Keyed on the directory query, so the typed text resets whenever that query changes and
    // otherwise keeps local edits across recompositions.
    val searchQuery = remember(directoryState.query) { mutableStateOf(directoryState.query) }
    // One float kept across recompositions and handed to the list content.
    val dragAccumulator = remember { mutableFloatStateOf(0f) }
    val haptics = LocalHapticFeedback.current

    // Reruns each time the selected tab index changes, not on every recomposition.
    LaunchedEffect(selectedTabOf(selectedTab)) {
        // Searches only on tab 1 when there are no results and nothing is loading. Returning to
        // the tab after results arrive starts no new search, but an empty result allows another
        // search on the next visit.
        if (selectedTabOf(selectedTab) == 1 && directoryState.stations.isEmpty() && !directoryState.isLoading) {
            // Repeats the directory's current filters, so the first search matches whatever query,
            // country, tag, sort and verified flag it already holds.
            onSearchDirectory(directoryState.query, directoryState.countryCode, directoryState.tag, directoryState.sortOrder, directoryState.verifiedOnly)
        }
    }

    // Any state other than Success, such as loading or error, yields an empty list, so the
    // built-in stations still show.
    val customStationsList = (customStationsState as? DataUiState.Success)?.data ?: emptyList()
    // Built-ins come first and custom stations are appended. Duplicates are not removed.
    val savedStations = CitadelDefaults.builtInStations + customStationsList
    // With no current station, the first built-in is shown, so builtInStations must not be empty
    // or first() throws.
    val activeStation = radioState.currentStation ?: CitadelDefaults.builtInStations.first()
    val isPlaying = radioState.status is RadioPlaybackStatus.Playing
    // Any other status, such as stopped, leaves both this flag and isPlaying false.
    val isBuffering = radioState.status is RadioPlaybackStatus.Buffering
    
    // Looping phase for the animated spectrum
    val infiniteTransition = rememberInfiniteTransition(label = "spectrum")
    // Runs from 0 to about 2π every 1800 ms with linear easing, then jumps back to 0, giving a
    // steady cycle.
    val phase = infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = 6.28318f,
        animationSpec = infiniteRepeatable(
            animation = tween(1800, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "phase"
    )

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .testTag("radio_list"),
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // Passing this lets the helper add items to the list scope. Arguments are positional, and
        // onSkipStation and onSetSleepTimer share the type (Int) -> Unit, so swapping them would
        // still compile.
        stationListContent(
            savedStations, directoryState, context, showAddDialog, isPlaying, hapticsEnabled, haptics, onSkipStation,
            dragAccumulator, radioState, phase, onSelectDspPreset, activeStation, isBuffering, onStop, onPlayStation,
            onVolumeChange, onRefreshAudioRoute, onSetSleepTimer, selectedTab, onCheckStreamHealth, onDeleteStation,
            onSearchDirectory, searchQuery, onAddStation, this
        )
    }

    // Drawn after the list and outside it, so the dialog does not scroll away.
    if (isAddDialogVisible(showAddDialog)) {
        // Dismiss hides the dialog at once. Confirm hands the state holder to addStationConfirmed,
        // so when the dialog closes after an add is decided there.
        AddStationDialog(
            onDismiss = { setAddDialogVisible(showAddDialog, false) },
            onConfirm = { name, genre, url -> addStationConfirmed(onAddStation, showAddDialog, name, genre, url) }
        )
    }
}

/*
 * Shows a dialog that collects a custom radio station's name, genre and stream URL, and passes the
 * values to the caller only after they pass checks. Each field's text lives in Compose state
 * remembered inside the dialog. The confirm button trims the input, checks the name length and
 * then the URL through NetworkUrlGuard, and either shows the first failing message or calls
 * onConfirm. The dialog never closes itself, so hiding it is left to the caller, through onDismiss
 * or in response to onConfirm.
 */
/**
 * onConfirm receives name, genre and URL in that order, all trimmed, with genre never blank.
 */
@Composable
private fun AddStationDialog(
    onDismiss: () -> Unit,
    onConfirm: (String, String, String) -> Unit
) {
    // Remembered state survives recomposition but starts fresh each time the dialog enters
    // composition.
    var customName by remember { mutableStateOf("") }
    var customGenre by remember { mutableStateOf("Custom Stream") }
    var customUrl by remember { mutableStateOf("") }
    // Null means no message is shown; only the confirm handler assigns it.
    var validationError by remember { mutableStateOf<String?>(null) }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Add Custom Radio") },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Test tags let UI tests find the name field, the URL field and the save button;
                // the genre field has none.
                OutlinedTextField(
                    value = customName,
                    onValueChange = { customName = it },
                    label = { Text("Radio Name") },
                    modifier = Modifier.fillMaxWidth().testTag("station_name_input"),
                    singleLine = true
                )
                OutlinedTextField(
                    value = customGenre,
                    onValueChange = { customGenre = it },
                    label = { Text("Genre") },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text("e.g. Viking War Drums") },
                    singleLine = true
                )
                OutlinedTextField(
                    value = customUrl,
                    onValueChange = { customUrl = it },
                    label = { Text("Stream URL (https only)") },
                    modifier = Modifier.fillMaxWidth().testTag("station_url_input"),
                    singleLine = true
                )
                if (validationError != null) {
                    // orEmpty is needed because a delegated var is not smart-cast to non-null
                    // after the check above.
                    Text(text = validationError.orEmpty(), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                }
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    val cleanName = customName.trim()
                    val cleanUrl = customUrl.trim()
                    if (cleanName.isEmpty() || cleanName.length > 80) {
                        // Length is measured after trimming, so "  Odin  " counts as 4 characters
                        // and passes, while a blank name fails.
                        validationError = "Station name must be 1 to 80 characters."
                    } else if (!NetworkUrlGuard.isSafeWebNavigationUrl(cleanUrl)) {
                        // The name check runs first, so when both the name and the URL are bad,
                        // only the name message appears.
                        validationError = "Stream URL must be a valid public https:// URL."
                    } else {
                        // A blank genre falls back to the default label
                        onConfirm(
                            cleanName,
                            if (customGenre.trim().isEmpty()) "Custom Stream" else customGenre.trim(),
                            cleanUrl,
                        )
                    }
                },
                modifier = Modifier.testTag("station_save_confirm")
            ) {
                Text("Save Station")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text("Cancel")
            }
        }
    )
}

/*
 * Builds the radio screen's lazy list: a header with web and add buttons, a swipeable playback
 * deck, a two-way tab switch, and either the saved stations or the directory search with its
 * results. Screen state lives in Compose state holders (add-dialog flag, selected tab, search
 * query, drag accumulator, phase) that the caller owns and passes in; the small read and write
 * helpers below are the only way this file touches them. Playback, search, health checks and
 * station edits are not done here but are handed back through the callback parameters. The list
 * content is rebuilt whenever the selected tab or the directory state changes.
 */
/**
 * Returns the add-dialog flag; the ADD button sets it to true, and closing the dialog is left to
 * whoever else holds the same state.
 */
private fun isAddDialogVisible(showAddDialog: MutableState<Boolean>): Boolean {
    return showAddDialog.value
}

private fun setAddDialogVisible(showAddDialog: MutableState<Boolean>, value: Boolean) {
    showAddDialog.value = value
}

/**
 * Tab index 0 shows saved stations, and any other value shows the directory, because the list
 * content only checks for 0.
 */
private fun selectedTabOf(selectedTab: MutableIntState): Int {
    return selectedTab.intValue
}

private fun writeSelectedTab(selectedTab: MutableIntState, value: Int) {
    selectedTab.intValue = value
}

private fun searchQueryText(searchQuery: MutableState<String>): String {
    return searchQuery.value
}

private fun setSearchQueryText(searchQuery: MutableState<String>, value: String) {
    searchQuery.value = value
}

/** Hands the dialog's station to onAddStation, which closes the dialog once the station is added. */
private fun addStationConfirmed(onAddStation: (String, String, String, () -> Unit) -> Unit, showAddDialog: MutableState<Boolean>, name: String, genre: String, url: String) {
    onAddStation(name, genre, url) { setAddDialogVisible(showAddDialog, false) }
}

/**
 * The accumulator holds the signed sum of horizontal drag deltas for the gesture in progress, in
 * pixels; negative means leftward.
 */
internal fun readDragAccumulator(dragAccumulator: MutableFloatState): Float {
    return dragAccumulator.floatValue
}

internal fun writeDragAccumulator(dragAccumulator: MutableFloatState, value: Float) {
    dragAccumulator.floatValue = value
}

/**
 * Read-only because this file never advances the phase; it is only passed on to the deck content.
 */
private fun readPhase(phase: State<Float>): Float {
    return phase.value
}

/**
 * Emits every list item in a fixed order: header, deck, tab chips, then the per-tab items. Because
 * the selected tab is read here, inside the list content, a tab change makes the whole item set
 * recompose.
 */
private fun stationListContent(
    savedStations: List<RadioStation>,
    directoryState: RadioDirectoryUiState,
    context: Context,
    showAddDialog: MutableState<Boolean>,
    isPlaying: Boolean,
    hapticsEnabled: Boolean,
    haptics: HapticFeedback,
    onSkipStation: (Int) -> Unit,
    dragAccumulator: MutableFloatState,
    radioState: RadioPlayerState,
    phase: State<Float>,
    onSelectDspPreset: (RadioDspPreset) -> Unit,
    activeStation: RadioStation,
    isBuffering: Boolean,
    onStop: () -> Unit,
    onPlayStation: (RadioStation) -> Unit,
    onVolumeChange: (Float) -> Unit,
    onRefreshAudioRoute: () -> Unit,
    onSetSleepTimer: (Int) -> Unit,
    selectedTab: MutableIntState,
    onCheckStreamHealth: (String) -> Unit,
    onDeleteStation: (String) -> Unit,
    onSearchDirectory: (String, String, String, RadioSortOrder, Boolean) -> Unit,
    searchQuery: MutableState<String>,
    onAddStation: (String, String, String, () -> Unit) -> Unit,
    scope: LazyListScope
): Unit = with(scope) {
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
                    onClick = { setAddDialogVisible(showAddDialog, true) },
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
                            val total = readDragAccumulator(dragAccumulator)
                            if (total != 0f) {
                                // A leftward swipe (negative total) moves forward one station and
                                // a rightward swipe moves back one. Example: deltas of -30 and -25
                                // sum to -55, so onSkipStation(1) is called once at drag end. A
                                // total of exactly 0 skips nothing, and the accumulator is always
                                // reset to 0 afterwards so the next swipe starts fresh.
                                onSkipStation(if (total < 0f) 1 else -1)
                                if (hapticsEnabled) haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                            }
                            writeDragAccumulator(dragAccumulator, 0f)
                        }
                    ) { _, dragAmount ->
                        writeDragAccumulator(dragAccumulator, readDragAccumulator(dragAccumulator) + dragAmount)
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
                phase = phase,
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
                selected = selectedTabOf(selectedTab) == 0,
                onClick = { writeSelectedTab(selectedTab, 0) },
                label = { Text("Citadel & Saved (${savedStations.size})") },
                modifier = Modifier.weight(1f).testTag("radio_tab_saved"),
                leadingIcon = { Icon(Icons.Filled.Favorite, contentDescription = null) },
                colors = FilterChipDefaults.filterChipColors(selectedContainerColor = RuneAmber.copy(alpha = 0.2f), selectedLabelColor = RuneAmber)
            )
            FilterChip(
                selected = selectedTabOf(selectedTab) == 1,
                onClick = { writeSelectedTab(selectedTab, 1) },
                label = { Text("Directory") },
                modifier = Modifier.weight(1f).testTag("radio_tab_directory"),
                leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
                colors = FilterChipDefaults.filterChipColors(selectedContainerColor = NordicCyan.copy(alpha = 0.2f), selectedLabelColor = NordicCyan)
            )
        }
    }

    // Saved stations come straight from the parameter with no loading or empty state; an empty
    // list simply adds no rows.
    if (selectedTabOf(selectedTab) == 0) {
        // Station ids are used as item keys, so they must be unique within the list, as LazyColumn
        // rejects duplicate keys; keys also let rows keep their state when the list is reordered.
        items(savedStations, key = { it.id }) { station ->
            radioValhallaStationItem(station = station, radioState = radioState, isPlaying = isPlaying, isBuffering = isBuffering, directoryState = directoryState, hapticsEnabled = hapticsEnabled, haptics = haptics, onPlayStation = onPlayStation, onCheckStreamHealth = onCheckStreamHealth, onDeleteStation = onDeleteStation)
        }
    } else {
        // The search box stays first in the directory tab in every state, so the user can retry a
        // query while loading or after an error.
        item { radioValhallaDirectorySearch(onSearchDirectory = onSearchDirectory, searchQuery = searchQuery, directoryState = directoryState) }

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

/*
 * Draws the radio player deck inside the list's deck card; it holds no playback state of its own.
 * Everything it shows comes from activeStation, isPlaying and radioState, and every tap goes back
 * out through a callback. The playback status chooses the header label and its colour, an optional error line,
 * what the main button does and whether it shows a spinner. An endlessly repeating phase value
 * drives a bar waveform, but only while playing. The sleep chip works out its next duration from
 * the minutes left, and the DSP row lists every preset.
 */
/**
 * Playing and buffering come from the screen, which derives both from the status; volume, route,
 * timer and preset come from radioState. The click handlers use haptics only when hapticsEnabled
 * is true.
 */
@Composable
private fun radioValhallaDeckContent(
    radioState: RadioPlayerState,
    isPlaying: Boolean,
    phase: State<Float>,
    onSelectDspPreset: (RadioDspPreset) -> Unit,
    activeStation: RadioStation,
    hapticsEnabled: Boolean,
    haptics: HapticFeedback,
    onSkipStation: (Int) -> Unit,
    isBuffering: Boolean,
    onStop: () -> Unit,
    onPlayStation: (RadioStation) -> Unit,
    onVolumeChange: (Float) -> Unit,
    onRefreshAudioRoute: () -> Unit,
    onSetSleepTimer: (Int) -> Unit
) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The header row places an 80dp image, a 14dp gap and then the text column.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Image(
                painter = painterResource(R.drawable.img_radio_valhalla),
                contentDescription = "Radio Valhalla visual art",
                modifier = Modifier
                    .size(80.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .border(1.dp, MonolithBorder, RoundedCornerShape(16.dp)),
                contentScale = ContentScale.Crop
            )
            
            Spacer(Modifier.width(14.dp))
            
            // weight(1f) gives the column all the width left after the image and spacer, so
            // long names and metadata are cut with an ellipsis instead of pushing the row
            // wider.
            Column(modifier = Modifier.weight(1f)) {
                // These when expressions have no else branch, so a new RadioPlaybackStatus
                // case has to be added to both the label and the colour when.
                Text(
                    text = when (radioState.status) {
                        is RadioPlaybackStatus.Playing -> "STREAMING DIRECT FROM BROADCASTER"
                        is RadioPlaybackStatus.Buffering -> "CONNECTING BROADCAST STREAM…"
                        is RadioPlaybackStatus.Error -> "STREAM ERROR"
                        // Idle is matched by equality, not with is, so it is compared as a
                        // single instance while the other cases are type checks.
                        RadioPlaybackStatus.Idle -> "READY · SWIPE DECK TO SKIP"
                    },
                    color = when (radioState.status) {
                        is RadioPlaybackStatus.Playing -> EmeraldSignal
                        is RadioPlaybackStatus.Buffering -> RuneAmber
                        is RadioPlaybackStatus.Error -> CrimsonAlert
                        RadioPlaybackStatus.Idle -> MaterialTheme.colorScheme.onSurfaceVariant
                    },
                    style = MaterialTheme.typography.labelSmall
                )
                
                Spacer(Modifier.height(4.dp))
                
                Text(
                    text = activeStation.name,
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.titleLarge,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                
                // Stream spec and brand genre display
                val streamMetaText = listOfNotNull(
                    activeStation.genre.takeUnless { it.isBlank() },
                    activeStation.countryCode.takeUnless { it.isBlank() },
                    activeStation.codec.takeUnless { it.isBlank() }?.let { codec ->
                        if (activeStation.bitrateKbps > 0) "$codec ${activeStation.bitrateKbps}kbps" else codec
                    }
                ).joinToString(" · ")
                
                // streamMetaText keeps only the non-blank genre, country code and codec,
                // joined by " · ". For example, genre "Jazz", a blank country, codec "MP3" and
                // bitrate 128 give "Jazz · MP3 128kbps". A bitrate of 0 or less shows just
                // "MP3". A blank codec drops the bitrate too. If every field is blank the Text
                // still renders, with an empty string.
                Text(
                    text = streamMetaText,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }

        // The message line appears only in the Error state.
        if (radioState.status is RadioPlaybackStatus.Error) {
            Spacer(Modifier.height(10.dp))
            Text(
                text = radioState.status.message,
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall
            )
        }

        Spacer(Modifier.height(12.dp))
        
        // Main Glassmorphism Control Dash
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Prev Button
            IconButton(
                onClick = {
                    if (hapticsEnabled) {
                        // The skip buttons use the lighter TextHandleMove feedback, and the
                        // main button uses LongPress, so the two actions feel different.
                        haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                    }
                    onSkipStation(-1)
                },
                modifier = Modifier
                    .minimumInteractiveComponentSize()
                    .clip(CircleShape)
                    .background(MonolithElevated)
                    .testTag("radio_prev_button")
            ) {
                // The previous button sends the relative offset -1. The caller decides how the
                // offset maps onto its station list.
                Icon(
                    imageVector = Icons.Rounded.SkipPrevious,
                    contentDescription = "Previous station"
                )
            }
            
            Spacer(Modifier.width(20.dp))
            
            // Play / Pause main button
            IconButton(
                onClick = {
                    if (hapticsEnabled) {
                        haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                    }
                    if (isPlaying || isBuffering) {
                        // While buffering, a tap stops the connection attempt instead of
                        // sending a second play request.
                        onStop()
                    } else {
                        // When the stream is neither playing nor buffering, the station on
                        // screen is passed to onPlayStation.
                        onPlayStation(activeStation)
                    }
                },
                modifier = Modifier
                    .minimumInteractiveComponentSize()
                    .size(54.dp)
                    .clip(CircleShape)
                    .background(if (isPlaying) RuneAmber else NordicCyan)
                    .testTag("radio_main_play_button")
            ) {
                // The spinner takes the place of the icon whenever buffering, even if
                // isPlaying is also true. The button background checks only isPlaying, so
                // buffering without playing stays cyan.
                if (isBuffering) {
                    // Minimal dynamic Material 3 loading ring for Buffering state
                    CircularProgressIndicator(
                        modifier = Modifier.size(22.dp),
                        color = ObsidianVoid,
                        strokeWidth = 2.5.dp
                    )
                } else {
                    Icon(
                        imageVector = if (isPlaying) Icons.Rounded.Pause else Icons.Rounded.PlayArrow,
                        contentDescription = if (isPlaying) "Stop playback" else "Play station",
                        modifier = Modifier.size(28.dp),
                        tint = ObsidianVoid
                    )
                }
            }
            
            Spacer(Modifier.width(20.dp))
            
            // Next Button
            IconButton(
                onClick = {
                    if (hapticsEnabled) {
                        haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                    }
                    onSkipStation(1)
                },
                modifier = Modifier
                    .minimumInteractiveComponentSize()
                    .clip(CircleShape)
                    .background(MonolithElevated)
                    .testTag("radio_next_button")
            ) {
                // The next button mirrors the previous one and sends the offset +1.
                Icon(
                    imageVector = Icons.Rounded.SkipNext,
                    contentDescription = "Next station"
                )
            }
        }
        
        Spacer(Modifier.height(12.dp))
        
        // Audio visual bars oscilloscope
        Canvas(
            modifier = Modifier
                .fillMaxWidth()
                .height(30.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(ObsidianVoid.copy(alpha = 0.7f))
                .padding(horizontal = 8.dp, vertical = 5.dp)
        ) {
            // The 28 bars split the canvas width evenly after the horizontal padding.
            val barsCount = 28
            // For example, a 280px inner width gives each bar a 10px slot.
            val barWidth = size.width / barsCount
            
            for (i in 0 until barsCount) {
                // While playing, each bar follows a sine wave shifted by 0.55 radians per
                // index, so the peaks appear to travel along the row. rawVal stays in 0..1,
                // which puts the multiplier in 0.25..0.95. Bar 0 at phase 0 gives sin 0 = 0,
                // rawVal 0.5 and a multiplier of 0.6. When stopped, every bar is a flat 14%.
                val amplitudeMultiplier = if (isPlaying) {
                    // phase is read inside the draw lambda, so its frame-by-frame changes
                    // redraw the canvas without recomposing the card. It runs linearly from 0
                    // to 6.28, which is about one full sine period, every 1800ms and then
                    // restarts. That makes the loop nearly seamless.
                    val phaseValue = readPhase(phase)
                    val barPhaseOffset = i.toFloat() * 0.55f
                    val rawVal = (sin(phaseValue + barPhaseOffset) + 1f) * 0.5f
                    0.25f + (rawVal * 0.7f)
                } else {
                    0.14f
                }
                // The bar height is a fraction of the canvas height after vertical padding.
                val barHeight = size.height * amplitudeMultiplier
                
                // cx centres the line in its slot. Bar 2 with a 10px slot is drawn at 25px.
                val cx = i * barWidth + (barWidth * 0.5f)
                // Starting at half the leftover height keeps every bar centred vertically, so
                // the bars grow outward in both directions.
                val y0 = (size.height - barHeight) * 0.5f
                // Every third bar, starting with bar 0, is amber and the rest are cyan.
                val color = if (i % 3 == 0) RuneAmber else NordicCyan
                
                // The stroke is 45% of the slot but never under 3px. Round caps add half the
                // stroke width past each end.
                drawLine(
                    color = color,
                    start = androidx.compose.ui.geometry.Offset(cx, y0),
                    end = androidx.compose.ui.geometry.Offset(cx, y0 + barHeight),
                    strokeWidth = (barWidth * 0.45f).coerceAtLeast(3f),
                    cap = androidx.compose.ui.graphics.StrokeCap.Round
                )
            }
        }

        Spacer(Modifier.height(6.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                imageVector = Icons.AutoMirrored.Rounded.VolumeUp,
                contentDescription = "Stream volume",
                modifier = Modifier.size(20.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant
            )
            Spacer(Modifier.width(8.dp))
            // The slider is controlled by radioState.volume with Slider's default 0..1 range.
            // Drags go straight to onVolumeChange, so the thumb moves only when the caller
            // feeds back an updated radioState.
            Slider(
                value = radioState.volume,
                onValueChange = onVolumeChange,
                modifier = Modifier.weight(1f),
                colors = SliderDefaults.colors(
                    thumbColor = RuneAmber,
                    activeTrackColor = RuneAmber,
                    inactiveTrackColor = MonolithBorder
                )
            )
        }

        Spacer(Modifier.height(8.dp))
        // The route pill takes the spare width, and the sleep chip keeps its natural size at
        // the end.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The border is drawn before the clip, and clickable comes after it, so the ripple
            // stays inside the rounded shape. The Bluetooth flag switches the border, fill
            // alpha, icon and tints together.
            Surface(
                modifier = Modifier
                    .weight(1f)
                    .border(
                        1.dp,
                        if (radioState.isBluetoothOutput) NordicCyan.copy(alpha = 0.5f) else MonolithBorder,
                        RoundedCornerShape(10.dp)
                    )
                    .clip(RoundedCornerShape(10.dp))
                    .clickable(onClick = onRefreshAudioRoute)
                    .testTag("radio_audio_route_pill"),
                shape = RoundedCornerShape(10.dp),
                color = (if (radioState.isBluetoothOutput) NordicCyan else ObsidianVoid).copy(alpha = if (radioState.isBluetoothOutput) 0.14f else 0.7f)
            ) {
                Row(
                    modifier = Modifier.padding(horizontal = 10.dp, vertical = 7.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    Icon(
                        imageVector = if (radioState.isBluetoothOutput) Icons.Rounded.BluetoothAudio else Icons.Rounded.Speaker,
                        contentDescription = "Refresh audio output route",
                        modifier = Modifier.size(16.dp),
                        tint = if (radioState.isBluetoothOutput) NordicCyan else RuneAmber
                    )
                    // The route name is shown exactly as radioState provides it, on one line.
                    Text(
                        text = radioState.audioOutputRoute,
                        color = if (radioState.isBluetoothOutput) NordicCyan else MaterialTheme.colorScheme.onSurface,
                        style = MaterialTheme.typography.labelSmall,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }

            // Sleep timer cycles off -> 15 -> 30 -> 60 -> off
            val nextSleepMinutes = when (radioState.sleepTimerMinutesLeft) {
                // The next value comes from the minutes remaining, not from the last chosen
                // setting. With 12 minutes left a tap sets 30. With 45 or 60 left it turns the
                // timer off. A 30-minute timer that has run down to 14 moves to 30, not 60.
                // Negative values fall to else and also send 0.
                0 -> 15
                in 1..15 -> 30
                in 16..30 -> 60
                else -> 0
            }
            Surface(
                modifier = Modifier
                    .border(1.dp, if (radioState.sleepTimerMinutesLeft > 0) RuneAmber else MonolithBorder, RoundedCornerShape(10.dp))
                    .clip(RoundedCornerShape(10.dp))
                    .clickable {
                        // An absolute minute count is sent, and 0 means switch the timer off.
                        onSetSleepTimer(nextSleepMinutes)
                    }
                    .testTag("radio_sleep_timer_chip"),
                shape = RoundedCornerShape(10.dp),
                color = if (radioState.sleepTimerMinutesLeft > 0) RuneAmber.copy(alpha = 0.16f) else MonolithElevated
            ) {
                Row(
                    modifier = Modifier.padding(horizontal = 10.dp, vertical = 7.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    Icon(
                        imageVector = Icons.Rounded.Bedtime,
                        contentDescription = "Cycle sleep timer",
                        modifier = Modifier.size(15.dp),
                        tint = if (radioState.sleepTimerMinutesLeft > 0) RuneAmber else MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    // The label shows the live countdown, such as "12m", and switches to
                    // "Sleep Off" once the minutes reach zero.
                    Text(
                        text = if (radioState.sleepTimerMinutesLeft > 0) "${radioState.sleepTimerMinutesLeft}m" else "Sleep Off",
                        color = if (radioState.sleepTimerMinutesLeft > 0) RuneAmber else MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall
                    )
                }
            }
        }

        Spacer(Modifier.height(8.dp))
        // The DSP heading is a fixed label, and its icon is decorative, with no content
        // description.
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Icon(Icons.Rounded.Equalizer, contentDescription = null, modifier = Modifier.size(15.dp), tint = EmeraldSignal)
            Text(
                text = "HARDWARE DSP & BASSBOOST · VOLATILE RAM BUFFER (ZERO DISK)",
                color = EmeraldSignal,
                style = MaterialTheme.typography.labelSmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        Spacer(Modifier.height(6.dp))
        // RadioDspPreset.entries lists every enum constant in declaration order. The row
        // scrolls sideways when the chips overflow.
        LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            items(RadioDspPreset.entries) { preset ->
                val selected = radioState.dspPreset == preset
                // A chip is highlighted when it equals radioState.dspPreset. Tapping the chip
                // that is already selected still calls onSelectDspPreset.
                Surface(
                    modifier = Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .border(1.dp, if (selected) EmeraldSignal else MonolithBorder, RoundedCornerShape(8.dp))
                        .clickable { onSelectDspPreset(preset) },
                    shape = RoundedCornerShape(8.dp),
                    color = if (selected) EmeraldSignal.copy(alpha = 0.18f) else ObsidianVoid.copy(alpha = 0.55f)
                ) {
                    Text(
                        text = preset.label,
                        color = if (selected) EmeraldSignal else MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall,
                        modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp)
                    )
                }
            }
        }
    }
}

/*
 * Draws the inside of a radio station card from a RadioStation and an optional
 * StreamHealthCheckResult, and holds no state of its own. A padded column holds a header row and
 * an optional status row below it. All clicks go straight to the caller's lambdas, and passing
 * null for the save or delete lambda removes that button.
 */
// Content of a station card: the station icon, title, detail line, the
// stream-health and action buttons, and a status row with health and votes.
@Composable
fun ColumnScope.StationCardContent(
    station: RadioStation,
    selected: Boolean,
    health: StreamHealthCheckResult?,
    onCheckHealth: () -> Unit,
    onSave: (() -> Unit)?,
    onDelete: (() -> Unit)?
) {
    Column(modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The selected state changes the backing tile, the icon and its tint together, so a
            // selected card shows an amber equalizer in place of the cyan radio.
            Box(modifier = Modifier.size(40.dp).clip(RoundedCornerShape(11.dp)).background(if (selected) RuneAmber.copy(alpha = 0.2f) else ObsidianVoid), contentAlignment = Alignment.Center) {
                Icon(if (selected) Icons.Rounded.GraphicEq else Icons.Rounded.Radio, contentDescription = null, tint = if (selected) RuneAmber else NordicCyan)
            }
            Spacer(Modifier.width(12.dp))
            // The weight of 1f lets the text column take the width the fixed icon and buttons
            // leave over, so long titles ellipsize rather than pushing the buttons off the card.
            Column(Modifier.weight(1f)) {
                Text(station.name, color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // Blank fields are dropped, the "Not recorded" language is dropped, and the
                // bitrate is added only when it is positive. For example, genre Jazz, country NO,
                // language Not recorded, codec MP3 and 128 kbps give "Jazz · NO · MP3 128k". With
                // a bitrate of 0 the codec shows alone as "MP3", and if every field is blank the
                // line is empty.
                Text(listOfNotNull(station.genre.takeIf { it.isNotBlank() }, station.countryCode.takeIf { it.isNotBlank() }, station.language.takeIf { it.isNotBlank() && it != "Not recorded" }, station.codec.takeIf { it.isNotBlank() && station.bitrateKbps > 0 }?.let { "$it ${station.bitrateKbps}k" } ?: station.codec.takeIf { it.isNotBlank() }).joinToString(" · "), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            // The icon turns green only after a check has returned isLive true. When no check has
            // run or the check failed, it stays cyan.
            IconButton(onClick = onCheckHealth, modifier = Modifier.minimumInteractiveComponentSize()) { Icon(Icons.Rounded.NetworkCheck, contentDescription = "Check stream health", tint = if (health?.isLive == true) EmeraldSignal else NordicCyan) }
            // A null callback omits the button entirely, which is how callers choose between save
            // and delete actions.
            if (onSave != null) IconButton(onClick = onSave, modifier = Modifier.minimumInteractiveComponentSize()) { Icon(Icons.Rounded.BookmarkAdd, contentDescription = "Save stream station", tint = NordicCyan) }
            if (onDelete != null) IconButton(onClick = onDelete, modifier = Modifier.minimumInteractiveComponentSize()) { Icon(Icons.Rounded.Delete, contentDescription = "Delete stream station", tint = MaterialTheme.colorScheme.onSurfaceVariant) }
        }
        // The row shows only when there is a health result or a positive vote count. With no
        // health result and zero votes, the directory verification label below is not shown
        // either.
        if (health != null || station.votes > 0) Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            // A fresh health result takes priority over the directory's isVerifiedLive flag. On
            // failure, the error text is shown when present, otherwise the HTTP code, so a null
            // error with code 404 reads "CHECK FAILED · HTTP 404".
            if (health != null) Text(if (health.isLive) "LIVE VERIFIED · HTTP ${health.httpCode} · ${health.latencyMs}ms" else "CHECK FAILED · ${health.error ?: "HTTP ${health.httpCode}"}", color = if (health.isLive) EmeraldSignal else CrimsonAlert, style = MaterialTheme.typography.labelSmall) else Text(if (station.isVerifiedLive) "Directory Verified Live" else "Unverified", color = if (station.isVerifiedLive) EmeraldSignal else RuneAmber, style = MaterialTheme.typography.labelSmall)
            // With SpaceBetween this count sits at the right edge, and it is hidden at zero votes.
            if (station.votes > 0) Text("${station.votes} votes", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
        }
    }
}

/**
 * One station row: a glass card whose tap plays the station, around StationCardContent. Its
 * health result is looked up by stream URL; saved rows can delete the user's own stations (not the
 * built-in ones), and directory rows can save the station.
 */
@Composable
private fun radioValhallaStationItem(
    station: RadioStation,
    radioState: RadioPlayerState,
    isPlaying: Boolean,
    isBuffering: Boolean,
    directoryState: RadioDirectoryUiState,
    hapticsEnabled: Boolean,
    haptics: HapticFeedback,
    onPlayStation: (RadioStation) -> Unit,
    onCheckStreamHealth: (String) -> Unit,
    onDeleteStation: ((String) -> Unit)? = null,
    onAddStation: ((String, String, String, () -> Unit) -> Unit)? = null
) {
    val selected = radioState.currentStation?.id == station.id && (isPlaying || isBuffering)
    CitadelGlassCard(
        Modifier
            .fillMaxWidth()
            .clickable {
                if (hapticsEnabled) haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                onPlayStation(station)
            }
            .testTag("radio_station_${station.id}"),
        RoundedCornerShape(18.dp),
        if (selected) RuneAmber.copy(alpha = 0.65f) else GlassSoftBorder
    ) {
        StationCardContent(
            station = station,
            selected = selected,
            health = directoryState.streamHealthByUrl[station.streamUrl],
            onCheckHealth = { onCheckStreamHealth(station.streamUrl) },
            onSave = onAddStation?.let { add -> { add(station.name, station.genre, station.streamUrl) {} } },
            onDelete = onDeleteStation?.takeUnless { station.isBuiltIn() }?.let { delete -> { delete(station.id) } }
        )
    }
}

/*
 * Holds two fixed, ordered lists of filter choices, one for countries and one for tags, each
 * starting with an entry labeled All.
 */
// Directory filter options: query value paired with its display label.
private val DIRECTORY_COUNTRIES = listOf(
    "" to "All", "US" to "US", "GB" to "UK", "FR" to "FR",
    "DE" to "DE", "FI" to "FI", "JP" to "JP", "AR" to "AR"
)
/**
 * Tag query values are lowercase words, while their display labels are capitalized.
 */
private val DIRECTORY_TAGS = listOf(
    "" to "All", "synthwave" to "Synthwave", "electronic" to "Electronic",
    "ambient" to "Ambient", "house" to "House", "jazz" to "Jazz",
    "talk" to "Talk", "news" to "News"
)

/*
 * Builds the search header for a radio station directory in Compose. It holds a query text field,
 * scrolling chip rows for countries and tags, a row of sort-order chips and a switch. Every chip
 * calls the shared onSearchDirectory callback with all five filter values. It takes the current
 * values from RadioDirectoryUiState and replaces only the one the chip controls, so filters
 * combine instead of resetting each other. The query text lives in a MutableState owned by the
 * caller and is read when a chip is clicked. Selection is never stored here: highlights come from
 * the state passed in, so they change only when the caller supplies a new state.
 */
/**
 * Country chip. country.first is the code that is compared with the state's countryCode and sent to
 * the search, and country.second is the visible label. Tapping the selected chip sends an empty
 * country code (the All entry's), which clears that filter. Tapping another chip replaces the
 * filter: with A selected, tapping A searches with "" and tapping B searches with B.
 */
@Composable
private fun countryItem(country: Pair<String, String>, directoryState: RadioDirectoryUiState, onSearchDirectory: (query: String, countryCode: String, tag: String, sortOrder: RadioSortOrder, verifiedOnly: Boolean) -> Unit, searchQuery: MutableState<String>) {
    // Selection comes only from directoryState, so the highlight follows whatever state the caller
    // last supplied.
    val isSelected = directoryState.countryCode == country.first
    // Selected chips get the accent colour at 12% alpha; unselected chips use the plain surface
    // colour.
    val bg = if (isSelected) NordicCyan.copy(alpha = 0.12f) else MonolithSurface
    // clip comes before background so the tint follows the rounded shape. padding comes after
    // clickable, so the touch area includes the padding around the label.
    Text(
        text = country.second,
        fontSize = 11.sp,
        color = if (isSelected) NordicCyan else Color.Gray,
        modifier = Modifier
            .clip(RoundedCornerShape(16.dp))
            .background(bg)
            .clickable {
                // Tag, sort order and verifiedOnly pass through unchanged from the current state,
                // and the query text is read at click time.
                onSearchDirectory(
                    searchQueryText(searchQuery),
                    if (isSelected) "" else country.first,
                    directoryState.tag,
                    directoryState.sortOrder,
                    directoryState.verifiedOnly
                )
            }
            .padding(horizontal = 10.dp, vertical = 6.dp)
    )
}
/**
 * Tag chip with the same toggle rule as the country chip, applied to the tag slot: tapping the
 * selected tag clears it, and tapping another tag replaces it.
 */
@Composable
private fun tagItem(tag: Pair<String, String>, directoryState: RadioDirectoryUiState, onSearchDirectory: (query: String, countryCode: String, tag: String, sortOrder: RadioSortOrder, verifiedOnly: Boolean) -> Unit, searchQuery: MutableState<String>) {
    // tag.first is the value compared and sent to the search; tag.second is only the label.
    val isSelected = directoryState.tag == tag.first
    val bg = if (isSelected) NordicCyan.copy(alpha = 0.12f) else MonolithSurface
    Text(
        text = tag.second,
        fontSize = 11.sp,
        color = if (isSelected) NordicCyan else Color.Gray,
        modifier = Modifier
            .clip(RoundedCornerShape(16.dp))
            .background(bg)
            .clickable {
                // Only the tag argument differs from the current state; the country code is
                // forwarded unchanged, so both filters can be active together.
                onSearchDirectory(
                    searchQueryText(searchQuery),
                    directoryState.countryCode,
                    if (isSelected) "" else tag.first,
                    directoryState.sortOrder,
                    directoryState.verifiedOnly
                )
            }
            .padding(horizontal = 10.dp, vertical = 6.dp)
    )
}
/**
 * Sort-order chip labelled with the enum constant's name. Unlike the other chips it does not
 * toggle: tapping the selected order searches again with that same order, so one order is always
 * sent.
 */
@Composable
private fun sortOrderItem(order: RadioSortOrder, directoryState: RadioDirectoryUiState, onSearchDirectory: (query: String, countryCode: String, tag: String, sortOrder: RadioSortOrder, verifiedOnly: Boolean) -> Unit, searchQuery: MutableState<String>) {
    val isSelected = directoryState.sortOrder == order
    val bg = if (isSelected) NordicCyan.copy(alpha = 0.12f) else MonolithSurface
    Text(
        text = order.name,
        fontSize = 11.sp,
        color = if (isSelected) NordicCyan else Color.Gray,
        modifier = Modifier
            .clip(RoundedCornerShape(16.dp))
            .background(bg)
            .clickable {
                // Only the sort order changes; the query, tag, country and verifiedOnly come from
                // the current state.
                onSearchDirectory(
                    searchQueryText(searchQuery),
                    directoryState.countryCode,
                    directoryState.tag,
                    order,
                    directoryState.verifiedOnly
                )
            }
            .padding(horizontal = 10.dp, vertical = 6.dp)
    )
}
// Directory search header: query field, country and tag filters, sort order and the verified-only switch.
@Composable
private fun LazyItemScope.radioValhallaDirectorySearch(onSearchDirectory: (query: String, countryCode: String, tag: String, sortOrder: RadioSortOrder, verifiedOnly: Boolean) -> Unit, searchQuery: MutableState<String>, directoryState: RadioDirectoryUiState) {
    // Stacks the field, both chip rows and the sort/switch row with 8dp gaps, aligned to the start
    // edge.
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // The field reads and writes its text through searchQuery, which the chip click
        // handlers read too, so a chip tap searches with whatever is typed.
        OutlinedTextField(
            value = searchQueryText(searchQuery),
            onValueChange = { setSearchQueryText(searchQuery, it) },
            placeholder = { Text("Search stations, genres, countries...") },
            modifier = Modifier
                .fillMaxWidth()
                .testTag("radio_dir_search_input"),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = {
                onSearchKeyboardAction(onSearchDirectory, directoryState, searchQuery, this)
            }),
            singleLine = true,
            trailingIcon = {
                IconButton(
                    onClick = { onSearchIconClick(onSearchDirectory, directoryState, searchQuery) },
                    modifier = Modifier
                        .minimumInteractiveComponentSize()
                        .testTag("radio_dir_search_btn")
                ) {
                    Icon(Icons.Default.Search, contentDescription = "Search")
                }
            },
            shape = RoundedCornerShape(14.dp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedContainerColor = MonolithSurface,
                unfocusedContainerColor = MonolithSurface,
                focusedBorderColor = NordicCyan,
                unfocusedBorderColor = MonolithBorder
            )
        )
        // Country chips, one per DIRECTORY_COUNTRIES entry, in a lazily composed, horizontally
        // scrolling row.
        LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            items(DIRECTORY_COUNTRIES) { country ->
                countryItem(
                    country,
                    directoryState,
                    onSearchDirectory,
                    searchQuery
                )
            }
        }
        // Tag chips from DIRECTORY_TAGS, laid out the same way as the country row.
        LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            items(DIRECTORY_TAGS) { tag ->
                tagItem(
                    tag,
                    directoryState,
                    onSearchDirectory,
                    searchQuery
                )
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the sort chips whatever width the switch group leaves, and they
            // scroll when they overflow.
            LazyRow(modifier = Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // One chip per RadioSortOrder constant, in declaration order.
                items(RadioSortOrder.entries) { order ->
                    sortOrderItem(
                        order,
                        directoryState,
                        onSearchDirectory,
                        searchQuery
                    )
                }
            }
            Spacer(Modifier.width(6.dp))
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                // The label reads "Live Only", but the switch is bound to verifiedOnly.
                Text("Live Only", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
                Spacer(Modifier.width(4.dp))
                // The switch has no local state; it shows directoryState.verifiedOnly, so it flips
                // only after the caller supplies an updated state.
                val checked = directoryState.verifiedOnly
                // The new checked value goes to onVerifiedOnlyChange together with the callback,
                // current state and query, keeping this path in line with the chip searches.
                Switch(
                    checked = checked,
                    onCheckedChange = { onVerifiedOnlyChange(onSearchDirectory, directoryState, searchQuery, it) }
                )
            }
        }
    }
}

/** Searches with the typed query and the state's other filters, as the search icon does. */
private fun onSearchIconClick(onSearchDirectory: (query: String, countryCode: String, tag: String, sortOrder: RadioSortOrder, verifiedOnly: Boolean) -> Unit, directoryState: RadioDirectoryUiState, searchQuery: MutableState<String>) {
    onSearchDirectory(searchQueryText(searchQuery), directoryState.countryCode, directoryState.tag, directoryState.sortOrder, directoryState.verifiedOnly)
}

/** The keyboard's search action searches as the icon does. */
private fun onSearchKeyboardAction(onSearchDirectory: (query: String, countryCode: String, tag: String, sortOrder: RadioSortOrder, verifiedOnly: Boolean) -> Unit, directoryState: RadioDirectoryUiState, searchQuery: MutableState<String>, keyboardActionScope: KeyboardActionScope) {
    onSearchIconClick(onSearchDirectory, directoryState, searchQuery)
}

/** Searches again with the switch's verified-only value. */
private fun onVerifiedOnlyChange(onSearchDirectory: (query: String, countryCode: String, tag: String, sortOrder: RadioSortOrder, verifiedOnly: Boolean) -> Unit, directoryState: RadioDirectoryUiState, searchQuery: MutableState<String>, checked: Boolean) {
    onSearchDirectory(searchQueryText(searchQuery), directoryState.countryCode, directoryState.tag, directoryState.sortOrder, checked)
}

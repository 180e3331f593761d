/*
 * Builds the radio screen as one scrolling list, from the player state, the saved stations and the
 * directory search state passed in by the caller. Built-in stations are joined with any loaded
 * custom stations, and playback flags are derived from the player status. These values, the
 * screen's local state holders and every callback are handed to stationListContent, which emits
 * the list items. Switching to the directory tab can start a first search. The add-station dialog
 * is drawn outside the list whenever its flag is set.
 */
package com.example.ui.screens

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.dp

import com.example.audio.RadioDspPreset
import com.example.audio.RadioPlaybackStatus
import com.example.audio.RadioPlayerState
import com.example.data.CitadelDefaults
import com.example.data.RadioStation
import com.example.network.RadioSortOrder
import com.example.ui.DataUiState
import com.example.ui.RadioDirectoryUiState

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
            .fillMaxSize(),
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

package com.example.ui

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map

/** Maps a list flow to [DataUiState.Success]; upstream errors become [DataUiState.Error]. */
internal fun <T> Flow<List<T>>.toUiStateFlow(label: String): Flow<DataUiState<List<T>>> =
    map<List<T>, DataUiState<List<T>>> { DataUiState.Success(it) }
        .catch { error -> emitObservationError(error, label) }

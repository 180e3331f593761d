/*
 * Holds the immutable state of a radio station directory screen: the loaded stations, the search
 * filters and sort order, a loading flag, optional error text, and stream check results keyed by
 * URL.
 */
package com.example.ui

import com.example.data.RadioStation
import com.example.network.RadioSortOrder
import com.example.network.StreamHealthCheckResult

data class RadioDirectoryUiState(
    val stations: List<RadioStation> = emptyList(),
    val isLoading: Boolean = false,
    val query: String = "",
    val countryCode: String = "",
    val language: String = "",
    val tag: String = "",
    val sortOrder: RadioSortOrder = RadioSortOrder.POPULARITY,
    val verifiedOnly: Boolean = true,
    val errorMessage: String? = null,
    val streamHealthByUrl: Map<String, StreamHealthCheckResult> = emptyMap(),
)

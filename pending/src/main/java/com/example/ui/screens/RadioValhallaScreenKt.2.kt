/*
 * Builds the search header for a radio station directory in Compose. It holds a query text field,
 * scrolling chip rows for countries and tags, a row of sort-order chips and a switch. Every chip
 * calls the shared onSearchDirectory callback with all five filter values. It takes the current
 * values from RadioDirectoryUiState and replaces only the one the chip controls, so filters
 * combine instead of resetting each other. The query text lives in a MutableState owned by the
 * caller and is read when a chip is clicked. Selection is never stored here: highlights come from
 * the state passed in, so they change only when the caller supplies a new state.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.network.RadioSortOrder
import com.example.ui.RadioDirectoryUiState
import com.example.ui.theme.MonolithBorder
import com.example.ui.theme.MonolithSurface
import com.example.ui.theme.NordicCyan

/**
 * Country chip. country.first is the code that is compared with selectedCountryCode and sent to
 * the search, and country.second is the visible label. Tapping the selected chip sends null as the
 * country code, which clears that filter. Tapping another chip replaces the filter: with A
 * selected, tapping A searches with null and tapping B searches with B.
 */
@Composable
private fun countryItem(country: Pair<String, String>, directoryState: RadioDirectoryUiState, onSearchDirectory: (name: String?, tag: String?, countryCode: String?, sortOrder: RadioSortOrder, verifiedOnly: Boolean) -> Unit, searchQuery: MutableState<String>) {
    // Selection comes only from directoryState, so the highlight follows whatever state the caller
    // last supplied.
    val isSelected = directoryState.selectedCountryCode == country.first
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
                    directoryState.selectedTag,
                    if (isSelected) null else country.first,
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
private fun tagItem(tag: Pair<String, String>, directoryState: RadioDirectoryUiState, onSearchDirectory: (name: String?, tag: String?, countryCode: String?, sortOrder: RadioSortOrder, verifiedOnly: Boolean) -> Unit, searchQuery: MutableState<String>) {
    // tag.first is the value compared and sent to the search; tag.second is only the label.
    val isSelected = directoryState.selectedTag == tag.first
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
                    if (isSelected) null else tag.first,
                    directoryState.selectedCountryCode,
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
private fun sortOrderItem(order: RadioSortOrder, directoryState: RadioDirectoryUiState, onSearchDirectory: (name: String?, tag: String?, countryCode: String?, sortOrder: RadioSortOrder, verifiedOnly: Boolean) -> Unit, searchQuery: MutableState<String>) {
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
                    directoryState.selectedTag,
                    directoryState.selectedCountryCode,
                    order,
                    directoryState.verifiedOnly
                )
            }
            .padding(horizontal = 10.dp, vertical = 6.dp)
    )
}
// Directory search header: query field, country and tag filters, sort order and the verified-only switch.
@Composable
private fun LazyItemScope.RadioDirectorySearchItem(onSearchDirectory: (name: String?, tag: String?, countryCode: String?, sortOrder: RadioSortOrder, verifiedOnly: Boolean) -> Unit, searchQuery: MutableState<String>, directoryState: RadioDirectoryUiState) {
    // Stacks the field, both chip rows and the sort/switch row with 8dp gaps, aligned to the start
    // edge.
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // The field reads and writes its text through searchQuery, which the chip click handlers
        // read too, so a chip tap searches with whatever is typed.
        OutlinedTextField(
            value = searchQueryText(searchQuery),
            onValueChange = { setSearchQueryText(searchQuery, it) },
            placeholder = { Text("Search stations, genres, countries...") },
            modifier = Modifier
                .fillMaxWidth()
                .testTag("radio_dir_search_input"),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = {
                onSearchKeyboardAction(onSearchDirectory, directoryState, searchQuery, it)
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

/*
 * The LOKI panel, in two tabs as the signal card's sub-tab index has them: 0 the signal lab (the
 * open public markets as signal cards, with paper picks, Sleuth and ask Odin, then the paper picks
 * made) and 1 the search (the query, the type chips, the results, and the HTTPS inspector for a
 * URL). A new query from the view model (Sleuth, Odin) fills the field and opens the search tab.
 * It only shows state and reports taps; the view model does the work.
 */
package com.example.ui.screens

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.example.R
import com.example.network.KalshiMarketSignal
import com.example.network.KalshiPaperPick
import com.example.network.LokiSearchResult
import com.example.network.LokiSearchType
import com.example.network.WebInspectResult
import com.example.ui.components.CitadelGlassCard
import com.example.ui.components.CitadelWindowPanel
import com.example.ui.theme.CrimsonAlert
import com.example.ui.theme.EmeraldSignal
import com.example.ui.theme.EnchantedViolet
import com.example.ui.theme.NordicCyan
import com.example.ui.theme.RuneAmber
import com.example.ui.theme.SteelMuted

@Composable
fun LokiScreen(
    query: String,
    searchType: LokiSearchType,
    results: List<LokiSearchResult>?,
    isSearching: Boolean,
    inspectResult: WebInspectResult?,
    isInspecting: Boolean,
    signals: List<KalshiMarketSignal>,
    isLoadingSignals: Boolean,
    paperPicks: List<KalshiPaperPick>,
    onRunSearch: (String, LokiSearchType) -> Unit,
    onInspect: (String) -> Unit,
    onRefreshSignals: () -> Unit,
    onPlacePaperPick: (KalshiMarketSignal, String) -> Unit,
    onAskOdinSignal: (KalshiMarketSignal) -> Unit,
) {
    val subTab = rememberSaveable { mutableIntStateOf(1) }
    val searchInput = rememberSaveable { mutableStateOf(query) }
    var selectedType by remember(searchType) { mutableStateOf(searchType) }
    var inspectUrl by rememberSaveable { mutableStateOf("https://") }
    LaunchedEffect(query) {
        searchInput.value = query
        if (query.isNotEmpty()) subTab.intValue = 1
    }
    // The markets are read when the signal lab is first opened.
    LaunchedEffect(subTab.intValue) {
        if (subTab.intValue == 0 && signals.isEmpty() && !isLoadingSignals) onRefreshSignals()
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize().testTag("loki_list"),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            Column(Modifier.padding(horizontal = 16.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(stringResource(R.string.loki_title), style = MaterialTheme.typography.headlineSmall, color = NordicCyan)
                PrimaryTabRow(selectedTabIndex = subTab.intValue) {
                    Tab(
                        selected = subTab.intValue == 0,
                        onClick = { subTab.intValue = 0 },
                        text = { Text(stringResource(R.string.loki_tab_signals)) },
                        modifier = Modifier.testTag("loki_tab_signals"),
                    )
                    Tab(
                        selected = subTab.intValue == 1,
                        onClick = { subTab.intValue = 1 },
                        text = { Text(stringResource(R.string.loki_tab_search)) },
                        modifier = Modifier.testTag("loki_tab_search"),
                    )
                }
            }
        }
        if (subTab.intValue == 1) {
            item {
                Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(
                        searchInput.value, { searchInput.value = it },
                        label = { Text("Search the open web") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth().testTag("loki_query"),
                    )
                    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        LokiSearchType.entries.forEach { type ->
                            FilterChip(
                                selected = type == selectedType,
                                onClick = { selectedType = type },
                                label = { Text(type.label) },
                                modifier = Modifier.testTag("loki_type_${type.name}"),
                            )
                        }
                    }
                    Button(
                        onClick = { onRunSearch(searchInput.value, selectedType) },
                        enabled = !isSearching,
                        modifier = Modifier.testTag("loki_search"),
                    ) { Text(stringResource(R.string.loki_search)) }
                    Text(
                        when {
                            isSearching -> "Searching…"
                            results == null -> "Search the web, the encyclopedia, media, radio and the ValOS index at once."
                            else -> "${results.size} results · ${searchType.label}"
                        },
                        color = SteelMuted,
                        modifier = Modifier.testTag("loki_result_count"),
                    )
                }
            }
            items(results.orEmpty(), key = { it.id + it.url }) { result -> ResultCard(result) }
            item { InspectorPanel(inspectUrl, { inspectUrl = it }, inspectResult, isInspecting, onInspect) }
        } else {
            item {
                Row(Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(onClick = onRefreshSignals, enabled = !isLoadingSignals, modifier = Modifier.testTag("loki_refresh_signals")) {
                        Text(if (isLoadingSignals) "Reading markets…" else stringResource(R.string.loki_refresh_signals))
                    }
                }
            }
            items(signals, key = { it.ticker }) { signal ->
                CitadelGlassCard(modifier = Modifier.fillMaxWidth().testTag("loki_signal_${signal.ticker}")) {
                    LokiToolsSignalCard(signal, onPlacePaperPick, searchInput, onRunSearch, onAskOdinSignal, subTab)
                }
            }
            item { PaperPicksPanel(paperPicks) }
        }
    }
}

/** One search result: badge and source, title, snippet and URL. */
@Composable
private fun ResultCard(result: LokiSearchResult) {
    CitadelGlassCard(modifier = Modifier.fillMaxWidth().testTag("loki_result_${result.id}")) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text("${result.badge} · ${result.source}", color = NordicCyan, style = MaterialTheme.typography.labelSmall)
            Text(result.title, style = MaterialTheme.typography.titleSmall)
            if (result.snippet.isNotBlank()) Text(result.snippet, color = SteelMuted, maxLines = 3, style = MaterialTheme.typography.bodySmall)
            Text(result.url, color = EnchantedViolet, style = MaterialTheme.typography.labelSmall)
        }
    }
}

/** The HTTPS inspector: the URL, its button and the last result. */
@Composable
private fun InspectorPanel(
    url: String,
    onUrlChange: (String) -> Unit,
    result: WebInspectResult?,
    isInspecting: Boolean,
    onInspect: (String) -> Unit,
) {
    CitadelWindowPanel(title = "HTTPS inspector", accent = RuneAmber) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            OutlinedTextField(
                url, onUrlChange,
                label = { Text("https URL") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth().testTag("loki_inspect_url"),
            )
            OutlinedButton(onClick = { onInspect(url) }, enabled = !isInspecting, modifier = Modifier.testTag("loki_inspect")) {
                Text(if (isInspecting) "Inspecting…" else stringResource(R.string.loki_inspect))
            }
            if (result == null) return@Column
            Text(
                listOfNotNull(
                    result.httpCode?.let { "HTTP $it" } ?: "no HTTP answer",
                    result.tlsProtocol,
                    "${result.latencyMs} ms",
                    result.resolvedIp?.let { "IP $it" },
                ).joinToString(" · "),
                color = if (result.isReachable) EmeraldSignal else CrimsonAlert,
                modifier = Modifier.testTag("loki_inspect_status"),
            )
            Text(result.pageTitle, style = MaterialTheme.typography.titleSmall, modifier = Modifier.testTag("loki_inspect_title"))
            result.error?.let { Text(it, color = CrimsonAlert, modifier = Modifier.testTag("loki_inspect_error")) }
            if (result.metaDescription.isNotEmpty()) Text(result.metaDescription, color = SteelMuted)
            result.headersSummary.forEach { Text(it, color = SteelMuted, style = MaterialTheme.typography.labelSmall) }
            if (result.extractedLinks.isNotEmpty()) Text("${result.extractedLinks.size} links", style = MaterialTheme.typography.labelLarge)
            result.extractedLinks.forEach { Text(it, color = EnchantedViolet, style = MaterialTheme.typography.labelSmall) }
        }
    }
}

/** The paper picks made, newest first. */
@Composable
private fun PaperPicksPanel(picks: List<KalshiPaperPick>) {
    CitadelWindowPanel(title = "Paper picks", accent = EmeraldSignal) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            if (picks.isEmpty()) Text("No paper picks yet. Paper forecasts only, no money moves.", color = SteelMuted)
            picks.forEach { pick ->
                Text(
                    "${pick.side} · ${pick.ticker} · entry ${pick.entryPct}% · ${pick.timestampLabel}",
                    modifier = Modifier.testTag("loki_pick_${pick.ticker}"),
                )
                Text(pick.marketTitle, color = SteelMuted, style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}

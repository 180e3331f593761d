/*
 * The CITADEL panel, the app's home: the banner, tagline and subtitle with the way to the web
 * Citadel; the live weather over its animated sky, with refresh and the optional device location;
 * the program list (pause, QLoRA feed, open its route); the defense scan's findings and risk; the
 * agent connector suite's results; the social bridge (sync the channels, broadcast a bot message
 * to the chosen ones, the dispatch log); a web page's DOM capture; the recent telemetry events;
 * and the XONK credits (what is left of the day's cap, stop and resume, the statement rows, the
 * Play billing status and the packs to buy). It only shows state and reports taps; the view model
 * does the work.
 */
package com.example.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.example.R
import com.example.billing.PlayBillingUiState
import com.example.billing.XonkPlayCreditPack
import com.example.data.AppTelemetryEvent
import com.example.data.XonkSessionState
import com.example.network.ElizaConnectorTestResult
import com.example.network.LiveWeatherState
import com.example.network.PlaywrightRunResult
import com.example.network.SocialChannel
import com.example.security.DefenseSeverity
import com.example.security.OdinDefenseScanReport
import com.example.ui.CitadelProgramControlItem
import com.example.ui.SocialBridgeUiState
import com.example.ui.components.AtmosphericWeatherBackdrop
import com.example.ui.components.CitadelGlassCard
import com.example.ui.components.CitadelWindowPanel
import com.example.ui.theme.CrimsonAlert
import com.example.ui.theme.EmeraldSignal
import com.example.ui.theme.EnchantedViolet
import com.example.ui.theme.FrostWhite
import com.example.ui.theme.NordicCyan
import com.example.ui.theme.RuneAmber
import com.example.ui.theme.SteelMuted
import java.text.DateFormat

/**
 * Every value shown comes in as a parameter and every action leaves through a callback. A tap only
 * calls the matching callback, and the screen changes only when the caller recomposes it with new
 * values. The only local state is the form fields held inside SocialPanel and CapturePanel.
 * Programs and packs are each emitted as separate lazy items rather than one block, so the list
 * composes only the rows on screen.
 */
@Composable
fun CitadelScreen(
    weather: LiveWeatherState,
    programs: List<CitadelProgramControlItem>,
    defenseReport: OdinDefenseScanReport?,
    connectorResults: List<ElizaConnectorTestResult>,
    isTestingConnectors: Boolean,
    social: SocialBridgeUiState,
    capture: PlaywrightRunResult?,
    isCapturing: Boolean,
    telemetryEvents: List<AppTelemetryEvent>,
    xonk: XonkSessionState,
    billing: PlayBillingUiState,
    packs: List<XonkPlayCreditPack>,
    onOpenWebCitadel: () -> Unit,
    onRefreshWeather: () -> Unit,
    onRequestLocation: () -> Unit,
    onToggleProgramPaused: (String) -> Unit,
    onToggleProgramQloraFeed: (String, Boolean) -> Unit,
    onNavigateRouteName: (String) -> Unit,
    onRunDefenseScan: () -> Unit,
    onRunConnectorSuite: () -> Unit,
    onSyncSocials: () -> Unit,
    onBroadcast: (List<SocialChannel>, String) -> Unit,
    onCapture: (String) -> Unit,
    onSetXonkActive: (Boolean) -> Unit,
    onBuyPack: (XonkPlayCreditPack) -> Unit,
) {
    // The list order is fixed: header, weather, the "Programs" heading, one row per program, the
    // panels, and then one row per pack. Items are spaced 12dp apart, and the test tag lets UI
    // tests find the whole panel.
    LazyColumn(
        modifier = Modifier.fillMaxSize().testTag("panel_citadel"),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            // The header is one lazy item, so the banner, tagline, subtitle and web button scroll
            // away together.
            Column(Modifier.padding(horizontal = 16.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Image(
                    painter = painterResource(R.drawable.img_citadel_banner),
                    contentDescription = null,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxWidth().height(120.dp).clip(RoundedCornerShape(20.dp)),
                )
                Text(stringResource(R.string.citadel_tagline), style = MaterialTheme.typography.headlineSmall, color = NordicCyan)
                Text(stringResource(R.string.citadel_subtitle), color = SteelMuted)
                OutlinedButton(onClick = onOpenWebCitadel, modifier = Modifier.testTag("citadel_open_web")) {
                    Text(stringResource(R.string.open_web_citadel))
                }
            }
        }
        // The weather panel is one item. Its refresh and location actions go straight to the
        // caller.
        item { WeatherPanel(weather, onRefreshWeather, onRequestLocation) }
        item {
            Text("Programs", style = MaterialTheme.typography.titleMedium, color = NordicCyan, modifier = Modifier.padding(horizontal = 16.dp))
        }
        // Rows are keyed by program id, so Compose keeps each row's identity when the list is
        // reordered. LazyColumn throws on a repeated key, so ids in programs must be unique.
        items(programs, key = { it.id }) { prog ->
            ProgramRow(prog, onToggleProgramPaused, onToggleProgramQloraFeed, onNavigateRouteName)
        }
        item { DefensePanel(defenseReport, onRunDefenseScan) }
        item { ConnectorPanel(connectorResults, isTestingConnectors, onRunConnectorSuite) }
        item { SocialPanel(social, onSyncSocials, onBroadcast) }
        item { CapturePanel(capture, isCapturing, onCapture) }
        item { TelemetryPanel(telemetryEvents) }
        item { XonkPanel(xonk, billing, onSetXonkActive) }
        // Packs are keyed by skuId, so each skuId must appear once. They render after the XONK
        // panel as separate list items, not inside it.
        items(packs, key = { it.skuId }) { pack -> PackRow(pack, billing, onBuyPack) }
    }
}

/** The XONK session: what is left of the day's cap, stop or resume, the Play status and the newest statement rows. */
@Composable
private fun XonkPanel(xonk: XonkSessionState, billing: PlayBillingUiState, onSetActive: (Boolean) -> Unit) {
    CitadelWindowPanel(title = stringResource(R.string.xonk_title), accent = EmeraldSignal) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // The numbers are printed raw, with no formatting and no check that they add up. For
            // example, remainingMicros 250000, dailyCapMicros 1000000 and spentMicrosToday 750000
            // show "250000 / 1000000µ left · 750000µ spent today".
            Text(
                "${xonk.remainingMicros} / ${xonk.dailyCapMicros}µ left · ${xonk.spentMicrosToday}µ spent today",
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.testTag("xonk_remaining"),
            )
            Text(
                if (xonk.sessionActive) "ACTIVE" else "STOPPED",
                color = if (xonk.sessionActive) EmeraldSignal else CrimsonAlert,
                modifier = Modifier.testTag("xonk_state"),
            )
            // The button sends the opposite of the current flag, so it sends false while the
            // session is active. The label and the ACTIVE or STOPPED text change only after the
            // caller passes a xonk whose sessionActive has changed.
            Button(onClick = { onSetActive(!xonk.sessionActive) }, modifier = Modifier.testTag("xonk_toggle")) {
                Text(stringResource(if (xonk.sessionActive) R.string.xonk_stop else R.string.xonk_resume))
            }
            // The billing status line is always shown. The error line below it appears only while
            // errorMessage is non-null.
            Text(billing.statusMessage, color = SteelMuted, modifier = Modifier.testTag("xonk_billing_status"))
            billing.errorMessage?.let { Text(it, color = CrimsonAlert, style = MaterialTheme.typography.labelSmall) }
            // At most the first eight statement rows are shown. Whether those are the newest
            // depends on the order the caller supplies.
            xonk.statements.take(8).forEach { row ->
                Text("${row.status} · ${row.operation} · ${row.microsDelta}µ · ${row.timestampLabel}", style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}

/** One Play pack: its title, grant and price (Play's own when known), and its buy button. */
@Composable
private fun PackRow(pack: XonkPlayCreditPack, billing: PlayBillingUiState, onBuy: (XonkPlayCreditPack) -> Unit) {
    CitadelGlassCard(modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp)) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the text column all the width the buy button leaves.
            Column(Modifier.weight(1f)) {
                Text(pack.title, color = FrostWhite)
                Text(pack.subtitle, color = SteelMuted, style = MaterialTheme.typography.labelSmall)
                // The price is looked up in billing.priceMap by skuId and falls back to the pack's
                // suggestedUsdLabel when there is no entry. For example, with no entry for the
                // sku, the line ends with suggestedUsdLabel; once the map holds a price for that
                // sku, that price replaces it.
                Text(
                    "${pack.apiTierBadge} · ${pack.displayAmountLabel} · ${billing.priceMap[pack.skuId] ?: pack.suggestedUsdLabel}",
                    color = RuneAmber,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            // isPurchasing is a single flag on billing, so one purchase in progress disables the
            // buy button on every pack row at once.
            Button(onClick = { onBuy(pack) }, enabled = !billing.isPurchasing, modifier = Modifier.testTag("xonk_buy_${pack.skuId}")) {
                Text(stringResource(R.string.xonk_buy))
            }
        }
    }
}

/** The live weather over its sky: place, temperature, condition, details, source and the actions. */
@Composable
private fun WeatherPanel(weather: LiveWeatherState, onRefresh: () -> Unit, onRequestLocation: () -> Unit) {
    CitadelGlassCard(modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp)) {
        // The Box stacks the backdrop under the text column.
        Box {
            // matchParentSize makes the sky take the Box's size, which the Column sets. It is
            // drawn first, so it sits behind the text.
            AtmosphericWeatherBackdrop(weather = weather, modifier = Modifier.matchParentSize())
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // Blank parts are dropped before joining. City "Oslo" with a blank region gives
                // "Oslo", and both blank gives an empty line.
                Text(
                    listOf(weather.cityLabel, weather.regionLabel).filter { it.isNotBlank() }.joinToString(", "),
                    style = MaterialTheme.typography.titleMedium,
                    color = FrostWhite,
                    modifier = Modifier.testTag("weather_place"),
                )
                // Only temperatureF is null-checked. When it is null the line is just "--°F";
                // otherwise Celsius and the apparent temperature are printed as given.
                Text(
                    weather.temperatureF?.let { "$it°F · ${weather.temperatureC}°C · feels ${weather.apparentF}°F" } ?: "--°F",
                    style = MaterialTheme.typography.headlineMedium,
                    color = FrostWhite,
                    modifier = Modifier.testTag("weather_temperature"),
                )
                Text(weather.conditionLabel, color = RuneAmber, modifier = Modifier.testTag("weather_condition"))
                // Wind, humidity and cloud cover are printed as the state holds them, with no
                // rounding here.
                Text(
                    "Wind ${weather.windMph} mph · Humidity ${weather.humidityPct}% · Clouds ${weather.cloudCoverPct}%",
                    color = FrostWhite,
                )
                // While loading, the source line is replaced by a loading note. Otherwise an empty
                // updatedLabel shows as "--".
                Text(
                    if (weather.isLoading) "Loading weather…" else "${weather.sourceLabel} · updated ${weather.updatedLabel.ifEmpty { "--" }}",
                    color = SteelMuted,
                    style = MaterialTheme.typography.labelSmall,
                )
                // The error text appears only while errorMessage is non-null, so it disappears as
                // soon as the caller clears it.
                weather.errorMessage?.let { Text(it, color = CrimsonAlert) }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Refresh is disabled while isLoading, so this button cannot start a second
                    // request while one is in flight.
                    Button(onClick = onRefresh, enabled = !weather.isLoading, modifier = Modifier.testTag("weather_refresh")) {
                        Text(stringResource(R.string.citadel_refresh_weather))
                    }
                    // The location button is offered only while coarse location permission is
                    // missing, and it disappears once the state reports the permission.
                    if (!weather.hasCoarseLocationPermission) {
                        TextButton(onClick = onRequestLocation, modifier = Modifier.testTag("weather_location")) {
                            Text(stringResource(R.string.citadel_use_location))
                        }
                    }
                }
            }
        }
    }
}

/** One program: its title, target and health, its state, and the QLoRA feed, pause and open actions. */
@Composable
private fun ProgramRow(
    prog: CitadelProgramControlItem,
    onToggleProgramPaused: (String) -> Unit,
    onToggleProgramQloraFeed: (String, Boolean) -> Unit,
    onNavigateRouteName: (String) -> Unit,
) {
    CitadelGlassCard(modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp)) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) lets the text take the width left by the switch column and the button
            // column.
            Column(Modifier.weight(1f)) {
                Text(prog.title, color = FrostWhite)
                Text("${prog.domainOrTarget} · ${prog.healthLabel}", color = SteelMuted, style = MaterialTheme.typography.labelSmall)
                // The cost line is skipped when its label is blank. The gap note below is skipped
                // when it is null.
                if (prog.xonkCostLabel.isNotBlank()) {
                    Text(prog.xonkCostLabel, color = SteelMuted, style = MaterialTheme.typography.labelSmall)
                }
                prog.pendingGapNote?.let { Text(it, color = RuneAmber, style = MaterialTheme.typography.labelSmall) }
                // Both the label and its color follow isPaused, and the per-id test tag lets tests
                // check one program's state.
                Text(
                    if (prog.isPaused) "Paused" else "Running",
                    color = if (prog.isPaused) RuneAmber else EmeraldSignal,
                    modifier = Modifier.testTag("program_state_${prog.id}"),
                )
            }
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // The switch shows includedInQlora from the caller. The action object adds the
                // program id to the new checked value the switch reports.
                Switch(
                    checked = prog.includedInQlora,
                    onCheckedChange = QloraFeedToggleAction(onToggleProgramQloraFeed, prog),
                    modifier = Modifier.testTag("program_qlora_${prog.id}"),
                )
                Text("QLoRA", color = SteelMuted, style = MaterialTheme.typography.labelSmall)
            }
            Column {
                // Pause and Resume both call the same toggle with the program's id. The caller
                // decides the new state.
                TextButton(onClick = PauseToggleAction(onToggleProgramPaused, prog), modifier = Modifier.testTag("program_pause_${prog.id}")) {
                    Text(if (prog.isPaused) "Resume" else "Pause")
                }
                // Open forwards the program's routeName, not its id.
                TextButton(onClick = RouteNavigateAction(onNavigateRouteName, prog), modifier = Modifier.testTag("program_open_${prog.id}")) {
                    Text("Open")
                }
            }
        }
    }
}

/** The defense scan: its button, then the report's status, risk score, platform and findings. */
@Composable
private fun DefensePanel(report: OdinDefenseScanReport?, onRun: () -> Unit) {
    CitadelWindowPanel(title = "Odin defense", accent = CrimsonAlert) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Button(onClick = onRun, modifier = Modifier.testTag("citadel_defense_scan")) {
                Text(stringResource(R.string.citadel_defense_scan))
            }
            if (report != null) {
                // The status turns crimson at a threatScore of 35 or more and is green below. For
                // example, 34 is green and 35 is crimson.
                Text(report.overallStatus, color = if (report.threatScore >= 35) CrimsonAlert else EmeraldSignal, modifier = Modifier.testTag("defense_status"))
                Text("Risk ${report.threatScore}/100", style = MaterialTheme.typography.titleMedium, modifier = Modifier.testTag("defense_risk"))
                // A false malwareClean is worded "not verified" rather than as a positive finding.
                Text(
                    "${report.androidRelease} · patch ${report.securityPatchLevel} · malware ${if (report.malwareClean) "clean" else "not verified"}",
                    color = SteelMuted,
                    style = MaterialTheme.typography.labelSmall,
                )
                // Every finding is listed, with no limit, each as a title line and a detail line.
                report.findings.forEach { finding ->
                    Text(
                        "${finding.severity.name} · ${finding.title}",
                        color = when (finding.severity) {
                            DefenseSeverity.CLEAN -> EmeraldSignal
                            DefenseSeverity.INFO -> SteelMuted
                            DefenseSeverity.WARNING -> RuneAmber
                            DefenseSeverity.CRITICAL -> CrimsonAlert
                        },
                    )
                    Text(finding.detail, color = SteelMuted, style = MaterialTheme.typography.labelSmall)
                }
                // Only the first 16 characters of the digest are shown. A shorter digest is shown
                // whole.
                Text(
                    "Scanned ${report.timestampLabel} · digest ${report.pqReportDigestSha3.take(16)}",
                    color = SteelMuted,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}

/** The agent connector suite: its button, then each connector's pass or failure. */
@Composable
private fun ConnectorPanel(results: List<ElizaConnectorTestResult>, isTesting: Boolean, onRun: () -> Unit) {
    CitadelWindowPanel(title = "Agent connectors", accent = EnchantedViolet) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // The button is disabled during a run, and its label switches to "Testing…".
            Button(onClick = onRun, enabled = !isTesting, modifier = Modifier.testTag("citadel_connectors")) {
                Text(if (isTesting) "Testing…" else stringResource(R.string.citadel_connector_suite))
            }
            // Each result adds two lines: pass or fail with its color, then the details.
            results.forEach { result ->
                Text(
                    "${if (result.passed) "PASS" else "FAIL"} · ${result.connectorName}",
                    color = if (result.passed) EmeraldSignal else CrimsonAlert,
                )
                // listOfNotNull drops a null detail or tlsProtocol, while the latency is always
                // present. For example, a null detail with 120 ms and "TLSv1.3" gives "120 ms ·
                // TLSv1.3".
                Text(
                    listOfNotNull(result.detail, "${result.latencyMs} ms", result.tlsProtocol).joinToString(" · "),
                    color = SteelMuted,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}

/** The social bridge: sync, the channels to pick, the message and its broadcast, and the dispatch log. */
@Composable
private fun SocialPanel(
    social: SocialBridgeUiState,
    onSync: () -> Unit,
    onBroadcast: (List<SocialChannel>, String) -> Unit,
) {
    // The selection holds channel ids in remember, so it is lost when the activity is recreated.
    // The message uses rememberSaveable and survives that.
    var selected by remember { mutableStateOf(emptySet<String>()) }
    var message by rememberSaveable { mutableStateOf("") }
    // Discovered channels come first and custom webhooks follow, in their own orders. Selection is
    // matched by id across both lists.
    val channels = social.discoveredChannels + social.customWebhooks
    CitadelWindowPanel(title = "Social bridge", accent = NordicCyan) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            OutlinedButton(onClick = onSync, enabled = !social.isSyncing, modifier = Modifier.testTag("social_sync")) {
                Text(if (social.isSyncing) "Syncing…" else stringResource(R.string.citadel_social_sync))
            }
            // The channel count and sync time appear only once lastSyncedLabel is non-empty.
            if (social.lastSyncedLabel.isNotEmpty()) {
                Text("${channels.size} channels · synced ${social.lastSyncedLabel}", color = SteelMuted, style = MaterialTheme.typography.labelSmall)
            }
            // toggleable on the Row makes the whole row the tap target. Each tap adds or removes
            // that channel's id from the selected set.
            channels.forEach { ch ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .toggleable(value = ch.id in selected, onValueChange = { on -> selected = if (on) selected + ch.id else selected - ch.id })
                        .testTag("social_channel_${ch.id}"),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // A null onCheckedChange makes the checkbox display-only, so the Row's toggle
                    // is the single place the selection changes.
                    Checkbox(checked = ch.id in selected, onCheckedChange = null)
                    Column {
                        Text(ch.label)
                        Text("${ch.platform.badge} · from ${ch.discoveredFrom}", color = SteelMuted, style = MaterialTheme.typography.labelSmall)
                    }
                }
            }
            // The message is kept exactly as typed. Nothing here trims it or clears it after a
            // broadcast.
            OutlinedTextField(
                value = message,
                onValueChange = { message = it },
                label = { Text("Bot message") },
                modifier = Modifier.fillMaxWidth().testTag("social_message"),
            )
            // The broadcast sends only channels in the current list whose id is selected, together
            // with the message. The button needs at least one selected id, a non-blank message,
            // and no dispatch in progress.
            Button(
                onClick = { onBroadcast(channels.filter { it.id in selected }, message) },
                enabled = selected.isNotEmpty() && message.isNotBlank() && !social.isDispatchingBot,
                modifier = Modifier.testTag("social_broadcast"),
            ) {
                Text(if (social.isDispatchingBot) "Broadcasting…" else stringResource(R.string.citadel_social_broadcast))
            }
            // Every dispatch log entry is listed, with no limit. A null httpStatus is shown as "no
            // request".
            social.dispatchLogs.forEach { log ->
                Text(
                    "${if (log.delivered) "Delivered" else "Failed"} · ${log.targetLabel}",
                    color = if (log.delivered) EmeraldSignal else CrimsonAlert,
                )
                Text(log.note, color = SteelMuted, style = MaterialTheme.typography.labelSmall)
                Text(
                    "${log.timestampLabel} · ${log.httpStatus?.let { "HTTP $it" } ?: "no request"} · ${log.latencyMs} ms · \"${log.messagePreview}\"",
                    color = SteelMuted,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}

/** The web DOM capture: the page's URL, the capture button and the summary it gave. */
@Composable
private fun CapturePanel(capture: PlaywrightRunResult?, isCapturing: Boolean, onCapture: (String) -> Unit) {
    // The URL uses rememberSaveable, so what was typed survives activity recreation.
    var url by rememberSaveable { mutableStateOf("") }
    CitadelWindowPanel(title = "Web capture", accent = RuneAmber) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            OutlinedTextField(
                value = url,
                onValueChange = { url = it },
                label = { Text("https:// page") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth().testTag("capture_url"),
            )
            // The URL goes to the caller as typed, with no trimming or scheme check here. Capture
            // is enabled only for non-blank text while no capture is running.
            Button(onClick = { onCapture(url) }, enabled = url.isNotBlank() && !isCapturing, modifier = Modifier.testTag("citadel_capture")) {
                Text(if (isCapturing) "Capturing…" else stringResource(R.string.citadel_capture))
            }
            // Nothing below the button shows until the caller has a result. The success flag then
            // colors the title green or crimson.
            if (capture != null) {
                Text(capture.title, color = if (capture.success) EmeraldSignal else CrimsonAlert)
                Text(
                    "${capture.url} · ${capture.loadLatencyMs} ms · ${capture.linksCount} links · ${capture.buttonsCount} buttons · ${capture.inputsCount} inputs",
                    color = SteelMuted,
                    style = MaterialTheme.typography.labelSmall,
                )
                // Headings are joined with " | " and shown only when there is at least one. The
                // DOM preview is capped at four lines.
                if (capture.headings.isNotEmpty()) Text(capture.headings.joinToString(" | "))
                if (capture.domTextPreview.isNotBlank()) Text(capture.domTextPreview, maxLines = 4, color = SteelMuted)
                // An error from the capture shows in crimson under the summary, even when the
                // other fields are filled.
                capture.error?.let { Text(it, color = CrimsonAlert) }
            }
        }
    }
}

/** The newest telemetry events: kind, program, outcome and time. */
@Composable
private fun TelemetryPanel(events: List<AppTelemetryEvent>) {
    CitadelWindowPanel(title = "Telemetry", accent = SteelMuted) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // The empty note appears only when there are no events. Otherwise at most the first
            // eight are listed.
            if (events.isEmpty()) Text("No events yet.", color = SteelMuted)
            events.take(8).forEach { event ->
                Text(
                    listOfNotNull(
                        event.eventKind,
                        event.programId,
                        if (event.success) "ok" else "failed",
                        event.createdAt?.let { DateFormat.getTimeInstance(DateFormat.SHORT).format(it.toDate()) },
                    ).joinToString(" · "),
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}

/*
 * Binds one program to the pause-toggle callback, so a click passes that program's id.
 */
private class PauseToggleAction(
    private val onToggleProgramPaused: (String) -> Unit,
    private val prog: CitadelProgramControlItem,
) : () -> Unit {
    /**
     * ProgramRow builds a new action on every composition, so the id passed here is from the
     * latest prog shown in that row.
     */
    override fun invoke() {
        onToggleProgramPaused(prog.id)
    }
}

/*
 * Binds one program to the feed-toggle callback. The caller supplies the new enabled flag, and
 * this adds the program's id.
 */
private class QloraFeedToggleAction(
    private val onToggleProgramQloraFeed: (String, Boolean) -> Unit,
    private val prog: CitadelProgramControlItem,
) : (Boolean) -> Unit {
    /**
     * enabled is the state the switch asks for, so tapping an unchecked switch passes true. The
     * switch shows it only after the caller updates includedInQlora.
     */
    override fun invoke(enabled: Boolean) {
        onToggleProgramQloraFeed(prog.id, enabled)
    }
}

/*
 * Binds one program to a navigation callback, forwarding the program's route name, not its id.
 */
private class RouteNavigateAction(
    private val onNavigateRouteName: (String) -> Unit,
    private val prog: CitadelProgramControlItem,
) : () -> Unit {
    /**
     * The route name goes to onNavigateRouteName, which here is CitadelScreen's navigation
     * callback. The program id is not passed.
     */
    override fun invoke() {
        onNavigateRouteName(prog.routeName)
    }
}

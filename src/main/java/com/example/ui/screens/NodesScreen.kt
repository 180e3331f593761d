/*
 * The NODES panel: the user's edge endpoints (and, for the owner, the built-in fleet) with their
 * latest probe results, adding, editing, deleting and probing them, pausing or resuming the
 * fleet, the verified DAG run over the probes, the micro-node relay (device sample, tensor shard,
 * signed Hive beacon) and the Bluetooth mesh (permissions, scan, listener, signed packets to
 * peers, transfer log). It only shows state and reports taps; the view model does the work.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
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
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.example.R
import com.example.crypto.DagRunSnapshot
import com.example.data.DepinAuthHeader
import com.example.data.DepinNodeRole
import com.example.data.EdgeEndpoint
import com.example.data.ProbeResult
import com.example.network.BluetoothMeshUiState
import com.example.network.BluetoothPeerDevice
import com.example.network.MicroNodeRelayUiState
import com.example.ui.DataUiState
import com.example.ui.components.CitadelGlassCard
import com.example.ui.components.CitadelWindowPanel
import com.example.ui.theme.CrimsonAlert
import com.example.ui.theme.EmeraldSignal
import com.example.ui.theme.NordicCyan
import com.example.ui.theme.RuneAmber
import com.example.ui.theme.SteelMuted

/**
 * Stateless apart from which editor is open: every list, probe result and panel state comes in as
 * a parameter, and every tap goes out through a callback. The caller therefore owns loading,
 * saving, probing, the relay and the Bluetooth mesh. The only local state is the endpoint the
 * editor dialog works on.
 */
@Composable
fun NodesScreen(
    endpointsState: DataUiState<List<EdgeEndpoint>>,
    builtInEndpoints: List<EdgeEndpoint>,
    probeResults: Map<String, ProbeResult>,
    dagSnapshot: DagRunSnapshot?,
    relay: MicroNodeRelayUiState,
    bluetooth: BluetoothMeshUiState,
    onSaveEndpoint: (existing: EdgeEndpoint?, label: String, url: String, role: DepinNodeRole, region: String, header: DepinAuthHeader, apiKey: String) -> Unit,
    onDeleteEndpoint: (EdgeEndpoint) -> Unit,
    onProbeEndpoint: (EdgeEndpoint) -> Unit,
    onProbeAll: () -> Unit,
    onSetFleetEnabled: (Boolean) -> Unit,
    onSetAutoRelay: (Boolean) -> Unit,
    onSampleDevice: () -> Unit,
    onRunShard: () -> Unit,
    onDispatchBeacon: () -> Unit,
    onRequestBluetoothPermissions: () -> Unit,
    onToggleBluetoothScan: () -> Unit,
    onToggleBluetoothListener: () -> Unit,
    onSendBluetoothPacket: (BluetoothPeerDevice, String) -> Unit,
) {
    // Null: no editor; a blank endpoint: adding; otherwise the endpoint being edited.
    var editing by remember { mutableStateOf<EdgeEndpoint?>(null) }
    // Only a Success state yields endpoints. Loading and Error both give an empty list, so no user
    // cards show while the header's status line explains why.
    val endpoints = (endpointsState as? DataUiState.Success)?.data.orEmpty()

    // Everything scrolls in one lazy list: the header, the user's cards, the built-in fleet, then
    // the DAG, relay and Bluetooth panels. Item keys must be unique across the whole list, which
    // ties the two endpoint sections below together.
    LazyColumn(
        modifier = Modifier.fillMaxSize().testTag("nodes_list"),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            Column(Modifier.padding(horizontal = 16.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(stringResource(R.string.nodes_title), style = MaterialTheme.typography.headlineSmall, color = NordicCyan)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Adding opens the editor with a default-constructed endpoint. The Save path
                    // at the bottom passes null as the existing endpoint whenever the id is empty,
                    // and that is how an add is told apart from an edit.
                    Button(onClick = { editing = EdgeEndpoint() }, modifier = Modifier.testTag("nodes_add_endpoint")) {
                        Text(stringResource(R.string.nodes_add_endpoint))
                    }
                    OutlinedButton(onClick = onProbeAll, modifier = Modifier.testTag("nodes_probe_all")) {
                        Text(stringResource(R.string.nodes_probe_all))
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Both fleet buttons are always enabled and only pass false or true. This
                    // screen shows the outcome solely through each card's Paused suffix, once the
                    // caller updates the endpoints.
                    OutlinedButton(onClick = { onSetFleetEnabled(false) }, modifier = Modifier.testTag("fleet_pause")) { Text("Pause fleet") }
                    OutlinedButton(onClick = { onSetFleetEnabled(true) }, modifier = Modifier.testTag("fleet_resume")) { Text("Resume fleet") }
                }
                // The status line covers Error, Loading and an empty Success. A Success with
                // endpoints adds nothing here, because the cards follow.
                when (endpointsState) {
                    is DataUiState.Error -> Text(endpointsState.message, color = CrimsonAlert)
                    DataUiState.Loading -> Text("Loading nodes…", color = SteelMuted)
                    is DataUiState.Success -> if (endpoints.isEmpty()) Text("No nodes yet.", color = SteelMuted)
                }
            }
        }
        // Cards are keyed by endpoint id. The built-in section uses the same key space, so ids
        // must differ between the two lists, since a lazy list throws on duplicate keys. The Edit
        // lambda captures this endpoint object itself, not its id.
        items(endpoints, key = { it.id }) { endpoint ->
            EndpointCard(endpoint, probeResults[endpoint.id], editable = true, onProbeEndpoint, { editing = endpoint }, onDeleteEndpoint)
        }
        // The built-in fleet appears only when it is non-empty, and it is read-only. With editable
        // set to false, Edit and Delete are hidden and their callbacks are no-ops, while Probe
        // still goes to the shared probe callback.
        if (builtInEndpoints.isNotEmpty()) {
            item { Text("Built-in fleet", Modifier.padding(horizontal = 16.dp), color = NordicCyan) }
            items(builtInEndpoints, key = { it.id }) { endpoint ->
                EndpointCard(endpoint, probeResults[endpoint.id], editable = false, onProbeEndpoint, {}, {})
            }
        }
        item {
            CitadelWindowPanel(title = "DAG run", accent = NordicCyan) {
                // A null snapshot means no DAG run has been handed in yet, so the panel shows only
                // a hint.
                if (dagSnapshot == null) {
                    Text("Probe the nodes to run the DAG.", color = SteelMuted)
                } else {
                    // For a snapshot with 3 of 4 nodes verified, 5 edges and no cycle, the line
                    // reads "3 of 4 nodes verified · 5 edges · acyclic". The if expression
                    // supplies the last word as a whole.
                    Text(
                        "${dagSnapshot.verifiedCount} of ${dagSnapshot.nodes.size} nodes verified · ${dagSnapshot.edgeCount} edges · " +
                            if (dagSnapshot.isAcyclic) "acyclic" else "cycle found",
                        modifier = Modifier.testTag("dag_summary"),
                    )
                    // Only the first 24 characters of the root are shown, and the ellipsis is
                    // appended even when the root is shorter than that.
                    Text("Merkle root ${dagSnapshot.merkleRoot.take(24)}…", color = SteelMuted, style = MaterialTheme.typography.labelSmall)
                }
            }
        }
        item { RelayPanel(relay, onSetAutoRelay, onSampleDevice, onRunShard, onDispatchBeacon) }
        item {
            BluetoothPanel(bluetooth, onRequestBluetoothPermissions, onToggleBluetoothScan, onToggleBluetoothListener, onSendBluetoothPacket)
        }
    }

    // The editor is drawn outside the list whenever an endpoint is being edited. Save passes the
    // endpoint as existing only when its id is non-empty, and null otherwise. It then closes the
    // editor as soon as the callback returns, whatever becomes of the caller's save. Dismiss
    // closes the editor without saving.
    editing?.let { endpoint ->
        EndpointEditor(
            endpoint = endpoint,
            onSave = { label, url, role, region, header, key ->
                onSaveEndpoint(endpoint.takeIf { it.id.isNotEmpty() }, label, url, role, region, header, key)
                editing = null
            },
            onDismiss = { editing = null },
        )
    }
}

/** One endpoint with its probe result and actions. */
@Composable
private fun EndpointCard(
    endpoint: EdgeEndpoint,
    result: ProbeResult?,
    editable: Boolean,
    onProbe: (EdgeEndpoint) -> Unit,
    onEdit: () -> Unit,
    onDelete: (EdgeEndpoint) -> Unit,
) {
    // The tag carries the endpoint id, and the state, probe and button tags below use the same
    // suffix, so tests can find each part of one endpoint.
    CitadelGlassCard(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp).testTag("endpoint_${endpoint.id}")) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(endpoint.label, style = MaterialTheme.typography.titleMedium)
            Text(endpoint.url, color = SteelMuted, style = MaterialTheme.typography.labelSmall)
            // Role and auth header are stored as raw strings and turned into labels with fromRaw.
            // A disabled endpoint gets a " · Paused" suffix after the role, region and header
            // labels, and the whole line turns amber instead of muted.
            Text(
                "${DepinNodeRole.fromRaw(endpoint.nodeRole).label} · ${endpoint.region} · ${DepinAuthHeader.fromRaw(endpoint.authHeader).label}" +
                    if (endpoint.enabled) "" else " · Paused",
                color = if (endpoint.enabled) SteelMuted else RuneAmber,
                modifier = Modifier.testTag("state_${endpoint.id}"),
                style = MaterialTheme.typography.labelSmall,
            )
            // The colour follows the same cases as probeLine. A result that was never probed is
            // muted and a reachable one is green. Anything else is red, including a reply that
            // carries an HTTP code.
            Text(
                text = probeLine(result),
                color = when {
                    result == null -> SteelMuted
                    result.isReachable -> EmeraldSignal
                    else -> CrimsonAlert
                },
                modifier = Modifier.testTag("probe_${endpoint.id}"),
            )
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // Probe is offered on every card, built-in ones included. Edit and Delete appear
                // only on editable cards, and Delete fires at once with no confirmation here.
                TextButton(onClick = { onProbe(endpoint) }, modifier = Modifier.testTag("probe_button_${endpoint.id}")) { Text("Probe") }
                if (editable) {
                    TextButton(onClick = onEdit, modifier = Modifier.testTag("edit_${endpoint.id}")) { Text("Edit") }
                    TextButton(onClick = { onDelete(endpoint) }, modifier = Modifier.testTag("delete_${endpoint.id}")) { Text("Delete") }
                }
            }
        }
    }
}

/** A probe result in one line: status, code, latency, TLS, edge and uptime, or why it failed. */
private fun probeLine(result: ProbeResult?): String = when {
    // An endpoint that was never probed gets fixed text. A reachable result joins its parts with "
    // · ", and listOfNotNull drops a missing latency, TLS protocol or edge value. For example,
    // code 200, 42 ms, no TLS, edge "FRA" and uptime 99.9 give "UP · HTTP 200 · 42 ms · FRA ·
    // uptime 99.9%". A failed result shows the error message first, then the HTTP code, then "no
    // answer".
    result == null -> "Not probed yet"
    result.isReachable -> listOfNotNull(
        "UP · HTTP ${result.httpCode}",
        result.latencyMs?.let { "$it ms" },
        result.tlsProtocol?.let { "TLS $it" },
        result.edgePop,
        "uptime ${result.uptimePercent}%",
    ).joinToString(" · ")
    else -> "DOWN · " + (result.errorMessage ?: result.httpCode?.let { "HTTP $it" } ?: "no answer")
}

/** Adds an endpoint, or edits one, with its key for the node key vault. */
@Composable
private fun EndpointEditor(
    endpoint: EdgeEndpoint,
    onSave: (label: String, url: String, role: DepinNodeRole, region: String, header: DepinAuthHeader, apiKey: String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Each field is seeded from the endpoint when the dialog first composes. Because remember has
    // no key, a later change to the passed endpoint does not reset the fields.
    var label by remember { mutableStateOf(endpoint.label) }
    var url by remember { mutableStateOf(endpoint.url.ifEmpty { "https://" }) }
    // Role and header are edited as enum values. Their raw strings are parsed once here, and Save
    // hands the enums back.
    var role by remember { mutableStateOf(DepinNodeRole.fromRaw(endpoint.nodeRole)) }
    var region by remember { mutableStateOf(endpoint.region) }
    var header by remember { mutableStateOf(DepinAuthHeader.fromRaw(endpoint.authHeader)) }
    // The key field always starts blank, even when editing, so a stored key is never shown. On an
    // edit the field's label tells the user that a blank value keeps the stored key, which is left
    // to the save handler.
    var apiKey by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (endpoint.id.isEmpty()) stringResource(R.string.nodes_add_endpoint) else "Edit node") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                OutlinedTextField(label, { label = it }, label = { Text("Label") }, singleLine = true, modifier = Modifier.testTag("endpoint_label"))
                OutlinedTextField(url, { url = it }, label = { Text("https URL") }, singleLine = true, modifier = Modifier.testTag("endpoint_url"))
                OutlinedTextField(region, { region = it }, label = { Text("Region") }, singleLine = true, modifier = Modifier.testTag("endpoint_region"))
                // Both chip rows report a tap, and the local state they write becomes the new
                // selection on the next composition.
                ChipRow(DepinNodeRole.entries, role, { it.label }) { role = it }
                ChipRow(DepinAuthHeader.entries, header, { it.label }) { header = it }
                // The key field shows only while a header other than NONE is chosen. Hiding it
                // does not clear apiKey, and Save passes apiKey in every case, so text typed
                // before switching to NONE still reaches the save handler.
                if (header != DepinAuthHeader.NONE) {
                    OutlinedTextField(
                        apiKey, { apiKey = it },
                        label = { Text(if (endpoint.id.isEmpty()) "API key" else "New API key (blank keeps the stored one)") },
                        singleLine = true,
                        modifier = Modifier.testTag("endpoint_api_key"),
                    )
                }
            }
        },
        confirmButton = {
            TextButton(onClick = { onSave(label, url, role, region, header, apiKey) }, modifier = Modifier.testTag("endpoint_save")) { Text("Save") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}

/**
 * Draws one non-scrolling row of filter chips. An option counts as selected when it equals
 * selected. A tap only reports the option, so the caller must update selected for the highlight to
 * move.
 */
@Composable
private fun <T> ChipRow(options: List<T>, selected: T, labelOf: (T) -> String, onSelect: (T) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(4.dp), modifier = Modifier.fillMaxWidth()) {
        options.forEach { option ->
            FilterChip(selected = option == selected, onClick = { onSelect(option) }, label = { Text(labelOf(option), maxLines = 1) })
        }
    }
}

/** The micro-node relay: its counters and rank, the auto relay switch and the three relay steps. */
@Composable
private fun RelayPanel(
    relay: MicroNodeRelayUiState,
    onSetAutoRelay: (Boolean) -> Unit,
    onSampleDevice: () -> Unit,
    onRunShard: () -> Unit,
    onDispatchBeacon: () -> Unit,
) {
    CitadelWindowPanel(title = "Micro-node relay", accent = EmeraldSignal) {
        // Credits, shard count, packets fed and rank are shown as the state holds them; nothing is
        // computed here.
        Text(
            "${relay.depinCreditsEarned} credits · ${relay.shardsProcessed} shards · ${relay.packetsFedToHive} packets · ${relay.depinCultureRank}",
            modifier = Modifier.testTag("relay_summary"),
        )
        val telemetry = relay.telemetry
        // A typical line reads "Battery 80% charging · 8 cores · 1024 MB free ·" followed by the
        // thermal label. The word " charging" appears only while isCharging is true.
        Text(
            "Battery ${telemetry.batteryPct}%${if (telemetry.isCharging) " charging" else ""} · ${telemetry.cpuCores} cores · ${telemetry.freeRamMb} MB free · ${telemetry.thermalStatusLabel}",
            color = SteelMuted,
            style = MaterialTheme.typography.labelSmall,
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Auto relay", Modifier.weight(1f))
            // The switch shows the state's flag and reports the new value. It flips only once the
            // caller updates autoRelayEnabled.
            Switch(checked = relay.autoRelayEnabled, onCheckedChange = onSetAutoRelay, modifier = Modifier.testTag("relay_auto"))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            OutlinedButton(onClick = onSampleDevice, modifier = Modifier.testTag("relay_sample")) { Text("Sample") }
            // Only Run shard is disabled while the relay is running; Sample and Beacon stay
            // enabled.
            OutlinedButton(onClick = onRunShard, enabled = !relay.isRelayRunning, modifier = Modifier.testTag("relay_shard")) { Text("Run shard") }
            OutlinedButton(onClick = onDispatchBeacon, modifier = Modifier.testTag("relay_beacon")) { Text("Beacon") }
        }
        // At most the first five packets are listed, in the order the state holds them. Delivered
        // packets are green and failed ones red, each with its earned credits.
        relay.packets.take(5).forEach { packet ->
            Text(
                "${packet.timestampLabel} ${packet.targetEndpoint} · ${packet.note} · +${packet.depinCreditsEarned}",
                color = if (packet.delivered) EmeraldSignal else CrimsonAlert,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}

/** The Bluetooth mesh: permissions, scan and listener, peers to send a signed packet to, the log. */
@Composable
private fun BluetoothPanel(
    state: BluetoothMeshUiState,
    onRequestPermissions: () -> Unit,
    onToggleScan: () -> Unit,
    onToggleListener: () -> Unit,
    onSend: (BluetoothPeerDevice, String) -> Unit,
) {
    // The draft message uses plain remember, so it returns to the default text when the panel
    // leaves composition. The same text goes to every peer's Send.
    var message by remember { mutableStateOf("Valhalla mesh ping") }
    CitadelWindowPanel(title = "Bluetooth mesh", accent = RuneAmber) {
        Text(state.statusNote, color = SteelMuted, modifier = Modifier.testTag("bt_status"))
        // Without an adapter, only the status and this notice show. The labelled return leaves the
        // panel's content lambda, which skips the controls, the peers and the log.
        if (!state.adapterSupported) {
            Text("This device has no Bluetooth.", color = CrimsonAlert)
            return@CitadelWindowPanel
        }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Allow appears only until permissions are granted. Scan and Listen stay visible
            // either way, and their labels follow isScanning and isListening.
            if (!state.permissionsGranted) {
                OutlinedButton(onClick = onRequestPermissions, modifier = Modifier.testTag("bt_permissions")) { Text("Allow") }
            }
            OutlinedButton(onClick = onToggleScan, modifier = Modifier.testTag("bt_scan")) { Text(if (state.isScanning) "Stop scan" else "Scan") }
            OutlinedButton(onClick = onToggleListener, modifier = Modifier.testTag("bt_listen")) { Text(if (state.isListening) "Stop listening" else "Listen") }
        }
        // Below this field, bonded peers come before discovered ones, and distinctBy keeps the
        // first entry for each address. A device that is both bonded and discovered therefore
        // shows once, as its bonded entry with the "(paired)" mark.
        OutlinedTextField(message, { message = it }, label = { Text("Message") }, singleLine = true, modifier = Modifier.fillMaxWidth().testTag("bt_message"))
        (state.bondedPeers + state.discoveredPeers).distinctBy { it.address }.forEach { peer ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("${peer.name} ${if (peer.isBonded) "(paired)" else ""}", Modifier.weight(1f))
                // Each peer's Send is disabled while any transfer runs. A tap passes the peer
                // together with the current message text.
                TextButton(
                    onClick = { onSend(peer, message) },
                    enabled = !state.isTransferring,
                    modifier = Modifier.testTag("bt_send_${peer.address}"),
                ) { Text("Send") }
            }
        }
        // The whole transfer log is listed, with direction, peer, byte count, short digest and
        // preview, coloured by success.
        state.transfers.forEach { log ->
            Text(
                "${log.timestampLabel} ${log.direction} ${log.peerLabel} · ${log.bytesTransferred} B · ${log.pqDigestShort} · ${log.payloadPreview}",
                color = if (log.success) EmeraldSignal else CrimsonAlert,
                style = MaterialTheme.typography.labelSmall,
                modifier = Modifier.testTag("bt_log_${log.direction}"),
            )
        }
    }
}

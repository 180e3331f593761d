/*
 * The SPACE panel: the space portal's state (AI lane, render profile, latency, HTTP code, edge,
 * TLS, last sync and summary), which the car shows too, with boost-and-probe and the lane switch;
 * then the satellite link: the device network as it stands and the satellite probe's report. It
 * only shows state and reports taps; the view model does the work.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.example.R
import com.example.network.DeviceNetworkStatus
import com.example.network.SpacePortalUiState
import com.example.network.StarlinkSatelliteReport
import com.example.ui.components.CitadelWindowPanel
import com.example.ui.theme.CrimsonAlert
import com.example.ui.theme.EmeraldSignal
import com.example.ui.theme.NordicCyan
import com.example.ui.theme.RuneAmber
import com.example.ui.theme.SteelMuted

@Composable
fun SpaceScreen(
    space: SpacePortalUiState,
    network: DeviceNetworkStatus,
    satelliteReport: StarlinkSatelliteReport?,
    isProbingSatellite: Boolean,
    onBoostAndProbe: () -> Unit,
    onSwitchLane: () -> Unit,
    onProbeSatellite: () -> Unit,
) {
    LazyColumn(
        modifier = Modifier.fillMaxSize().testTag("space_list"),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            Column(Modifier.padding(horizontal = 16.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(stringResource(R.string.space_title), style = MaterialTheme.typography.headlineSmall, color = NordicCyan)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(onClick = onBoostAndProbe, modifier = Modifier.testTag("space_boost")) {
                        Text(stringResource(R.string.space_boost_probe))
                    }
                    OutlinedButton(onClick = onSwitchLane, modifier = Modifier.testTag("space_switch_lane")) {
                        Text(stringResource(R.string.space_switch_lane))
                    }
                }
            }
        }
        item {
            CitadelWindowPanel(title = "Space portal", accent = NordicCyan) {
                Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text("Lane ${space.activeAiLane}", modifier = Modifier.testTag("space_lane"))
                    Text(
                        "${space.spatialRenderProfile} · boost ${if (space.isBoostActive) "on" else "off"}" +
                            if (space.isCarSynced) " · car synced" else "",
                        color = SteelMuted,
                    )
                    Text(
                        listOf(
                            space.spaceLatencyMs?.let { "$it ms" } ?: "-- ms",
                            space.spaceHttpCode?.let { "HTTP $it" } ?: "no HTTP answer",
                            "edge ${space.edgePop}",
                            space.tlsProtocol,
                        ).joinToString(" · "),
                        modifier = Modifier.testTag("space_link"),
                    )
                    Text(
                        if (space.isSyncing) "Syncing…" else space.lastStatusSummary,
                        color = when {
                            space.isSyncing || space.spaceHttpCode == null -> SteelMuted
                            space.spaceHttpCode in 200..299 -> EmeraldSignal
                            else -> RuneAmber
                        },
                        modifier = Modifier.testTag("space_summary"),
                    )
                    Text(
                        "Last sync ${space.lastSyncTimestamp}" + if (space.lastProofDigest.isNotEmpty()) " · proof ${space.lastProofDigest}" else "",
                        color = SteelMuted,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
        }
        item { SatellitePanel(network, satelliteReport, isProbingSatellite, onProbeSatellite) }
    }
}

/** The device network and the satellite probe: its button and its last report. */
@Composable
private fun SatellitePanel(
    network: DeviceNetworkStatus,
    report: StarlinkSatelliteReport?,
    isProbing: Boolean,
    onProbe: () -> Unit,
) {
    CitadelWindowPanel(title = "Satellite link", accent = RuneAmber) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(
                "${network.transportLabel} · " + (if (network.isOnline) "online" else "offline") +
                    (if (network.isValidated) ", validated" else "") +
                    " · ↓${network.downstreamMbps} ↑${network.upstreamMbps} Mbps" + if (network.isMetered) " · metered" else "",
                modifier = Modifier.testTag("space_network"),
            )
            Text(
                listOfNotNull(
                    network.availableTransports.takeIf { it.isNotEmpty() }?.joinToString(prefix = "Transports "),
                    "satellite ${if (network.satelliteTransportActive) "active" else "none"}",
                    "Bluetooth PAN ${if (network.bluetoothPanActive) "active" else "none"}",
                    network.localInterfaceName.ifEmpty { null },
                    network.dnsServers.takeIf { it.isNotEmpty() }?.joinToString(prefix = "DNS "),
                ).joinToString(" · "),
                color = SteelMuted,
                style = MaterialTheme.typography.labelSmall,
            )
            OutlinedButton(onClick = onProbe, enabled = !isProbing, modifier = Modifier.testTag("space_satellite_probe")) {
                Text(if (isProbing) "Probing…" else stringResource(R.string.space_satellite_probe))
            }
            if (report != null) {
                Text(
                    (if (report.starlinkGatewayReachable) "Gateway reachable" else "Gateway unreachable") +
                        " · ${report.starlinkLatencyMs ?: "--"} ms · ${report.starlinkGatewayNote}",
                    color = if (report.starlinkGatewayReachable) EmeraldSignal else CrimsonAlert,
                    modifier = Modifier.testTag("satellite_gateway"),
                )
                Text(
                    "Egress ${report.egressIp ?: "unknown"} · edge ${report.edgePop ?: "unknown"}" +
                        if (report.cgnatStarlinkSubnetDetected) " · satellite-class CGNAT" else "",
                    modifier = Modifier.testTag("satellite_egress"),
                )
                Text(report.androidSatelliteHardwareStatus, color = SteelMuted, style = MaterialTheme.typography.labelSmall)
                Text(
                    listOfNotNull(
                        report.passiveTransportsObserved.joinToString(prefix = "Seen "),
                        report.localAddresses.takeIf { it.isNotEmpty() }?.joinToString(prefix = "Local "),
                        report.dnsServers.takeIf { it.isNotEmpty() }?.joinToString(prefix = "DNS "),
                    ).joinToString(" · "),
                    color = SteelMuted,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}

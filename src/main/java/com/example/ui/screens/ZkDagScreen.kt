/*
 * The ZK_DAG panel: the last verified DAG run (its roots, signature token, counts, acyclic flag,
 * nodes with their states and connectors) with the run button, a Groth16 proof JSON check and a
 * Merkle leaves check against an expected root, each of which can be saved as a ZK trace, and
 * the list of saved traces with delete. It only shows state and reports taps; the view model
 * does the work.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.example.R
import com.example.crypto.DagRunSnapshot
import com.example.crypto.ProofVerificationReport
import com.example.crypto.ZkCryptoEngine
import com.example.data.ZkProofKind
import com.example.data.ZkTrace
import com.example.data.ZkTraceStatus
import com.example.ui.DataUiState
import com.example.ui.components.CitadelGlassCard
import com.example.ui.components.CitadelWindowPanel
import com.example.ui.theme.CrimsonAlert
import com.example.ui.theme.EmeraldSignal
import com.example.ui.theme.EnchantedViolet
import com.example.ui.theme.NordicCyan
import com.example.ui.theme.RuneAmber
import com.example.ui.theme.SteelMuted
import java.text.DateFormat

/**
 * Only the three text fields hold state here. The DAG snapshot, both reports and the trace list
 * come in as parameters, and each button just calls its callback, so a result appears only once
 * the caller passes a new value back in. Both save buttons share onSaveTrace and are told apart by
 * the ZkProofKind each panel adds.
 */
@Composable
fun ZkDagScreen(
    dagSnapshot: DagRunSnapshot?,
    groth16Report: ProofVerificationReport?,
    merkleReport: ProofVerificationReport?,
    tracesState: DataUiState<List<ZkTrace>>,
    onRunDag: () -> Unit,
    onVerifyGroth16: (String) -> Unit,
    onVerifyMerkle: (leaves: String, expectedRoot: String) -> Unit,
    onSaveTrace: (ZkProofKind, ProofVerificationReport) -> Unit,
    onDeleteTrace: (ZkTrace) -> Unit,
) {
    // The proof field starts with ZkCryptoEngine.sampleGroth16ProofJson, so verify works before
    // anything is typed. rememberSaveable keeps edits across configuration changes because a
    // String fits in the saved Bundle.
    var proofJson by rememberSaveable { mutableStateOf(ZkCryptoEngine.sampleGroth16ProofJson) }
    // The leaves and the expected root start empty and are sent to onVerifyMerkle exactly as
    // typed, so splitting lines and handling a blank root happen behind the callback, not here.
    var leaves by rememberSaveable { mutableStateOf("") }
    var expectedRoot by rememberSaveable { mutableStateOf("") }

    // Each panel is its own item, so the list composes only the panels near the viewport. The
    // zk_list tag lets UI tests find and scroll it.
    LazyColumn(
        modifier = Modifier.fillMaxSize().testTag("zk_list"),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            Column(Modifier.padding(horizontal = 16.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(stringResource(R.string.zk_title), style = MaterialTheme.typography.headlineSmall, color = NordicCyan)
                // The run button holds no result. A new dagSnapshot coming back in is what redraws
                // DagPanel.
                Button(onClick = onRunDag, modifier = Modifier.testTag("zk_run_dag")) { Text(stringResource(R.string.zk_run_dag)) }
            }
        }
        // DagPanel handles a null snapshot itself, so this item is always present.
        item { DagPanel(dagSnapshot) }
        item {
            CitadelWindowPanel(title = "Groth16 proof", accent = EnchantedViolet) {
                Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // With minLines 3 and maxLines 6, the field grows with the JSON up to six
                    // lines and then scrolls inside itself.
                    OutlinedTextField(
                        proofJson, { proofJson = it },
                        label = { Text("Proof JSON") },
                        minLines = 3,
                        maxLines = 6,
                        modifier = Modifier.fillMaxWidth().testTag("zk_groth16_input"),
                    )
                    // The lambda reads proofJson when tapped, so it sends the current text, not
                    // the text from when the button was composed.
                    OutlinedButton(onClick = { onVerifyGroth16(proofJson) }, modifier = Modifier.testTag("zk_verify_groth16")) {
                        Text(stringResource(R.string.zk_verify))
                    }
                    // The tag prefix gives zk_groth16_report and zk_groth16_save. The kind is
                    // fixed here, which keeps ReportLines free of any kind.
                    ReportLines(groth16Report, "zk_groth16") { onSaveTrace(ZkProofKind.GROTH16, it) }
                }
            }
        }
        item {
            CitadelWindowPanel(title = "RFC 9162 Merkle leaves", accent = RuneAmber) {
                Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    OutlinedTextField(
                        leaves, { leaves = it },
                        label = { Text("Leaves, one a line") },
                        minLines = 3,
                        maxLines = 6,
                        modifier = Modifier.fillMaxWidth().testTag("zk_merkle_leaves"),
                    )
                    // singleLine keeps Enter from putting a line break into the root string.
                    OutlinedTextField(
                        expectedRoot, { expectedRoot = it },
                        label = { Text("Expected root (blank computes it)") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth().testTag("zk_merkle_root"),
                    )
                    // Both fields are read at tap time and passed unchanged.
                    OutlinedButton(onClick = { onVerifyMerkle(leaves, expectedRoot) }, modifier = Modifier.testTag("zk_verify_merkle")) {
                        Text(stringResource(R.string.zk_verify))
                    }
                    // Same pattern as the Groth16 panel, giving the tags zk_merkle_report and
                    // zk_merkle_save and the RFC9162_MERKLE kind.
                    ReportLines(merkleReport, "zk_merkle") { onSaveTrace(ZkProofKind.RFC9162_MERKLE, it) }
                }
            }
        }
        // One item, so the whole list is composed and shown in order.
        item { TracesPanel(tracesState, onDeleteTrace) }
    }
}

/** The DAG run: counts and flags, roots and token, then each node and connector. */
@Composable
private fun DagPanel(snapshot: DagRunSnapshot?) {
    CitadelWindowPanel(title = "Sovereign DAG", accent = NordicCyan) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // Before the first run there is no snapshot, so only the hint is shown.
            if (snapshot == null) {
                Text("Run the DAG to verify it.", color = SteelMuted)
                // return@Column leaves only the Column's lambda, so the panel still draws with
                // just the hint and none of the lines below run.
                return@Column
            }
            // The summary reads, for example, "5 of 7 nodes verified · 6 edges · acyclic". The
            // verified count and node count come from separate fields, so nothing here checks that
            // they agree.
            Text(
                "${snapshot.verifiedCount} of ${snapshot.nodes.size} nodes verified · ${snapshot.edgeCount} edges · " +
                    if (snapshot.isAcyclic) "acyclic" else "cycle found",
                modifier = Modifier.testTag("zk_dag_summary"),
            )
            // Only this root line has a test tag, so tests can check the Merkle root but not the
            // PQ root.
            Text("Merkle root ${snapshot.merkleRoot}", style = MaterialTheme.typography.labelSmall, modifier = Modifier.testTag("zk_dag_root"))
            Text("PQ root ${snapshot.pqMerkleRoot}", color = SteelMuted, style = MaterialTheme.typography.labelSmall)
            // ifEmpty shows "none yet" for an empty token. getTimeInstance formats the millis as a
            // time of day in the default locale, with no date.
            Text(
                "Signature ${snapshot.pqSignatureToken.ifEmpty { "none yet" }} · run ${DateFormat.getTimeInstance().format(snapshot.executedAtMillis)}",
                color = SteelMuted,
                style = MaterialTheme.typography.labelSmall,
            )
            // Each node gets two lines. It is green when verified and amber otherwise, and its
            // latency is added only when non-null, for example " · 42 ms".
            snapshot.nodes.forEach { node ->
                Text(
                    "L${node.spec.layer} ${node.spec.label} · ${node.spec.role} · ${node.connectorStatus}" +
                        (node.latencyMs?.let { " · $it ms" } ?: ""),
                    color = if (node.verified) EmeraldSignal else RuneAmber,
                    modifier = Modifier.testTag("zk_node_${node.spec.id}"),
                )
                // take(16) keeps at most 16 characters of the digest, and the ellipsis is added
                // even when the digest is shorter.
                Text("${node.spec.jobTitle} · ${node.pqStateDigest.take(16)}…", color = SteelMuted, style = MaterialTheme.typography.labelSmall)
            }
            // Connectors are listed after all nodes; active ones are green and idle ones muted.
            snapshot.connectors.forEach { edge ->
                Text(
                    "${edge.fromLabel} → ${edge.toLabel} · ${edge.channelName} · ${if (edge.active) "active" else "idle"}",
                    color = if (edge.active) EmeraldSignal else SteelMuted,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}

/** A check's result with its roots and a button saving it as a trace. */
@Composable
private fun ReportLines(report: ProofVerificationReport?, tag: String, onSave: (ProofVerificationReport) -> Unit) {
    // A null report draws nothing, so no save button exists before the first check.
    report ?: return
    // Green for valid and red otherwise, matching the colouring of the trace list.
    Text(report.summary, color = if (report.valid) EmeraldSignal else CrimsonAlert, modifier = Modifier.testTag("${tag}_report"))
    Text("Root ${report.rootHash}", style = MaterialTheme.typography.labelSmall)
    Text("PQ root ${report.pqRootHash}", color = SteelMuted, style = MaterialTheme.typography.labelSmall)
    // The save button passes the exact report object shown in this composition.
    TextButton(onClick = { onSave(report) }, modifier = Modifier.testTag("${tag}_save")) { Text(stringResource(R.string.zk_save_trace)) }
}

/** The saved traces, newest first, each with delete. */
@Composable
private fun TracesPanel(state: DataUiState<List<ZkTrace>>, onDelete: (ZkTrace) -> Unit) {
    CitadelWindowPanel(title = "ZK traces", accent = EmeraldSignal) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Loading and Error show only their message. An empty Success shows the empty note,
            // and a non-empty Success shows nothing here because its cards follow below.
            when (state) {
                is DataUiState.Error -> Text(state.message, color = CrimsonAlert)
                DataUiState.Loading -> Text("Loading traces…", color = SteelMuted)
                is DataUiState.Success -> if (state.data.isEmpty()) Text("No traces yet.", color = SteelMuted)
            }
            (state as? DataUiState.Success)?.data.orEmpty().forEach { trace ->
                val status = ZkTraceStatus.fromRaw(trace.status)
                // The status is parsed once per trace and used for both the label and the colour.
                // Each card is tagged with the trace id so tests can find a specific trace.
                CitadelGlassCard(modifier = Modifier.fillMaxWidth().testTag("zk_trace_${trace.id}")) {
                    Column(Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // weight(1f) gives the title all the width left over, which keeps the
                            // delete button at the right edge. Every title shares the same tag.
                            Text(trace.title, Modifier.weight(1f).testTag("zk_trace_title"), style = MaterialTheme.typography.titleSmall)
                            // The whole trace goes to onDelete, with no confirmation step on this
                            // screen.
                            TextButton(onClick = { onDelete(trace) }, modifier = Modifier.testTag("zk_trace_delete_${trace.id}")) { Text("Delete") }
                        }
                        // The date and time are added only when createdAt is set. FAILED traces
                        // show red, and every other status is muted.
                        Text(
                            "${ZkProofKind.fromRaw(trace.proofKind).label} · ${status.label} · ${trace.dagNodeCount} DAG nodes" +
                                (trace.createdAt?.let { " · " + DateFormat.getDateTimeInstance().format(it.toDate()) } ?: ""),
                            color = if (status == ZkTraceStatus.FAILED) CrimsonAlert else SteelMuted,
                            style = MaterialTheme.typography.labelSmall,
                        )
                        // Only the first 24 characters of the root are shown, followed by the
                        // summary.
                        Text("${trace.rootHash.take(24)}… · ${trace.summary}", color = SteelMuted, style = MaterialTheme.typography.labelSmall)
                    }
                }
            }
        }
    }
}

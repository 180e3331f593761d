/*
 * Draws a three-step node onboarding wizard, choosing what to show from the caller-owned step
 * index. All inputs live in MutableState objects passed in by the caller, so values survive
 * recomposition and moving between steps. Step 0 picks phone-only or BYOK mode; step 1 takes and
 * probes an HTTPS endpoint; step 2 collects auth, opt-in and terms. Each forward button validates,
 * then either writes validationError or clears it and moves the step. The probe runs through
 * onTestNodeHandshake and its outcome comes back as probePreview and isTestingHandshake, while
 * only the finish button calls onCompleteOnboarding.
 */
package com.example.ui.screens

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.NetworkCheck
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.example.data.DepinAuthHeader
import com.example.data.DepinNodeRole
import com.example.data.ProbeResult
import com.example.ui.theme.EmeraldSignal
import com.example.ui.theme.CrimsonAlert
import com.example.ui.theme.GlassSoftBorder
import com.example.ui.theme.NordicCyan
import com.example.ui.theme.ObsidianVoid
import com.example.ui.theme.RuneAmber
import kotlin.text.startsWith
import kotlin.text.trim

// Body of the setup wizard panel: draws the current wizard step and any validation message.
@Composable
private fun ColumnScope.NodeSetupWizardColumnContent(
    isExecutiveOwner: Boolean,
    endpointPresets: List<String>,
    isTestingHandshake: Boolean,
    onTestNodeHandshake: (url: String, expectedHttp: Int, bearerAuth: Boolean) -> Unit,
    probePreview: ProbeResult?,
    step: MutableIntState,
    phoneOnlyMode: MutableState<Boolean>,
    entertainmentBotName: MutableState<String>,
    nodeLabel: MutableState<String>,
    region: MutableState<String>,
    nodeRole: MutableState<DepinNodeRole>,
    validationError: MutableState<String?>,
    endpointUrl: MutableState<String>,
    authHeader: MutableState<DepinAuthHeader>,
    apiKey: MutableState<String>,
    onGenerateKey: () -> String,
    optedInIdleRelay: MutableState<Boolean>,
    acceptedTerms: MutableState<Boolean>,
    onCompleteOnboarding: (
        nodeLabel: String,
        endpoint: String,
        role: String,
        region: String,
        authHeader: DepinAuthHeader,
        apiKey: String,
        optedIn: Boolean,
        incentivesAccepted: Boolean,
        isPhoneOnly: Boolean,
        entertainmentBotName: String
    ) -> Unit
) {
    // The validation message is drawn inside this column after the step content, so it shows under
    // whichever step is current and stays until some button overwrites or clears it.
    Column(
        modifier = Modifier.padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // Only 0, 1 and 2 have branches and there is no else, so any other step value draws no
        // step content and only the validation message can appear.
        when (step.intValue) {
                    // Mode selection step, and the only step where the bot name, node label,
                    // region and role can be edited.
                    0 -> {
                        Text("1. Choose Build Mode & Companion", style = MaterialTheme.typography.titleLarge)
                        // The executive owner flag changes only this helper text; the fields and
                        // validation that follow are the same for both kinds of user.
                        Text(
                            if (isExecutiveOwner) "Bind your sovereign node or run in phone micro-node mode to feed the central Hive Line." else "Start immediately using only your phone's idle compute & internet (no API keys needed), or bring your own HTTPS DePIN nodes (BYOK) to scale your Power Multiplier.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall
                        )

                        Text("Deployment Mode", color = NordicCyan, style = MaterialTheme.typography.labelSmall)
                        // The two chips both read phoneOnlyMode, one selected when it is true and
                        // the other when false, so exactly one is always highlighted. Each has
                        // weight 1f, so they split the row width equally after the 8 dp gap.
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            FilterChip(
                                selected = phoneOnlyMode.value,
                                onClick = { phoneOnlyMode.value = true },
                                label = phoneModeLabel,
                                modifier = Modifier
                                    .weight(1f)
                                    .testTag("wizard_mode_phone")
                            )
                            FilterChip(
                                selected = !phoneOnlyMode.value,
                                onClick = { phoneOnlyMode.value = false },
                                label = byokModeLabel,
                                modifier = Modifier
                                    .weight(1f)
                                    .testTag("wizard_mode_byok")
                            )
                        }

                        // The bot name is asked for in both modes; blank input is allowed here and
                        // is replaced with a default only when onboarding completes.
                        OutlinedTextField(
                            value = entertainmentBotName.value,
                            onValueChange = { entertainmentBotName.value = it },
                            modifier = Modifier.fillMaxWidth().testTag("wizard_bot_name"),
                            label = botNameLabel,
                            singleLine = true
                        )

                        // Label, region and role fields are hidden in phone-only mode, but their
                        // states keep any earlier values; the finish handler ignores the label in
                        // that mode and sends region and role as they stand.
                        if (!phoneOnlyMode.value) {
                            OutlinedTextField(
                                value = nodeLabel.value,
                                onValueChange = { nodeLabel.value = it },
                                modifier = Modifier.fillMaxWidth().testTag("wizard_node_label"),
                                label = nodeLabelField,
                                singleLine = true
                            )

                            OutlinedTextField(
                                value = region.value,
                                onValueChange = { region.value = it },
                                modifier = Modifier.fillMaxWidth(),
                                label = regionField,
                                singleLine = true
                            )

                            Text("Node Capability Role", color = NordicCyan, style = MaterialTheme.typography.labelSmall)
                            // One chip per DepinNodeRole entry, in enum declaration order; a chip
                            // is selected when its role equals the stored value, so tapping one
                            // deselects the others.
                            LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                items(DepinNodeRole.entries) { role ->
                                    FilterChip(
                                        selected = nodeRole.value == role,
                                        onClick = { nodeRole.value = role },
                                        label = { Text(nodeRoleLabel(role)) }
                                    )
                                }
                            }
                        }

                        // In BYOK mode the label is trimmed before the emptiness check, so a label
                        // of only spaces is rejected. Region and role are not checked, and
                        // phone-only mode needs nothing to proceed.
                        Button(
                            onClick = {
                                if (!phoneOnlyMode.value && nodeLabel.value.trim().isEmpty()) {
                                    validationError.value = "Please name your BYOK node or switch to Phone-Only Mode."
                                    return@Button
                                }
                                validationError.value = null
                                // Skip Endpoint (index 1) completely if in phone-only mode
                                step.intValue = if (phoneOnlyMode.value) 2 else 1
                            },
                            modifier = Modifier.fillMaxWidth().testTag("wizard_next_1"),
                            shape = RoundedCornerShape(12.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = NordicCyan,
                                contentColor = ObsidianVoid
                            )
                        ) {
                            // The button text follows the mode because the next step differs:
                            // phone-only goes straight to step 2, BYOK goes to the endpoint step.
                            Text(if (phoneOnlyMode.value) "Continue to Idle Relay Terms" else "Continue to Endpoint Handshake")
                        }
                    }

                    // Endpoint step, reachable only in BYOK mode because step 0 sends phone-only
                    // users directly to step 2.
                    1 -> {
                        Text("2. Bind BYOK HTTPS Endpoint", style = MaterialTheme.typography.titleLarge)
                        Text(
                            "Enter your personal Compute, Gateway, Storage, or Bandwidth HTTPS endpoint. Scaling nodes boosts your Epoch Power Multiplier (+0.35x per active node).",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall
                        )

                        // The raw text is stored untrimmed; trimming happens only in the Next
                        // check and in the finish payload.
                        OutlinedTextField(
                            value = endpointUrl.value,
                            onValueChange = { endpointUrl.value = it },
                            modifier = Modifier.fillMaxWidth().testTag("wizard_node_url"),
                            label = endpointUrlField,
                            singleLine = true
                        )

                        // Preset chips fill the URL field with the exact preset string. A chip
                        // counts as selected only on exact equality, so adding even a trailing
                        // space to the field deselects it.
                        LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                        items(endpointPresets) { preset ->
                                            FilterChip(
                                                selected = endpointUrl.value == preset,
                                                onClick = { endpointUrl.value = preset },
                                                label = {
                                                    Text(
                                                        preset.replace("https://", "").take(18),
                                                        style = MaterialTheme.typography.labelSmall
                                                    )
                                                }
                                            )
                                        }
                                    }

                        // The probe is delegated with the callback and the URL, error, header and
                        // key states. The button is disabled while isTestingHandshake is true,
                        // which prevents a second probe from starting while one is running.
                        OutlinedButton(
                            onClick = {
                                runEndpointHandshake(
                                    onTestNodeHandshake,
                                    endpointUrl,
                                    validationError,
                                    authHeader,
                                    apiKey
                                )
                            },
                            modifier = Modifier.fillMaxWidth().testTag("wizard_test_handshake"),
                            enabled = !isTestingHandshake
                        ) {
                            // While a probe runs, a 16 dp spinner takes the icon's place so the
                            // button keeps the same layout.
                            if (isTestingHandshake) {
                                CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                            } else {
                                Icon(Icons.Rounded.NetworkCheck, contentDescription = null, modifier = Modifier.size(16.dp))
                            }
                            Spacer(Modifier.width(6.dp))
                            Text("Run Live TLS Handshake Probe")
                        }

                        // The result card appears only once the caller supplies a non-null
                        // probePreview. Its border and status colour are emerald when isReachable
                        // is true and crimson otherwise.
                        probePreview?.let { probe ->
                            Surface(
                                modifier = Modifier.fillMaxWidth().border(
                                    1.dp,
                                    if (probe.isReachable) EmeraldSignal else CrimsonAlert,
                                    RoundedCornerShape(10.dp)
                                ),
                                shape = RoundedCornerShape(10.dp),
                                color = ObsidianVoid.copy(alpha = 0.7f)
                            ) {
                                Column(modifier = Modifier.padding(10.dp), verticalArrangement = Arrangement.Top) {
                                    // A reachable probe reports HTTP code and latency; a failed
                                    // probe shows errorMessage, or "Offline" when that is null.
                                    val status = if (probe.isReachable) {
                                        "NODE ONLINE · HTTP ${probe.httpCode} · ${probe.latencyMs}ms"
                                    } else {
                                        "PROBE FAILED · ${probe.errorMessage ?: "Offline"}"
                                    }
                                    Text(
                                        status,
                                        color = if (probe.isReachable) EmeraldSignal else CrimsonAlert,
                                        style = MaterialTheme.typography.labelSmall
                                    )
                                    // A null TLS protocol shows "Pending" and a null resolved IP
                                    // shows a dash, so the line renders for partial results too.
                                    Text(
                                        "TLS: ${probe.tlsProtocol ?: "Pending"} · IP: ${probe.resolvedIp ?: "—"}",
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                        style = MaterialTheme.typography.labelSmall
                                    )
                                }
                            }
                        }

                        // Back and Next share the row equally at weight 1f each.
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            // Going back does not clear validationError, so a message from this
                            // step stays visible on step 0.
                            OutlinedButton(
                                onClick = { step.intValue = 0 },
                                modifier = Modifier.weight(1f)
                            ) { backLabel() }
                            // Next does not require a successful probe; only the URL text is
                            // checked.
                            Button(
                                onClick = {
                                    val cleanUrl = endpointUrl.value.trim()
                                    if (cleanUrl.startsWith("https://") && cleanUrl.length >= 10) {
                                        validationError.value = null
                                        step.intValue = 2
                                    } else {
                                        validationError.value = "Enter a valid https:// node URL."
                                    }
                                },
                                modifier = Modifier.weight(1f).testTag("wizard_next_2"),
                                colors = ButtonDefaults.buttonColors(
                                    containerColor = NordicCyan,
                                    contentColor = ObsidianVoid
                                )
                            ) { nextTwoLabel() }
                        }
                    }

                    // Final step for both modes: auth settings for BYOK, then the relay opt-in and
                    // terms switches, then finish.
                    2 -> {
                        Text("3. Idle Hive Relay, Epochs & Terms", style = MaterialTheme.typography.titleLarge)
                        // The explanatory text depends only on the mode; this composable itself
                        // performs no key storage.
                        Text(
                            if (phoneOnlyMode.value) "Your phone generates a hardware-sealed Post-Quantum Micro-Node identity inside Android Keystore. No external API keys are required." else "Your BYOK node secret is sealed inside hardware Android Keystore (AES-256-GCM) and never uploaded in plaintext.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall
                        )

                        // Auth header chips and the key field appear only in BYOK mode; in
                        // phone-only mode the finish handler sends header NONE and an empty key
                        // whatever these states hold.
                        if (!phoneOnlyMode.value) {
                            Text("Auth Injection Header", color = NordicCyan, style = MaterialTheme.typography.labelSmall)
                            LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                items(DepinAuthHeader.entries) { header ->
                                    FilterChip(
                                        selected = authHeader.value == header,
                                        onClick = { authHeader.value = header },
                                        label = { Text(authHeaderLabel(header), style = MaterialTheme.typography.labelSmall) }
                                    )
                                }
                            }

                            // The key field is shown only for headers other than NONE. If the user
                            // switches back to NONE, apiKey keeps its text and is still sent
                            // trimmed on finish.
                            if (authHeader.value != DepinAuthHeader.NONE) {
                                OutlinedTextField(
                                    value = apiKey.value,
                                    onValueChange = { apiKey.value = it },
                                    modifier = Modifier.fillMaxWidth(),
                                    label = { Text("API Key") },
                                    leadingIcon = { Icon(Icons.Rounded.Lock, contentDescription = null) },
                                    trailingIcon = {
                                        IconButton(onClick = { apiKey.value = onGenerateKey() }) {
                                            // Tapping this trailing icon replaces whatever is in
                                            // the key field with the string returned by
                                            // onGenerateKey.
                                            Icon(KeyIcon, contentDescription = null)
                                        }
                                    },
                                    singleLine = true
                                )
                            }
                        }

                        // The two consent switches sit in one bordered card and write straight
                        // into their states; nothing is checked until finish is tapped.
                        Surface(
                            modifier = Modifier.fillMaxWidth().border(1.dp, GlassSoftBorder, RoundedCornerShape(14.dp)),
                            shape = RoundedCornerShape(14.dp),
                            color = ObsidianVoid.copy(alpha = 0.7f)
                        ) {
                            Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                                    Column(modifier = Modifier.weight(1f)) {
                                        // The title turns emerald when opted in and amber when
                                        // not, mirroring the switch beside it.
                                        Text(
                                            "Opt In: Idle Phone & BYOK Hive Relay",
                                            color = if (optedInIdleRelay.value) EmeraldSignal else RuneAmber,
                                            style = MaterialTheme.typography.titleSmall
                                        )
                                        Text(
                                            "When opted in, idle compute shards & bandwidth attestations relay to earn Hive Epochs, Points, and DePIN Credits redeemable for tasks. You can opt out anytime.",
                                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                                            style = MaterialTheme.typography.labelSmall
                                        )
                                    }
                                    // Opting in is required: finish refuses to proceed while this
                                    // switch is off.
                                    Switch(
                                        checked = optedInIdleRelay.value,
                                        onCheckedChange = { optedInIdleRelay.value = it },
                                        modifier = Modifier.testTag("wizard_optin_switch")
                                    )
                                }

                                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                                    Column(modifier = Modifier.weight(1f)) {
                                        Text("Hive Network Terms (v1.0-hive-idle)", color = NordicCyan, style = MaterialTheme.typography.labelMedium)
                                        Text(
                                            "Operator controls node scaling & spine opt-in/out; non-monetary points/credits; entertainment Odin & read-only Signal Lab.",
                                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                                            style = MaterialTheme.typography.labelSmall
                                        )
                                    }
                                    // Accepting the terms is also required, and it is checked only
                                    // after the opt-in check passes.
                                    Switch(
                                        checked = acceptedTerms.value,
                                        onCheckedChange = { acceptedTerms.value = it },
                                        modifier = Modifier.testTag("wizard_terms_switch")
                                    )
                                }
                            }
                        }

                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            // Back returns to step 0 in phone-only mode and to the endpoint step
                            // in BYOK mode, matching the forward path, and leaves any validation
                            // message in place.
                            OutlinedButton(
                                onClick = { step.intValue = if (phoneOnlyMode.value) 0 else 1 },
                                modifier = Modifier.weight(1f)
                            ) { backLabel() }

                            // The finish button has weight 1.4f against Back's 1f, so it takes
                            // about 58 percent (1.4 of 2.4) of the row width left after the 8 dp
                            // gap.
                            Button(
                                onClick = {
                                    if (!optedInIdleRelay.value) {
                                        validationError.value = "Opt in to idle phone & BYOK hive relay, or use direct module access."
                                        return@Button
                                    }
                                    if (!acceptedTerms.value) {
                                        validationError.value = "Accept network terms to bind your Hive Line."
                                        return@Button
                                    }
                                    validationError.value = null
                                    val payloadLabel = if (phoneOnlyMode.value) "sovereign_pocket" else nodeLabel.value.trim().ifEmpty { "hive_shard" }
                                    val payloadEp = if (phoneOnlyMode.value) "phone://local-node" else endpointUrl.value.trim()
                                    
                                    onCompleteOnboarding(
                                        payloadLabel,
                                        payloadEp,
                                        nodeRole.value.name,
                                        region.value.trim(),
                                        if (phoneOnlyMode.value) DepinAuthHeader.NONE else authHeader.value,
                                        if (phoneOnlyMode.value) "" else apiKey.value.trim(),
                                        optedInIdleRelay.value,
                                        acceptedTerms.value,
                                        phoneOnlyMode.value,
                                        entertainmentBotName.value.trim().ifEmpty { "Astra" }
                                    )
                                },
                                modifier = Modifier.weight(1.4f).testTag("wizard_finish_button"),
                                colors = ButtonDefaults.buttonColors(
                                    containerColor = EmeraldSignal,
                                    contentColor = ObsidianVoid
                                ),
                                shape = RoundedCornerShape(12.dp)
                            ) {
                                // The icon and text share the button content row, with a 6 dp
                                // spacer between them.
                                Icon(Icons.Rounded.CheckCircle, contentDescription = null, modifier = Modifier.size(18.dp))
                                Spacer(Modifier.width(6.dp))
                                Text(if (phoneOnlyMode.value) "Launch Micro-Node" else "Bind Node & Enter")
                            }
                        }
                    }
                }

        // A null message draws nothing; a non-null message appears in crimson under every step
        // until a later check sets or clears it.
        validationError.value?.let { error ->
            Text(error, color = CrimsonAlert, style = MaterialTheme.typography.bodySmall)
        }
    }
}

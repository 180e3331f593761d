/*
 * The node onboarding wizard, shown after sign-in until the node profile is complete. It creates
 * the wizard's form state once, with defaults that depend on whether the user is the executive
 * owner, and draws a fixed night-sky backdrop under a scrolling column that holds an owner header,
 * a step progress bar and the configuration panel. Step 0 picks phone-only or BYOK mode; step 1
 * takes and probes an HTTPS endpoint; step 2 collects auth, opt-in and terms. Each forward button
 * validates, then either writes validationError or clears it and moves the step. The probe runs
 * through onTestNodeHandshake and its outcome comes back as probePreview and isTestingHandshake,
 * while only the finish button calls onCompleteOnboarding. Because the state lives here, edits and
 * the current step survive recomposition.
 */
package com.example.ui.screens

import com.example.data.CitadelDefaults
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Hub
import androidx.compose.material.icons.rounded.Key
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.NetworkCheck
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.example.data.DepinAuthHeader
import com.example.data.DepinNodeRole
import com.example.data.ProbeResult
import com.example.network.LiveWeatherState
import com.example.network.WeatherMood
import com.example.security.NetworkUrlGuard
import com.example.ui.components.AtmosphericWeatherBackdrop
import com.example.ui.components.CitadelWindowPanel
import com.example.ui.theme.CrimsonAlert
import com.example.ui.theme.EmeraldSignal
import com.example.ui.theme.GlassSoftBorder
import com.example.ui.theme.MonolithSurface
import com.example.ui.theme.NordicCyan
import com.example.ui.theme.ObsidianVoid
import com.example.ui.theme.RuneAmber

/**
 * The wizard. onGenerateKey gives the first API key and each regenerated one;
 * onTestNodeHandshake(endpoint, header, apiKey) probes a BYOK endpoint; onCompleteOnboarding gets
 * the finished form (see onCompleteOnboardingClick); onSignOut is the header's SIGN OUT button.
 */
@Composable
fun NodeSetupWizardScreen(
    userEmail: String,
    isExecutiveOwner: Boolean,
    probePreview: ProbeResult?,
    isTestingHandshake: Boolean,
    onGenerateKey: () -> String,
    onTestNodeHandshake: (endpoint: String, header: DepinAuthHeader, apiKey: String) -> Unit,
    onCompleteOnboarding: (
        phoneOnlyMode: Boolean,
        optedInIdleRelay: Boolean,
        acceptedTermsV1: Boolean,
        entertainmentBotName: String,
        phoneNodeLabel: String,
        endpointUrl: String,
        nodeRole: DepinNodeRole,
        sliceClass: String,
        authHeader: DepinAuthHeader,
        apiKey: String,
    ) -> Unit,
    onSignOut: () -> Unit,
) {
    // The step index starts at zero; the header, the progress bar and the panel all read it.
    var step by remember { mutableIntStateOf(0) }
    // Each remember block below has no key, so its initial value is computed only on first
    // composition; if isExecutiveOwner changes later, these defaults stay as they were.
    var phoneOnlyMode by remember { mutableStateOf(!isExecutiveOwner) }
    var entertainmentBotName by remember { mutableStateOf("Odin Companion") }

    var nodeLabel by remember {
        mutableStateOf(if (isExecutiveOwner) "My Sovereign Hive Node" else "My Custom DePIN Node")
    }
    var nodeRole by remember { mutableStateOf(DepinNodeRole.COMPUTE_AI) }
    var region by remember { mutableStateOf("us-east") }
    var endpointUrl by remember {
        mutableStateOf(if (isExecutiveOwner) "https://os.sovereign-hub.example/" else CitadelDefaults.probeTraceUrl)
    }
    var authHeader by remember { mutableStateOf(DepinAuthHeader.BEARER) }
    // The key generator runs once, when the holder is first created, not on every recomposition; a
    // fresh key afterwards needs an explicit write to apiKey.
    var apiKey by remember { mutableStateOf(onGenerateKey()) }
    var optedInIdleRelay by remember { mutableStateOf(true) }
    var acceptedTerms by remember { mutableStateOf(true) }
    // Null means no validation message is currently shown.
    var validationError by remember { mutableStateOf<String?>(null) }

    // This list is keyed on isExecutiveOwner, so unlike the form defaults above, it is rebuilt
    // when that flag changes. Each pair holds a display label and a URL.
    val endpointPresets = remember(isExecutiveOwner) {
        if (isExecutiveOwner) listOf(
            "os.sovereign-hub.example" to "https://os.sovereign-hub.example/",
            "space.sovereign-hub.example" to "https://space.sovereign-hub.example/",
            "${CitadelDefaults.probeAddress} Trace" to CitadelDefaults.probeTraceUrl
        ) else listOf(
            "${CitadelDefaults.probeAddress} Trace" to CitadelDefaults.probeTraceUrl,
            "DoH Privacy DNS" to "https://cloudflare-dns.com/dns-query",
            "Solana RPC" to "https://api.mainnet-beta.solana.com/health"
        )
    }

    // The handlers below check the form and pass it on to the caller's callbacks. When a check
    // fails, they write a message into validationError and return early. Otherwise they clear it
    // before calling the callback, so an earlier message does not stay on screen after a successful
    // click. The callbacks receive trimmed strings and enum values.

    // Probes the endpoint of step 1 once it passes the URL guard.
    fun runEndpointHandshake() {
        val endpoint = endpointUrl.trim()
        if (!NetworkUrlGuard.isSafeWebNavigationUrl(endpoint)) {
            validationError = "Endpoint must be a valid public https:// URL."
            return
        }
        // The error is cleared only after the check passes, so an earlier rejection message goes away
        // on the next valid click.
        validationError = null
        onTestNodeHandshake(endpoint, authHeader, apiKey)
    }

    // Hands every onboarding field to onCompleteOnboarding in one call, after a single consent check.
    fun onCompleteOnboardingClick() {
        // Only the idle-relay opt-in requires accepted terms. With the relay off, completion goes
        // ahead whether or not the terms were accepted.
        if (optedInIdleRelay && !acceptedTerms) {
            validationError = "Accept Terms v1.0-hive-idle to opt in, or toggle Idle Relay OFF to enter opted out."
            return
        }
        validationError = null
        // Arguments are matched by position, so the trimmed region fills the sliceClass slot and
        // becomes "global" when it trims to empty, for example "  " becomes "global". A blank bot name
        // becomes "Odin Companion" in the same way.
        onCompleteOnboarding(
            phoneOnlyMode,
            optedInIdleRelay,
            acceptedTerms,
            entertainmentBotName.trim()
                .ifBlank { "Odin Companion" },
            nodeLabel.trim(),
            // Phone-only mode sends no endpoint URL, no auth header and no key.
            if (phoneOnlyMode) "" else endpointUrl.trim(),
            nodeRole,
            region.trim().ifEmpty { "global" },
            if (phoneOnlyMode) DepinAuthHeader.NONE else authHeader,
            if (phoneOnlyMode) "" else apiKey.trim(),
        )
    }

    // The Scaffold's padding values inset the whole list inside the scaffold area.
    Scaffold(
        containerColor = ObsidianVoid
    ) { paddingValues ->
        // The Box stacks its children in order, so the backdrop is drawn first and the column scrolls
        // over it.
        Box(modifier = Modifier.fillMaxSize()) {
            // A fresh LiveWeatherState is built on every recomposition with a clear night mood and
            // isDay false, so this screen always shows the night look and never follows the live
            // weather.
            AtmosphericWeatherBackdrop(
                weather = LiveWeatherState(mood = WeatherMood.CLEAR_NIGHT, isDay = false),
                modifier = Modifier.fillMaxSize(),
            )

            // The contentPadding insets the items within the scrolling area, and spacedBy puts 14dp
            // between items.
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(paddingValues),
                contentPadding = PaddingValues(horizontal = 20.dp, vertical = 18.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                item {
                    OwnerHeaderItem(onSignOut, isExecutiveOwner, userEmail, step)
                }
                item {
                    // Fraction of the three wizard steps reached so far.
                    val progress = remember { { (step + 1) / 3.0f } }
                    // The remembered lambda reads step each time it is invoked, so the bar follows
                    // the current step instead of the step at first composition. Step 0 gives 1/3 ≈
                    // 0.33, step 1 gives ≈ 0.67 and step 2 gives 1.0.
                    LinearProgressIndicator(
                        progress = progress,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(6.dp)
                            .clip(RoundedCornerShape(3.dp)),
                        color = NordicCyan,
                        trackColor = MonolithSurface
                    )
                }
                item {
                    CitadelWindowPanel(title = "HIVE NODE CONFIGURATION", accent = NordicCyan) {
                        // The validation message is drawn inside this column after the step content, so it shows under
                        // whichever step is current and stays until some button overwrites or clears it.
                        Column(
                            modifier = Modifier.padding(18.dp),
                            verticalArrangement = Arrangement.spacedBy(12.dp)
                        ) {
                            // Only 0, 1 and 2 have branches and there is no else, so any other step value draws no
                            // step content and only the validation message can appear.
                            when (step) {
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
                                            selected = phoneOnlyMode,
                                            onClick = { phoneOnlyMode = true },
                                            label = { Text("Phone-Only Micro-Node") },
                                            modifier = Modifier
                                                .weight(1f)
                                                .testTag("wizard_mode_phone")
                                        )
                                        FilterChip(
                                            selected = !phoneOnlyMode,
                                            onClick = { phoneOnlyMode = false },
                                            label = { Text("BYOK HTTPS Node") },
                                            modifier = Modifier
                                                .weight(1f)
                                                .testTag("wizard_mode_byok")
                                        )
                                    }

                                    // The bot name is asked for in both modes; blank input is allowed here and
                                    // is replaced with a default only when onboarding completes.
                                    OutlinedTextField(
                                        value = entertainmentBotName,
                                        onValueChange = { entertainmentBotName = it },
                                        modifier = Modifier.fillMaxWidth().testTag("wizard_bot_name"),
                                        label = { Text("Companion Bot Name") },
                                        singleLine = true
                                    )

                                    // Label, region and role fields are hidden in phone-only mode, but their
                                    // states keep any earlier values; the finish handler sends label, region
                                    // and role as they stand.
                                    if (!phoneOnlyMode) {
                                        OutlinedTextField(
                                            value = nodeLabel,
                                            onValueChange = { nodeLabel = it },
                                            modifier = Modifier.fillMaxWidth().testTag("wizard_node_label"),
                                            label = { Text("Node Label") },
                                            singleLine = true
                                        )

                                        OutlinedTextField(
                                            value = region,
                                            onValueChange = { region = it },
                                            modifier = Modifier.fillMaxWidth(),
                                            label = { Text("Region / Slice Class") },
                                            singleLine = true
                                        )

                                        Text("Node Capability Role", color = NordicCyan, style = MaterialTheme.typography.labelSmall)
                                        // One chip per DepinNodeRole entry, in enum declaration order; a chip
                                        // is selected when its role equals the stored value, so tapping one
                                        // deselects the others.
                                        LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                            items(DepinNodeRole.entries) { role ->
                                                FilterChip(
                                                    selected = nodeRole == role,
                                                    onClick = { nodeRole = role },
                                                    label = { Text(role.label) }
                                                )
                                            }
                                        }
                                    }

                                    // In BYOK mode the label is trimmed before the emptiness check, so a label
                                    // of only spaces is rejected. Region and role are not checked, and
                                    // phone-only mode needs nothing to proceed.
                                    Button(
                                        onClick = {
                                            if (!phoneOnlyMode && nodeLabel.trim().isEmpty()) {
                                                validationError = "Please name your BYOK node or switch to Phone-Only Mode."
                                                return@Button
                                            }
                                            validationError = null
                                            // Skip Endpoint (index 1) completely if in phone-only mode
                                            step = if (phoneOnlyMode) 2 else 1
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
                                        Text(if (phoneOnlyMode) "Continue to Idle Relay Terms" else "Continue to Endpoint Handshake")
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
                                        value = endpointUrl,
                                        onValueChange = { endpointUrl = it },
                                        modifier = Modifier.fillMaxWidth().testTag("wizard_node_url"),
                                        label = { Text("Node HTTPS URL") },
                                        singleLine = true
                                    )

                                    // Preset chips fill the URL field with the preset URL and show its label. A chip
                                    // counts as selected only on exact equality, so adding even a trailing
                                    // space to the field deselects it.
                                    LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                        items(endpointPresets) { preset ->
                                            FilterChip(
                                                selected = endpointUrl == preset.second,
                                                onClick = { endpointUrl = preset.second },
                                                label = {
                                                    Text(
                                                        preset.first,
                                                        style = MaterialTheme.typography.labelSmall
                                                    )
                                                }
                                            )
                                        }
                                    }

                                    // The probe checks the URL, then hands it with the header and key to
                                    // onTestNodeHandshake. The button is disabled while isTestingHandshake is true,
                                    // which prevents a second probe from starting while one is running.
                                    OutlinedButton(
                                        onClick = { runEndpointHandshake() },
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
                                            onClick = { step = 0 },
                                            modifier = Modifier.weight(1f)
                                        ) { Text("Back") }
                                        // Next does not require a successful probe; only the URL text is
                                        // checked.
                                        Button(
                                            onClick = {
                                                val cleanUrl = endpointUrl.trim()
                                                if (cleanUrl.startsWith("https://") && cleanUrl.length >= 10) {
                                                    validationError = null
                                                    step = 2
                                                } else {
                                                    validationError = "Enter a valid https:// node URL."
                                                }
                                            },
                                            modifier = Modifier.weight(1f).testTag("wizard_next_2"),
                                            colors = ButtonDefaults.buttonColors(
                                                containerColor = NordicCyan,
                                                contentColor = ObsidianVoid
                                            )
                                        ) { Text("Continue to Idle Relay Terms") }
                                    }
                                }

                                // Final step for both modes: auth settings for BYOK, then the relay opt-in and
                                // terms switches, then finish.
                                2 -> {
                                    Text("3. Idle Hive Relay, Epochs & Terms", style = MaterialTheme.typography.titleLarge)
                                    // The explanatory text depends only on the mode; this composable itself
                                    // performs no key storage.
                                    Text(
                                        if (phoneOnlyMode) "Your phone generates a hardware-sealed Post-Quantum Micro-Node identity inside Android Keystore. No external API keys are required." else "Your BYOK node secret is sealed inside hardware Android Keystore (AES-256-GCM) and never uploaded in plaintext.",
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                        style = MaterialTheme.typography.bodySmall
                                    )

                                    // Auth header chips and the key field appear only in BYOK mode; in
                                    // phone-only mode the finish handler sends header NONE and an empty key
                                    // whatever these states hold.
                                    if (!phoneOnlyMode) {
                                        Text("Auth Injection Header", color = NordicCyan, style = MaterialTheme.typography.labelSmall)
                                        LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                            items(DepinAuthHeader.entries) { header ->
                                                FilterChip(
                                                    selected = authHeader == header,
                                                    onClick = { authHeader = header },
                                                    label = { Text(header.label, style = MaterialTheme.typography.labelSmall) }
                                                )
                                            }
                                        }

                                        // The key field is shown only for headers other than NONE. If the user
                                        // switches back to NONE, apiKey keeps its text and is still sent
                                        // trimmed on finish.
                                        if (authHeader != DepinAuthHeader.NONE) {
                                            OutlinedTextField(
                                                value = apiKey,
                                                onValueChange = { apiKey = it },
                                                modifier = Modifier.fillMaxWidth(),
                                                label = { Text("API Key") },
                                                leadingIcon = { Icon(Icons.Rounded.Lock, contentDescription = null) },
                                                trailingIcon = {
                                                    IconButton(onClick = { apiKey = onGenerateKey() }) {
                                                        // Tapping this trailing icon replaces whatever is in
                                                        // the key field with the string returned by
                                                        // onGenerateKey.
                                                        Icon(Icons.Rounded.Key, contentDescription = null)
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
                                                        color = if (optedInIdleRelay) EmeraldSignal else RuneAmber,
                                                        style = MaterialTheme.typography.titleSmall
                                                    )
                                                    Text(
                                                        "When opted in, idle compute shards & bandwidth attestations relay to earn Hive Epochs, Points, and DePIN Credits redeemable for tasks. You can opt out anytime.",
                                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                                        style = MaterialTheme.typography.labelSmall
                                                    )
                                                }
                                                // Opting in is optional: with this switch off, finish goes
                                                // ahead opted out.
                                                Switch(
                                                    checked = optedInIdleRelay,
                                                    onCheckedChange = { optedInIdleRelay = it },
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
                                                // Accepting the terms is required only when opting in; finish
                                                // checks it then.
                                                Switch(
                                                    checked = acceptedTerms,
                                                    onCheckedChange = { acceptedTerms = it },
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
                                            onClick = { step = if (phoneOnlyMode) 0 else 1 },
                                            modifier = Modifier.weight(1f)
                                        ) { Text("Back") }

                                        // The finish button has weight 1.4f against Back's 1f, so it takes
                                        // about 58 percent (1.4 of 2.4) of the row width left after the 8 dp
                                        // gap.
                                        Button(
                                            onClick = { onCompleteOnboardingClick() },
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
                                            Text(if (phoneOnlyMode) "Launch Micro-Node" else "Bind Node & Enter")
                                        }
                                    }
                                }
                            }

                            // A null message draws nothing; a non-null message appears in crimson under every step
                            // until a later check sets or clears it.
                            validationError?.let { error ->
                                Text(error, color = CrimsonAlert, style = MaterialTheme.typography.bodySmall)
                            }
                        }
                    }
                }
            }
        }
    }
}

// Header row of the setup list: node icon, setup title, step counter and the sign-out button.
@Composable
private fun OwnerHeaderItem(onSignOut: () -> Unit, isExecutiveOwner: Boolean, userEmail: String, step: Int) {
    // SpaceBetween pushes the icon-and-text group to the start and the sign-out button to the far
    // end of the full-width row.
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // A 42dp circle filled with NordicCyan at 16% alpha forms a faint badge behind the
            // full-colour icon.
            Box(
                modifier = Modifier
                    .size(42.dp)
                    .clip(CircleShape)
                    .background(NordicCyan.copy(alpha = 0.16f)),
                contentAlignment = Alignment.Center
            ) {
                // A null contentDescription keeps screen readers from announcing the icon, leaving
                // the title text to describe the item.
                Icon(Icons.Rounded.Hub, contentDescription = null, tint = NordicCyan)
            }
            Column {
                Text(
                    text = if (isExecutiveOwner) "HIVE LINE NODE SETUP" else "OUTSIDE HIVE & MICRO-NODE SETUP",
                    color = NordicCyan,
                    style = MaterialTheme.typography.titleMedium
                )
                // The step state is zero-based, so a value of 0 shows "STEP 1 OF 3". The total of
                // 3 is fixed here. A blank or whitespace-only email shows "OPERATOR".
                Text(
                    text = "STEP ${step + 1} OF 3 · ${userEmail.ifBlank { "OPERATOR" }}",
                    color = RuneAmber,
                    style = MaterialTheme.typography.labelSmall
                )
            }
        }
        // The button only invokes onSignOut, so the sign-out work happens wherever the caller's
        // lambda does it.
        TextButton(onClick = onSignOut) { Text("SIGN OUT", color = MaterialTheme.colorScheme.error) }
    }
}

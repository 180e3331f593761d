/*
 * Finishes setup: builds the endpoint pool, saves the updated profile, then updates relay state,
 * hides the wizard, recomputes the DAG snapshot, announces the node when opted in and sets a
 * status message. The multiplier is computed from the full pool, so a custom node counts toward
 * it.
 */
package com.example.ui

import com.example.data.DepinProfileRecord
import com.example.data.EdgeEndpoint
import com.example.network.DeviceComputeTelemetry
import kotlinx.coroutines.CoroutineScope

class SaveProfileAndEnter(
    private val viewModel: ValhallaViewModel,
    private val usingPhoneOnly: Boolean,
    private val customLabel: String,
    private val customUrl: String,
    private val telemetry: DeviceComputeTelemetry,
    private val effectiveOptIn: Boolean,
    private val cleanBot: String,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        val cur = (viewModel.customEndpointsState.value as? DataUiState.Success)?.data ?: emptyList()
        // Phone-only mode keeps the existing endpoints; otherwise the wizard's node is appended
        // under id "wiz".
        val pool = if (usingPhoneOnly) {
            cur
        } else {
            cur + EdgeEndpoint(
                id = "wiz",
                label = customLabel,
                url = customUrl,
            )
        }
        val existing = viewModel.depinProfileState.value
        val multiplierPct = viewModel.computePowerMultiplierPct(pool, telemetry)
        // An existing profile keeps its other fields; with none, a fresh record for the current
        // user is the base.
        val profile = (existing ?: DepinProfileRecord(
            userId = viewModel.currentUserId
        )).copy(
            userId = viewModel.currentUserId,
            onboardingComplete = true,
            phoneOnlyMode = usingPhoneOnly,
            optedInIdleRelay = effectiveOptIn,
            acceptedTermsVersion = if (effectiveOptIn) "v1.0-hive-idle" else "declined",
            powerMultiplierPct = multiplierPct,
            entertainmentBotName = cleanBot
        )
        viewModel.repository.saveDepinProfile(profile)
        // Executive owners get auto-relay regardless of the opt-in.
        viewModel._microNodeRelay.value = viewModel._microNodeRelay.value.copy(
            autoRelayEnabled = (viewModel.isExecutiveOwner() || effectiveOptIn),
            telemetry = telemetry
        )
        viewModel._forceShowSetupWizard.value = false
        viewModel.recomputeDagSnapshot()
        if (effectiveOptIn) {
            // Phone-only announces the login micro-node's vault id; otherwise the custom label and
            // URL.
            viewModel.feedHiveLineBeacon(
                if (usingPhoneOnly) "Phone Micro-Node" else customLabel,
                if (usingPhoneOnly) "device-vault://${viewModel.loginMicroNode.value.nodeId}" else customUrl
            )
        }
        // A custom node gets the bound message whether or not the user opted in.
        viewModel._actionMessage.value = if (usingPhoneOnly) {
            if (effectiveOptIn) {
                "Phone Micro-Node active (${profile.powerMultiplierLabel} power · Epoch 1)."
            } else {
                "Phone workspace ready (Idle Relay opted out)."
            }
        } else {
            "BYOK node $customLabel bound (${profile.powerMultiplierLabel} power)."
        }
    }
}

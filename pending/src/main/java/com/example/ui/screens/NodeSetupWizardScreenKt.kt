/*
 * Wires the node setup wizard's screen to state holders that the caller owns and passes in as
 * MutableState objects. The composable and its child builders read and write these shared holders,
 * so an edit made in one place shows up in every reader on its next recomposition. Small read and
 * write helpers wrap the holders' values. The composable layers a fixed night-sky backdrop under a
 * scrolling column that holds an owner header, a step progress bar and the configuration panel.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import com.example.data.DepinAuthHeader
import com.example.data.ProbeResult
import com.example.network.LiveWeatherState
import com.example.network.WeatherMood
import com.example.ui.components.AtmosphericWeatherBackdrop
import com.example.ui.components.CitadelWindowPanel
import com.example.ui.theme.nordicCyan
import com.example.ui.theme.monolithSurface

// Accessors for the onboarding wizard's state holders.

internal fun writeEndpointUrl(endpointUrlDelegate: MutableState<String>, value: String) {
    // Setting the value notifies Compose, so every composable that read this holder during
    // composition recomposes with the new URL.
    endpointUrlDelegate.value = value
}

/**
 * Reading the value inside a composable subscribes that composable to later writes of this holder.
 */
internal fun readAuthHeader(authHeaderDelegate: MutableState<DepinAuthHeader>): DepinAuthHeader =
    authHeaderDelegate.value

internal fun writeAuthHeader(authHeaderDelegate: MutableState<DepinAuthHeader>, value: DepinAuthHeader) {
    authHeaderDelegate.value = value
}

/**
 * Private helpers are visible only within this file, while the internal ones above can be called
 * from anywhere in the module.
 */
private fun readApiKey(apiKeyDelegate: MutableState<String>): String = apiKeyDelegate.value

private fun writeApiKey(apiKeyDelegate: MutableState<String>, value: String) {
    apiKeyDelegate.value = value
}

private fun readOptedInIdleRelay(optedInIdleRelayDelegate: MutableState<Boolean>): Boolean =
    optedInIdleRelayDelegate.value

private fun writeOptedInIdleRelay(optedInIdleRelayDelegate: MutableState<Boolean>, value: Boolean) {
    optedInIdleRelayDelegate.value = value
}

private fun readAcceptedTerms(acceptedTermsDelegate: MutableState<Boolean>): Boolean =
    acceptedTermsDelegate.value

private fun writeAcceptedTerms(acceptedTermsDelegate: MutableState<Boolean>, value: Boolean) {
    acceptedTermsDelegate.value = value
}

private fun readValidationError(validationErrorDelegate: MutableState<String>): String =
    validationErrorDelegate.value

private fun writeValidationError(validationErrorDelegate: MutableState<String>, value: String) {
    validationErrorDelegate.value = value
}

// Main body of the wizard: weather backdrop, progress bar and the node configuration panel.
@Composable
fun NodeSetupWizardContent(
    isExecutiveOwner: Boolean,
    userEmail: String,
    onSignOut: () -> Unit,
    endpointPresets: List<Any?>,
    isTestingHandshake: Boolean,
    onTestNodeHandshake: (Any?, Any?, Any?) -> Unit,
    probePreview: ProbeResult,
    onGenerateKey: () -> Unit,
    onCompleteOnboarding: (Any?, Any?, Any?, Any?, Any?, Any?, Any?, Any?, Any?, Any?) -> Unit,
    stepDelegate: MutableIntState,
    phoneOnlyModeDelegate: MutableState<Boolean>,
    entertainmentBotNameDelegate: MutableState<String>,
    nodeLabelDelegate: MutableState<String>,
    regionDelegate: MutableState<String>,
    nodeRoleDelegate: MutableState<String>,
    validationErrorDelegate: MutableState<String>,
    endpointUrlDelegate: MutableState<String>,
    authHeaderDelegate: MutableState<DepinAuthHeader>,
    apiKeyDelegate: MutableState<String>,
    optedInIdleRelayDelegate: MutableState<Boolean>,
    acceptedTermsDelegate: MutableState<Boolean>,
    innerPadding: PaddingValues
) {
    // The Box stacks its children in order, so the backdrop is drawn first and the column scrolls
    // over it.
    Box(modifier = Modifier.fillMaxSize()) {
        // A fresh LiveWeatherState is built on every recomposition with a clear night mood and
        // isDay false, so this screen always shows the night look and never follows the live
        // weather.
        AtmosphericWeatherBackdrop(
            state = LiveWeatherState(mood = WeatherMood.CLEAR_NIGHT, isDay = false),
            modifier = Modifier.fillMaxSize(),
        )

        // The innerPadding modifier keeps the whole list inside the insets the caller passes in.
        // The contentPadding insets the items within the scrolling area, and spacedBy puts 14dp
        // between items.
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding),
            contentPadding = PaddingValues(horizontal = 20.dp, vertical = 18.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            item {
                // The header receives the same step holder as the panel, so a step change made in
                // one of them appears in the other.
                ownerHeaderItem(onSignOut, isExecutiveOwner, userEmail, stepDelegate)
            }
            item {
                // Fraction of the three wizard steps reached so far.
                val progress = remember { { (readStep(stepDelegate) + 1) / 3.0f } }
                // The remembered lambda calls readStep each time it is invoked, so the bar follows
                // the current step instead of the step at first composition. Step 0 gives 1/3 ≈
                // 0.33, step 1 gives ≈ 0.67 and step 2 gives 1.0.
                LinearProgressIndicator(
                    progress = progress,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(6.dp)
                        .clip(RoundedCornerShape(3.dp)),
                    color = nordicCyan,
                    trackColor = monolithSurface
                )
            }
            item {
                CitadelWindowPanel(title = "HIVE NODE CONFIGURATION", accent = nordicCyan) {
                    // Arguments are passed by position. Six consecutive MutableState<String>
                    // holders, from entertainmentBotNameDelegate to endpointUrlDelegate, would
                    // still compile if swapped and would quietly bind the wrong fields. Any
                    // reordering must match the parameter order of nodeConfigPanelContent.
                    nodeConfigPanelContent(
                        isExecutiveOwner,
                        endpointPresets,
                        isTestingHandshake,
                        onTestNodeHandshake,
                        probePreview,
                        stepDelegate,
                        phoneOnlyModeDelegate,
                        entertainmentBotNameDelegate,
                        nodeLabelDelegate,
                        regionDelegate,
                        nodeRoleDelegate,
                        validationErrorDelegate,
                        endpointUrlDelegate,
                        authHeaderDelegate,
                        apiKeyDelegate,
                        onGenerateKey,
                        optedInIdleRelayDelegate,
                        acceptedTermsDelegate,
                        onCompleteOnboarding
                    )
                }
            }
        }
    }
}

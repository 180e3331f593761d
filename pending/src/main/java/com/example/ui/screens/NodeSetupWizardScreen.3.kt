/*
 * Checks wizard input held in Compose MutableState holders and passes it on to callbacks supplied
 * by the caller. Each handler reads the state through the accessor functions listed above. When a
 * check fails, it writes a message into the validation-error state and returns early. Otherwise it
 * clears that error before calling its callback, so an earlier message does not stay on screen
 * after a successful click. The callbacks receive trimmed strings and enum values, never the state
 * holders.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState
import com.example.data.DepinAuthHeader
import com.example.data.DepinNodeRole
import com.example.security.NetworkUrlGuard

// Click handlers for the handshake test and onboarding completion of the node setup wizard.
// The state accessors they use are declared with the rest of NodeSetupWizardScreen:
//   private fun isPhoneOnlyMode(phoneOnlyModeState: MutableState<Boolean>): Boolean
//   private fun entertainmentBotNameOf(entertainmentBotNameState: MutableState<String>): String
//   private fun nodeLabelOf(nodeLabelState: MutableState<String>): String
//   fun nodeRoleOf(nodeRoleState: MutableState<DepinNodeRole>): DepinNodeRole
//   private fun regionOf(regionState: MutableState<String>): String
//   fun endpointUrlOf(endpointUrlState: MutableState<String>): String
//   fun authHeaderOf(authHeaderState: MutableState<DepinAuthHeader>): DepinAuthHeader
//   private fun apiKeyOf(apiKeyState: MutableState<String>): String
//   private fun isOptedInIdleRelay(optedInIdleRelayState: MutableState<Boolean>): Boolean
//   private fun isAcceptedTerms(acceptedTermsState: MutableState<Boolean>): Boolean
//   private fun setValidationError(validationErrorState: MutableState<String?>, message: String?)

@Suppress("LongMethod", "UNUSED_PARAMETER")
private fun onTestHandshakeClick(
    onTestNodeHandshake: (endpoint: String, header: DepinAuthHeader, apiKey: String) -> Unit,
    endpointUrlState: MutableState<String>,
    validationErrorState: MutableState<String?>,
    authHeaderState: MutableState<DepinAuthHeader>,
    apiKeyState: MutableState<String>
) {
    val endpoint = endpointUrlOf(endpointUrlState).trim()
    if (!NetworkUrlGuard.isSafeWebNavigationUrl(endpoint)) {
        setValidationError(validationErrorState, "Endpoint must be a valid public https:// URL.")
        return
    }
    // The error is cleared only after the check passes, so an earlier rejection message goes away
    // on the next valid click.
    setValidationError(validationErrorState, null)
    onTestNodeHandshake(endpoint, authHeaderOf(authHeaderState), apiKeyOf(apiKeyState))
}

/**
 * Reads every onboarding field from its state holder and hands all of them to onCompleteOnboarding
 * in one call, after a single consent check.
 */
@Suppress("LongMethod", "UNUSED_PARAMETER")
private fun onCompleteOnboardingClick(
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
        apiKey: String
    ) -> Unit,
    optedInIdleRelayState: MutableState<Boolean>,
    acceptedTermsState: MutableState<Boolean>,
    validationErrorState: MutableState<String?>,
    phoneOnlyModeState: MutableState<Boolean>,
    entertainmentBotNameState: MutableState<String>,
    nodeLabelState: MutableState<String>,
    endpointUrlState: MutableState<String>,
    nodeRoleState: MutableState<DepinNodeRole>,
    regionState: MutableState<String>,
    authHeaderState: MutableState<DepinAuthHeader>,
    apiKeyState: MutableState<String>
) {
    // Only the idle-relay opt-in requires accepted terms. With the relay off, completion goes
    // ahead whether or not the terms were accepted.
    if (isOptedInIdleRelay(optedInIdleRelayState) && !isAcceptedTerms(acceptedTermsState)) {
        setValidationError(
            validationErrorState,
            "Accept Terms v1.0-hive-idle to opt in, or toggle Idle Relay OFF to enter opted out."
        )
        return
    }
    setValidationError(validationErrorState, null)
    // Arguments are matched by position, so the trimmed region fills the sliceClass slot and
    // becomes "global" when it trims to empty, for example "  " becomes "global". A blank bot name
    // becomes "Odin Companion" in the same way.
    onCompleteOnboarding(
        isPhoneOnlyMode(phoneOnlyModeState),
        isOptedInIdleRelay(optedInIdleRelayState),
        isAcceptedTerms(acceptedTermsState),
        entertainmentBotNameOf(entertainmentBotNameState).trim()
            .ifBlank { "Odin Companion" },
        nodeLabelOf(nodeLabelState).trim(),
        // Phone-only mode sends no endpoint URL.
        if (isPhoneOnlyMode(phoneOnlyModeState)) "" else endpointUrlOf(endpointUrlState).trim(),
        nodeRoleOf(nodeRoleState),
        regionOf(regionState).trim().ifEmpty { "global" },
        authHeaderOf(authHeaderState),
        apiKeyOf(apiKeyState)
    )
}

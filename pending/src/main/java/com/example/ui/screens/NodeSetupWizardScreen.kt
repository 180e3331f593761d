/*
 * Sets up a node onboarding wizard. It creates the wizard's form state once, with defaults that
 * depend on whether the user is the executive owner. It then passes each state holder, together
 * with the caller's callbacks, into a content function inside a Scaffold. Because the state lives
 * here, edits and the current step survive recomposition. Handshake tests and final onboarding are
 * handed back to the caller through the callbacks.
 */
package com.example.ui.screens

import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.example.data.DepinAuthHeader
import com.example.data.DepinNodeRole
import com.example.data.ProbeResult
import com.example.ui.theme.obsidianVoid

// Declares the wizard's remembered state and lays out the scaffold that hosts the setup steps.
// The steps are drawn by nodeSetupWizardContent, which gets the remembered state holders so it
// can read and update them.
@Composable
fun NodeSetupWizardScreen(
    userEmail: String,
    isExecutiveOwner: Boolean,
    probePreview: ProbeResult?,
    isTestingHandshake: Boolean,
    onGenerateKey: () -> String,
    onTestNodeHandshake: (String, DepinAuthHeader, String) -> Unit,
    onCompleteOnboarding: (
        Boolean,
        Boolean,
        Boolean,
        String,
        String,
        String,
        DepinNodeRole,
        String,
        DepinAuthHeader,
        String
    ) -> Unit,
    onSignOut: () -> Unit
) {
    // The step index starts at zero and is shared as a mutable holder, so the content function can
    // move the wizard forward or back.
    val step = remember { mutableIntStateOf(0) }
    // Each remember block below has no key, so its initial value is computed only on first
    // composition; if isExecutiveOwner changes later, these defaults stay as they were.
    val phoneOnlyMode = remember { mutableStateOf(!isExecutiveOwner) }
    val entertainmentBotName = remember { mutableStateOf("Odin Companion") }

    val nodeLabel = remember {
        mutableStateOf(if (isExecutiveOwner) "My Sovereign Hive Node" else "My Custom DePIN Node")
    }
    val nodeRole = remember { mutableStateOf(DepinNodeRole.COMPUTE_AI) }
    val region = remember { mutableStateOf("us-east") }
    val endpointUrl = remember {
        mutableStateOf(if (isExecutiveOwner) "https://os.sovereign-hub.example/" else "https://1.1.1.1/cdn-cgi/trace")
    }
    val authHeader = remember { mutableStateOf(DepinAuthHeader.BEARER) }
    // The key generator runs once, when the holder is first created, not on every recomposition; a
    // fresh key afterwards needs an explicit write to apiKey.
    val apiKey = remember { mutableStateOf(onGenerateKey()) }
    val optedInIdleRelay = remember { mutableStateOf(true) }
    val acceptedTerms = remember { mutableStateOf(true) }
    // Null means no validation message is currently shown.
    val validationError = remember { mutableStateOf<String?>(null) }

    // This list is keyed on isExecutiveOwner, so unlike the form defaults above, it is rebuilt
    // when that flag changes. Each pair holds a display label and a URL.
    val endpointPresets = remember(isExecutiveOwner) {
        if (isExecutiveOwner) listOf(
            "os.sovereign-hub.example" to "https://os.sovereign-hub.example/",
            "space.sovereign-hub.example" to "https://space.sovereign-hub.example/",
            "1.1.1.1 Trace" to "https://1.1.1.1/cdn-cgi/trace"
        ) else listOf(
            "1.1.1.1 Trace" to "https://1.1.1.1/cdn-cgi/trace",
            "DoH Privacy DNS" to "https://cloudflare-dns.com/dns-query",
            "Solana RPC" to "https://api.mainnet-beta.solana.com/health"
        )
    }

    // The Scaffold's padding values are forwarded, so the content can inset itself inside the
    // scaffold area.
    Scaffold(
        containerColor = obsidianVoid
    ) { paddingValues ->
        nodeSetupWizardContent(
            isExecutiveOwner,
            userEmail,
            onSignOut,
            endpointPresets,
            isTestingHandshake,
            onTestNodeHandshake,
            probePreview,
            onGenerateKey,
            onCompleteOnboarding,
            step,
            phoneOnlyMode,
            entertainmentBotName,
            nodeLabel,
            region,
            nodeRole,
            validationError,
            endpointUrl,
            authHeader,
            apiKey,
            optedInIdleRelay,
            acceptedTerms,
            paddingValues
        )
    }
}

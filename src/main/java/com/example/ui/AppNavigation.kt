/*
 * The navigation host MainActivity shows. Three gates in turn: the sign-in screen while no one is
 * signed in, the setup wizard while the profile's onboarding is not complete (or the wizard is
 * forced), then the shell: a pager over the routes the user may see, a navigation bar, the
 * draggable Odin orb, the control deck with the display settings, and a snackbar for the action
 * message. A launch request (a route's enum name, case-insensitive, and a voice flag that opens
 * ODIN and starts voice capture once the microphone is allowed) is acted on once the gates are
 * passed, and only then consumed.
 */
package com.example.ui

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.R
import com.example.data.CitadelDefaults
import com.example.data.EdgeEndpoint
import com.example.data.OsPerformanceMode
import com.example.ui.components.ControlDeckButton
import com.example.ui.screens.AuthScreen
import com.example.ui.screens.NodeSetupWizardScreen
import com.example.ui.screens.NodesScreen
import com.example.ui.screens.OdinScreen
import com.example.ui.theme.GlassDockSurface
import com.example.ui.theme.NordicCyan
import com.example.ui.theme.ObsidianVoid
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun AppNavigation(
    launchRouteExtra: String?,
    launchVoiceExtra: Boolean,
    onLaunchRouteConsumed: () -> Unit,
) {
    val viewModel: ValhallaViewModel = viewModel()
    val user by viewModel.signedInUser.collectAsStateWithLifecycle()
    val profile by viewModel.depinProfileState.collectAsStateWithLifecycle()
    val forceWizard by viewModel.forceShowSetupWizard.collectAsStateWithLifecycle()
    val message by viewModel.actionMessage.collectAsStateWithLifecycle()
    val snackbarHostState = remember { SnackbarHostState() }
    LaunchedEffect(message) {
        val text = message ?: return@LaunchedEffect
        snackbarHostState.showSnackbar(text)
        viewModel.clearMessage()
    }

    Scaffold(
        containerColor = ObsidianVoid,
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            val currentProfile = profile
            when {
                user == null -> {
                    val signingIn by viewModel.isSigningIn.collectAsStateWithLifecycle()
                    val signInError by viewModel.signInError.collectAsStateWithLifecycle()
                    AuthScreen(
                        onGoogleSignIn = viewModel::signInWithGoogle,
                        isSigningIn = signingIn,
                        errorMessage = signInError,
                    )
                }
                currentProfile == null -> CircularProgressIndicator(Modifier.align(Alignment.Center))
                forceWizard || !currentProfile.onboardingComplete -> {
                    val probePreview by viewModel.probePreview.collectAsStateWithLifecycle()
                    val testing by viewModel.isTestingHandshake.collectAsStateWithLifecycle()
                    NodeSetupWizardScreen(
                        userEmail = user?.email.orEmpty(),
                        isExecutiveOwner = viewModel.isExecutiveOwner(),
                        probePreview = probePreview,
                        isTestingHandshake = testing,
                        onGenerateKey = viewModel::generateNodeKey,
                        onTestNodeHandshake = viewModel::testNodeHandshake,
                        onCompleteOnboarding = viewModel::completeOnboarding,
                        onSignOut = viewModel::signOut,
                    )
                }
                else -> ValhallaShell(viewModel, launchRouteExtra, launchVoiceExtra, onLaunchRouteConsumed)
            }
        }
    }
}

/** The signed-in, set-up app: pager, navigation bar, orb and control deck. */
@Composable
private fun ValhallaShell(
    viewModel: ValhallaViewModel,
    launchRouteExtra: String?,
    launchVoiceExtra: Boolean,
    onLaunchRouteConsumed: () -> Unit,
) {
    val isOwner = viewModel.isExecutiveOwner()
    val visibleRoutes = remember(isOwner) { ValhallaRoute.visibleForOwner(isOwner) }
    val pagerState = rememberPagerState { visibleRoutes.size }
    val scope = rememberCoroutineScope()
    val endpointsState by viewModel.customEndpointsState.collectAsStateWithLifecycle()
    val customEndpoints = (endpointsState as? DataUiState.Success)?.data.orEmpty()
    val hapticsEnabled = rememberSaveable { mutableStateOf(true) }
    var performanceMode by rememberSaveable { mutableStateOf(OsPerformanceMode.AUTO) }
    val showControlCenter = remember { mutableStateOf(false) }
    val voicePermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) viewModel.startVoiceCapture() else viewModel.showMessage("Voice needs the microphone permission.")
    }

    LaunchedEffect(launchRouteExtra, launchVoiceExtra) {
        if (launchRouteExtra == null && !launchVoiceExtra) return@LaunchedEffect
        val requested = launchRouteExtra?.trim()?.let { extra ->
            ValhallaRoute.entries.firstOrNull { it.name.equals(extra, ignoreCase = true) }
        } ?: ValhallaRoute.ODIN.takeIf { launchVoiceExtra }
        // EXEC is not among a non-owner's routes, so their request for it is dropped.
        val index = visibleRoutes.indexOf(requested)
        if (index >= 0) pagerState.scrollToPage(index)
        if (launchVoiceExtra) voicePermission.launch(Manifest.permission.RECORD_AUDIO)
        onLaunchRouteConsumed()
    }

    val routeRequest by viewModel.routeRequest.collectAsStateWithLifecycle()
    LaunchedEffect(routeRequest) {
        routeRequest?.let { route ->
            navigateTo(visibleRoutes, scope, pagerState, route)
            viewModel.consumeRouteRequest()
        }
    }

    BoxWithConstraints(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            HorizontalPager(
                state = pagerState,
                modifier = Modifier.weight(1f).fillMaxWidth(),
            ) { page ->
                when (val route = visibleRoutes[page]) {
                    ValhallaRoute.NODES -> NodesPanel(viewModel, isOwner, customEndpoints)
                    ValhallaRoute.ODIN -> OdinPanel(viewModel) { voicePermission.launch(Manifest.permission.RECORD_AUDIO) }
                    else -> RoutePanel(route)
                }
            }
            RouteBar(visibleRoutes, pagerState.currentPage) { route -> navigateTo(visibleRoutes, scope, pagerState, route) }
        }

        val density = LocalDensity.current
        val haptics = LocalHapticFeedback.current
        val orbSizePx = with(density) { 64.dp.toPx() }
        val containerWidthPx = with(density) { maxWidth.toPx() }
        val containerHeightPx = with(density) { maxHeight.toPx() }
        val margin = with(density) { 12.dp.toPx() }
        val minX = margin
        val maxX = (containerWidthPx - orbSizePx - margin).coerceAtLeast(minX)
        val minY = margin
        val maxY = (containerHeightPx - orbSizePx - with(density) { 96.dp.toPx() }).coerceAtLeast(minY)
        val orbX = remember { Animatable(maxX) }
        val orbY = remember { Animatable(maxY) }
        val isDraggingOrb = remember { mutableStateOf(false) }
        val lastTapUptimeMs = remember { mutableLongStateOf(0L) }
        Surface(
            shape = CircleShape,
            color = NordicCyan.copy(alpha = if (isDraggingOrb.value) 0.6f else 0.9f),
            modifier = Modifier
                .offset { IntOffset(orbX.value.roundToInt(), orbY.value.roundToInt()) }
                .size(64.dp)
                .testTag("odin_orb")
                .pointerInput(visibleRoutes, customEndpoints) {
                    orbPointerInput(
                        haptics, orbX, minX, maxX, orbY, minY, maxY, scope, orbSizePx, containerWidthPx,
                        viewModel, customEndpoints, isDraggingOrb, hapticsEnabled, showControlCenter,
                        lastTapUptimeMs, visibleRoutes, pagerState,
                    )
                },
        ) {
            Box(contentAlignment = Alignment.Center) {
                Icon(Icons.Rounded.AutoAwesome, contentDescription = stringResource(R.string.nav_odin), tint = ObsidianVoid)
            }
        }

        ControlDeckButton(
            onClick = { showControlCenter.value = true },
            modifier = Modifier.align(Alignment.TopEnd).padding(12.dp).testTag("control_deck_button"),
        )
    }

    if (showControlCenter.value) {
        ControlDeck(
            hapticsEnabled = hapticsEnabled.value,
            onHapticsChange = { hapticsEnabled.value = it },
            performanceMode = performanceMode,
            onPerformanceModeChange = { performanceMode = it },
            onSignOut = {
                showControlCenter.value = false
                viewModel.signOut()
            },
            onDismiss = { showControlCenter.value = false },
        )
    }
}

/** The NODES page, fed by the view model. */
@Composable
private fun NodesPanel(viewModel: ValhallaViewModel, isOwner: Boolean, customEndpoints: List<EdgeEndpoint>) {
    val endpointsState by viewModel.customEndpointsState.collectAsStateWithLifecycle()
    val probeResults by viewModel.probeResults.collectAsStateWithLifecycle()
    val dagSnapshot by viewModel.dagSnapshot.collectAsStateWithLifecycle()
    val relay by viewModel.microNodeRelay.collectAsStateWithLifecycle()
    val bluetooth by viewModel.bluetoothMeshState.collectAsStateWithLifecycle()
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        viewModel.refreshBluetooth()
    }
    LaunchedEffect(Unit) { viewModel.refreshBluetooth() }
    NodesScreen(
        endpointsState = endpointsState,
        builtInEndpoints = if (isOwner) CitadelDefaults.builtInEndpoints else emptyList(),
        probeResults = probeResults,
        dagSnapshot = dagSnapshot,
        relay = relay,
        bluetooth = bluetooth,
        onSaveEndpoint = viewModel::saveEdgeEndpoint,
        onDeleteEndpoint = viewModel::deleteEdgeEndpoint,
        onProbeEndpoint = viewModel::probeNode,
        onProbeAll = { viewModel.probeAllNodes(customEndpoints) },
        onSetFleetEnabled = viewModel::setFleetEnabled,
        onSetAutoRelay = viewModel::setAutoRelay,
        onSampleDevice = viewModel::sampleDevice,
        onRunShard = viewModel::runTensorShard,
        onDispatchBeacon = viewModel::dispatchHiveBeacon,
        onRequestBluetoothPermissions = { permissionLauncher.launch(viewModel.bluetoothPermissions()) },
        onToggleBluetoothScan = viewModel::toggleBluetoothScan,
        onToggleBluetoothListener = viewModel::toggleBluetoothListener,
        onSendBluetoothPacket = viewModel::sendBluetoothPacket,
    )
}

/** The ODIN page, fed by the view model; [onStartVoice] asks for the microphone, then captures. */
@Composable
private fun OdinPanel(viewModel: ValhallaViewModel, onStartVoice: () -> Unit) {
    val messagesState by viewModel.odinMessagesState.collectAsStateWithLifecycle()
    val streamingReply by viewModel.odinStreamingReply.collectAsStateWithLifecycle()
    val persona by viewModel.odinPersona.collectAsStateWithLifecycle()
    val voice by viewModel.voiceState.collectAsStateWithLifecycle()
    OdinScreen(
        messagesState = messagesState,
        streamingReply = streamingReply,
        persona = persona,
        voice = voice,
        onSelectPersona = viewModel::selectOdinPersona,
        onSend = { viewModel.sendOdinMessage(it) },
        onClear = viewModel::clearOdinMessages,
        onToggleVoice = { if (voice.isRecording) viewModel.stopVoiceCapture() else onStartVoice() },
    )
}

/** One route's page. Panels not yet in the app show their title. */
@Composable
private fun RoutePanel(route: ValhallaRoute) {
    Box(Modifier.fillMaxSize().testTag("panel_${route.route}"), contentAlignment = Alignment.Center) {
        Text(stringResource(route.labelRes), style = MaterialTheme.typography.headlineMedium, color = NordicCyan)
    }
}

/** The navigation bar: each route's icon and label, scrolling sideways when they overflow. */
@Composable
private fun RouteBar(routes: List<ValhallaRoute>, selectedIndex: Int, onSelect: (ValhallaRoute) -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(GlassDockSurface)
            .navigationBarsPadding()
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = 8.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        routes.forEachIndexed { index, route ->
            val selected = index == selectedIndex
            val tint = if (selected) NordicCyan else MaterialTheme.colorScheme.onSurfaceVariant
            Column(
                modifier = Modifier
                    .selectable(selected = selected, onClick = { onSelect(route) })
                    .testTag(route.testTag)
                    .padding(horizontal = 10.dp, vertical = 4.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Icon(route.icon, contentDescription = null, tint = tint)
                Text(stringResource(route.labelRes), style = MaterialTheme.typography.labelSmall, color = tint)
            }
        }
    }
}

/** The control deck: the display settings the panels take, and signing out. */
@Composable
private fun ControlDeck(
    hapticsEnabled: Boolean,
    onHapticsChange: (Boolean) -> Unit,
    performanceMode: OsPerformanceMode,
    onPerformanceModeChange: (OsPerformanceMode) -> Unit,
    onSignOut: () -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Control Deck") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Haptics", Modifier.weight(1f))
                    Switch(checked = hapticsEnabled, onCheckedChange = onHapticsChange, modifier = Modifier.testTag("deck_haptics"))
                }
                Text("Performance mode", style = MaterialTheme.typography.labelLarge)
                OsPerformanceMode.entries.forEach { mode ->
                    Row(
                        modifier = Modifier.fillMaxWidth().clickable { onPerformanceModeChange(mode) },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        RadioButton(selected = mode == performanceMode, onClick = { onPerformanceModeChange(mode) })
                        Text(mode.label)
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("Close") } },
        dismissButton = {
            TextButton(onClick = onSignOut, modifier = Modifier.testTag("deck_sign_out")) { Text(stringResource(R.string.sign_out)) }
        },
    )
}

/** Shows the route's page; a route not among the visible ones is ignored. */
internal fun navigateTo(visibleRoutes: List<ValhallaRoute>, scope: CoroutineScope, pagerState: PagerState, route: ValhallaRoute) {
    val index = visibleRoutes.indexOf(route)
    if (index >= 0) scope.launch { pagerState.animateScrollToPage(index) }
}

/** Moves the orb to the dragged position at once. */
internal suspend fun dragOrbTo(
    orbX: Animatable<Float, AnimationVector1D>,
    nextX: Float,
    orbY: Animatable<Float, AnimationVector1D>,
    nextY: Float,
) {
    orbX.snapTo(nextX)
    orbY.snapTo(nextY)
}

/** Springs the released orb to its edge. */
internal suspend fun settleOrbX(orbX: Animatable<Float, AnimationVector1D>, targetX: Float) {
    orbX.animateTo(targetX, spring())
}

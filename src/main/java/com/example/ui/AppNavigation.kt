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
import androidx.activity.compose.LocalActivity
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
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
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
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.R
import com.example.data.CitadelDefaults
import com.example.data.EdgeEndpoint
import com.example.data.OsPerformanceMode
import com.example.ui.components.ControlDeckButton
import com.example.ui.screens.AuthScreen
import com.example.ui.screens.LokiScreen
import com.example.ui.screens.CitadelScreen
import com.example.ui.screens.CitadelFeedScreen
import com.example.ui.screens.NodeSetupWizardScreen
import com.example.ui.screens.NodesScreen
import com.example.ui.screens.VyoosPortalScreen
import com.example.ui.screens.WalkSimulatorScreen
import com.example.ui.screens.SpaceScreen
import com.example.ui.screens.ZkDagScreen
import com.example.ui.screens.SolanaScreen
import com.example.ui.screens.RadioValhallaScreen
import com.example.ui.screens.OdinScreen
import com.example.ui.screens.VaultNotesScreen
import com.example.ui.screens.ExecutiveScreen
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

    // The shell shows the snackbar itself, above its navigation bar.
    val inShell = user != null && profile?.let { !forceWizard && it.onboardingComplete } == true
    Scaffold(
        containerColor = ObsidianVoid,
        snackbarHost = { if (!inShell) SnackbarHost(snackbarHostState) },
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
                else -> ValhallaShell(viewModel, snackbarHostState, launchRouteExtra, launchVoiceExtra, onLaunchRouteConsumed)
            }
        }
    }
}

/** The signed-in, set-up app: pager, navigation bar, orb and control deck. */
@Composable
private fun ValhallaShell(
    viewModel: ValhallaViewModel,
    snackbarHostState: SnackbarHostState,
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
    val fullscreenCinema by viewModel.isFullscreenCinema.collectAsStateWithLifecycle()
    // Fullscreen cinema hides the navigation bar and the orb while the FEED page shows.
    val cinema = fullscreenCinema && visibleRoutes[pagerState.currentPage] == ValhallaRoute.FEED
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
            Box(Modifier.weight(1f).fillMaxWidth()) {
                HorizontalPager(
                    state = pagerState,
                    modifier = Modifier.fillMaxSize(),
                ) { page ->
                    when (visibleRoutes[page]) {
                        ValhallaRoute.FEED -> FeedPanel(viewModel, hapticsEnabled.value)
                        ValhallaRoute.NODES -> NodesPanel(viewModel, isOwner, customEndpoints)
                        ValhallaRoute.WALK -> WalkSimulatorScreen(isOwner, performanceMode, hapticsEnabled.value)
                        ValhallaRoute.VYOOS -> VyoosPanel(viewModel, isOwner)
                        ValhallaRoute.SPACE -> SpacePanel(viewModel)
                        ValhallaRoute.ZK_DAG -> ZkDagPanel(viewModel)
                        ValhallaRoute.SOLANA -> SolanaPanel(viewModel)
                        ValhallaRoute.LOKI -> LokiPanel(viewModel)
                        ValhallaRoute.CITADEL -> CitadelPanel(viewModel)
                        ValhallaRoute.RADIO -> RadioPanel(viewModel, hapticsEnabled.value)
                        ValhallaRoute.VAULT -> VaultPanel(viewModel, hapticsEnabled.value)
                        ValhallaRoute.ODIN -> OdinPanel(viewModel) { voicePermission.launch(Manifest.permission.RECORD_AUDIO) }
                        ValhallaRoute.EXEC -> ExecPanel(viewModel)
                    }
                }
                SnackbarHost(snackbarHostState, Modifier.align(Alignment.BottomCenter))
            }
            if (!cinema) {
                RouteBar(visibleRoutes, pagerState.currentPage, onOpenDeck = { showControlCenter.value = true }) { route ->
                    navigateTo(visibleRoutes, scope, pagerState, route)
                }
            }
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
        // The orb rests above the navigation bar (about 60 dp and the system bar's inset, which the
        // bar pads again) and ODIN's input row (64 dp), so it covers none of that row.
        val maxY = (containerHeightPx - orbSizePx - with(density) { 160.dp.toPx() } - WindowInsets.navigationBars.getBottom(density)).coerceAtLeast(minY)
        val orbX = remember { Animatable(maxX) }
        val orbY = remember { Animatable(maxY) }
        val isDraggingOrb = remember { mutableStateOf(false) }
        val lastTapUptimeMs = remember { mutableLongStateOf(0L) }
        if (!cinema) {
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
        }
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

/** The FEED page: the discovery feed, fed by the view model; a link opens in VYOOS. */
@Composable
private fun FeedPanel(viewModel: ValhallaViewModel, hapticsEnabled: Boolean) {
    val feedState by viewModel.feedState.collectAsStateWithLifecycle()
    val fullscreen by viewModel.isFullscreenCinema.collectAsStateWithLifecycle()
    CitadelFeedScreen(
        feedState = feedState,
        isFullscreenCinema = fullscreen,
        hapticsEnabled = hapticsEnabled,
        onToggleFullscreen = viewModel::setFullscreenCinema,
        onRefreshFeed = viewModel::refreshFeed,
        onToggleLikeSave = viewModel::toggleLikeSave,
        onToggleSavedView = viewModel::setSavedView,
        onSwipeRightNewContent = viewModel::onSwipeRightNewContent,
        onRecordGesture = viewModel::recordGesture,
        onAskOdinAboutItem = viewModel::askOdinAboutItem,
        onAskOdinTasteSummary = viewModel::askOdinTasteSummary,
        onOpenExternalVyoos = { _, url -> viewModel.openInVyoos(url) },
    )
}

/** The VYOOS page: the browser follows the view model's active URL and reports visited pages to it. */
@Composable
private fun VyoosPanel(viewModel: ValhallaViewModel, isOwner: Boolean) {
    val activeUrl by viewModel.vyoosActiveUrl.collectAsStateWithLifecycle()
    VyoosPortalScreen(
        isExecutiveOwner = isOwner,
        activeUrl = activeUrl,
        onSelectUrl = viewModel::onSelectUrl,
        onPageVisited = viewModel::onPageVisited,
    )
}

/** The SPACE page: the portal state from the runtime bus, the device network and the satellite probe. */
@Composable
private fun SpacePanel(viewModel: ValhallaViewModel) {
    val space by viewModel.spaceState.collectAsStateWithLifecycle()
    val network by viewModel.networkStatus.collectAsStateWithLifecycle()
    val report by viewModel.starlinkReport.collectAsStateWithLifecycle()
    val probing by viewModel.isProbingSatellite.collectAsStateWithLifecycle()
    SpaceScreen(
        space = space,
        network = network,
        satelliteReport = report,
        isProbingSatellite = probing,
        onBoostAndProbe = viewModel::boostAndProbeSpace,
        onSwitchLane = viewModel::switchSpaceLane,
        onProbeSatellite = viewModel::runStarlinkProbe,
    )
}

/** The ZK_DAG page: the DAG run, the proof checks and the saved traces. */
@Composable
private fun ZkDagPanel(viewModel: ValhallaViewModel) {
    val dagSnapshot by viewModel.dagSnapshot.collectAsStateWithLifecycle()
    val groth16 by viewModel.groth16Report.collectAsStateWithLifecycle()
    val merkle by viewModel.merkleReport.collectAsStateWithLifecycle()
    val traces by viewModel.zkTracesState.collectAsStateWithLifecycle()
    ZkDagScreen(
        dagSnapshot = dagSnapshot,
        groth16Report = groth16,
        merkleReport = merkle,
        tracesState = traces,
        onRunDag = viewModel::runDagVerification,
        onVerifyGroth16 = viewModel::verifyGroth16,
        onVerifyMerkle = viewModel::verifyMerkleLeaves,
        onSaveTrace = viewModel::saveZkTrace,
        onDeleteTrace = viewModel::deleteZkTrace,
    )
}

/** The SOLANA page, fed by the view model; the portfolio loads when it opens, the wallet apps also on each resume. */
@Composable
private fun SolanaPanel(viewModel: ValhallaViewModel) {
    val user by viewModel.signedInUser.collectAsStateWithLifecycle()
    val wallets by viewModel.solanaWallets.collectAsStateWithLifecycle()
    val activeAddress by viewModel.solanaActiveAddress.collectAsStateWithLifecycle()
    val contacts by viewModel.solanaContacts.collectAsStateWithLifecycle()
    val cluster by viewModel.solanaCluster.collectAsStateWithLifecycle()
    val customRpc by viewModel.solanaCustomRpc.collectAsStateWithLifecycle()
    val portfolio by viewModel.solanaPortfolio.collectAsStateWithLifecycle()
    val busy by viewModel.solanaBusy.collectAsStateWithLifecycle()
    val quote by viewModel.solanaQuote.collectAsStateWithLifecycle()
    val market by viewModel.solanaMarket.collectAsStateWithLifecycle()
    val externalWallets by viewModel.externalWallets.collectAsStateWithLifecycle()
    val backups by viewModel.solanaBackups.collectAsStateWithLifecycle()
    val backupBusy by viewModel.solanaBackupBusy.collectAsStateWithLifecycle()
    LaunchedEffect(Unit) { viewModel.refreshSolana() }
    // Runs when the page opens and each time the app resumes, so a wallet app installed meanwhile shows.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { viewModel.detectExternalWallets() }
    SolanaScreen(
        userEmail = user?.email.orEmpty(),
        wallets = wallets,
        activeAddress = activeAddress,
        contacts = contacts,
        cluster = cluster,
        customRpc = customRpc,
        portfolio = portfolio,
        isBusy = busy,
        quote = quote,
        market = market,
        externalWallets = externalWallets,
        cloudBackups = (backups as? DataUiState.Success)?.data.orEmpty(),
        isBackupBusy = backupBusy,
        onSelectCluster = viewModel::setSolanaCluster,
        onCustomRpcChange = viewModel::setSolanaCustomRpc,
        onRefresh = viewModel::refreshSolana,
        onCreateWallet = viewModel::createSolanaWallet,
        onImportWallet = viewModel::importSolanaWallet,
        onSelectWallet = viewModel::selectSolanaWallet,
        onRenameWallet = viewModel::renameSolanaWallet,
        onRemoveWallet = viewModel::removeSolanaWallet,
        onAirdrop = viewModel::requestSolanaAirdrop,
        onSend = viewModel::sendSol,
        onSolanaPay = viewModel::payWithExternalWallet,
        onAddContact = viewModel::addSolanaContact,
        onRemoveContact = viewModel::removeSolanaContact,
        onQuote = viewModel::fetchSolanaSwapQuote,
        onSwap = viewModel::executeSolanaSwap,
        onScanMarket = viewModel::scanSolanaMarket,
        onConnectWallet = viewModel::connectExternalWallet,
        onBackup = viewModel::backupActiveSolanaWallet,
        onRestore = viewModel::restoreSolanaBackup,
        onDeleteBackup = viewModel::deleteSolanaBackup,
    )
}

/** The LOKI page: the search, the inspector and the signal lab with its paper picks. */
@Composable
private fun LokiPanel(viewModel: ValhallaViewModel) {
    val query by viewModel.lokiQuery.collectAsStateWithLifecycle()
    val searchType by viewModel.lokiSearchType.collectAsStateWithLifecycle()
    val results by viewModel.lokiResults.collectAsStateWithLifecycle()
    val searching by viewModel.isLokiSearching.collectAsStateWithLifecycle()
    val inspectResult by viewModel.lokiInspectResult.collectAsStateWithLifecycle()
    val inspecting by viewModel.isLokiInspecting.collectAsStateWithLifecycle()
    val signals by viewModel.kalshiSignals.collectAsStateWithLifecycle()
    val loadingSignals by viewModel.isLoadingSignals.collectAsStateWithLifecycle()
    val picks by viewModel.kalshiPaperPicks.collectAsStateWithLifecycle()
    LokiScreen(
        query = query,
        searchType = searchType,
        results = results,
        isSearching = searching,
        inspectResult = inspectResult,
        isInspecting = inspecting,
        signals = signals,
        isLoadingSignals = loadingSignals,
        paperPicks = picks,
        onRunSearch = viewModel::runLokiSearch,
        onInspect = viewModel::inspectLokiUrl,
        onRefreshSignals = viewModel::refreshKalshiSignals,
        onPlacePaperPick = viewModel::placeKalshiPaperPick,
        onAskOdinSignal = viewModel::askOdinAboutSignal,
    )
}

/**
 * The CITADEL page: the weather (fetched each time the page is shown; the location permission is
 * asked only on the user's tap), the programs, the defense scan, the connector suite, the social
 * bridge, the web capture, the telemetry events and the XONK credits (session, statement, Play
 * packs, bought over this activity); "open web citadel" shows the Citadel portal in VYOOS.
 */
@Composable
private fun CitadelPanel(viewModel: ValhallaViewModel) {
    val weather by viewModel.weatherState.collectAsStateWithLifecycle()
    val programs by viewModel.citadelPrograms.collectAsStateWithLifecycle()
    val defenseReport by viewModel.defenseReport.collectAsStateWithLifecycle()
    val connectorResults by viewModel.elizaResults.collectAsStateWithLifecycle()
    val testingConnectors by viewModel.isElizaRunning.collectAsStateWithLifecycle()
    val social by viewModel.socialBridge.collectAsStateWithLifecycle()
    val capture by viewModel.playwrightCapture.collectAsStateWithLifecycle()
    val capturing by viewModel.isCapturing.collectAsStateWithLifecycle()
    val events by viewModel.telemetryEvents.collectAsStateWithLifecycle()
    val xonk by viewModel.xonkSession.collectAsStateWithLifecycle()
    val billing by viewModel.playBillingState.collectAsStateWithLifecycle()
    val activity = LocalActivity.current
    val locationLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        viewModel.refreshWeather()
    }
    LaunchedEffect(Unit) { viewModel.refreshWeather() }
    CitadelScreen(
        weather = weather,
        programs = programs,
        defenseReport = defenseReport,
        connectorResults = connectorResults,
        isTestingConnectors = testingConnectors,
        social = social,
        capture = capture,
        isCapturing = capturing,
        telemetryEvents = events,
        xonk = xonk,
        billing = billing,
        packs = viewModel.xonkPacks,
        onOpenWebCitadel = { viewModel.openInVyoos(CitadelDefaults.ecosystemPortals.first { it.id == "portal_os" }.url) },
        onRefreshWeather = viewModel::refreshWeather,
        onRequestLocation = { locationLauncher.launch(Manifest.permission.ACCESS_COARSE_LOCATION) },
        onToggleProgramPaused = viewModel::toggleProgramPaused,
        onToggleProgramQloraFeed = viewModel::setProgramQloraFeed,
        onNavigateRouteName = viewModel::openProgramRoute,
        onRunDefenseScan = viewModel::runDefenseScan,
        onRunConnectorSuite = viewModel::runElizaSuite,
        onSyncSocials = viewModel::syncSocialChannels,
        onBroadcast = viewModel::broadcastSocialBot,
        onCapture = viewModel::runPlaywrightCapture,
        onSetXonkActive = viewModel::setXonkSessionActive,
        onBuyPack = { viewModel.launchPurchase(activity, it) },
    )
}

/** The RADIO page: the shared player's deck, the saved stations and the directory. */
@Composable
private fun RadioPanel(viewModel: ValhallaViewModel, hapticsEnabled: Boolean) {
    val radioState by viewModel.radioPlayer.state.collectAsStateWithLifecycle()
    val customStations by viewModel.customStationsState.collectAsStateWithLifecycle()
    val directory by viewModel.radioDirectory.collectAsStateWithLifecycle()
    val player = viewModel.radioPlayer
    RadioValhallaScreen(
        radioState = radioState,
        customStationsState = customStations,
        directoryState = directory,
        hapticsEnabled = hapticsEnabled,
        onPlayStation = player::playStation,
        onSkipStation = viewModel::skipRadioStation,
        onStop = player::stop,
        onVolumeChange = player::setVolume,
        onSelectDspPreset = player::setDspPreset,
        onSetSleepTimer = player::setSleepTimerMinutes,
        onRefreshAudioRoute = player::refreshAudioRoute,
        onSearchDirectory = viewModel::searchRadioDirectory,
        onCheckStreamHealth = viewModel::checkStreamHealth,
        onAddStation = viewModel::addRadioStation,
        onDeleteStation = viewModel::deleteRadioStation,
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

/** The VAULT page, fed by the view model. */
@Composable
private fun VaultPanel(viewModel: ValhallaViewModel, hapticsEnabled: Boolean) {
    val notesState by viewModel.vaultNotesState.collectAsStateWithLifecycle()
    val privateUnlocked by viewModel.privateUnlocked.collectAsStateWithLifecycle()
    VaultNotesScreen(
        notesState = notesState,
        privateUnlocked = privateUnlocked,
        hapticsEnabled = hapticsEnabled,
        onSaveNote = viewModel::saveVaultNote,
        onTogglePin = viewModel::togglePinNote,
        onToggleLock = viewModel::toggleNoteLock,
        onAskOdinAboutNote = viewModel::askOdinAboutNote,
        onDeleteNote = viewModel::deleteNote,
        onSetPrivateUnlocked = viewModel::setPrivateUnlocked,
        onShowMessage = viewModel::showMessage,
    )
}

/**
 * The owner's EXEC page, fed by the view model: the key slots, the control plane, the QLoRA
 * dataset and the profit and adoption audits. Only the owner's pager has the EXEC route.
 */
@Composable
internal fun ExecPanel(viewModel: ValhallaViewModel) {
    val slotMeta by viewModel.execSlotMeta.collectAsStateWithLifecycle()
    val selectedSlot by viewModel.selectedKeySlot.collectAsStateWithLifecycle()
    val controlResult by viewModel.controlResult.collectAsStateWithLifecycle()
    val qloraConfig by viewModel.qloraConfig.collectAsStateWithLifecycle()
    val qloraDataset by viewModel.qloraDataset.collectAsStateWithLifecycle()
    val qloraExportFile by viewModel.qloraExportFile.collectAsStateWithLifecycle()
    val qloraDispatch by viewModel.qloraDispatch.collectAsStateWithLifecycle()
    val profitSnapshot by viewModel.profitSnapshot.collectAsStateWithLifecycle()
    val adoptionReport by viewModel.adoptionReport.collectAsStateWithLifecycle()
    val busy by viewModel.execBusy.collectAsStateWithLifecycle()
    ExecutiveScreen(
        slotMeta = slotMeta,
        selectedSlot = selectedSlot,
        controlResult = controlResult,
        qloraConfig = qloraConfig,
        qloraDataset = qloraDataset,
        qloraExportPath = qloraExportFile?.absolutePath,
        qloraDispatch = qloraDispatch,
        profitSnapshot = profitSnapshot,
        adoptionReport = adoptionReport,
        isBusy = busy,
        onSelectSlot = viewModel::selectKeySlot,
        onStoreSlotKey = viewModel::storeSlotKey,
        onRotateSlotKey = viewModel::rotateSlotKey,
        onSendControlRequest = viewModel::runControlRequest,
        onUpdateQloraConfig = viewModel::updateQloraConfig,
        onBuildDataset = viewModel::buildQloraDataset,
        onExportJsonl = viewModel::exportQloraJsonl,
        onDispatchDataset = viewModel::dispatchQloraJob,
        onRunProfitAudit = viewModel::runProfitAudit,
        onRunAdoptionAudit = viewModel::runAdoptionAudit,
    )
}

/**
 * The navigation bar: each route's icon and label, scrolling sideways when they overflow, and the
 * control deck button beside them, outside the scroll.
 */
@Composable
private fun RouteBar(routes: List<ValhallaRoute>, selectedIndex: Int, onOpenDeck: () -> Unit, onSelect: (ValhallaRoute) -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().background(GlassDockSurface).navigationBarsPadding(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Row(
            modifier = Modifier
                .weight(1f)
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
        ControlDeckButton(onClick = onOpenDeck, modifier = Modifier.padding(end = 8.dp).testTag("control_deck_button"))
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

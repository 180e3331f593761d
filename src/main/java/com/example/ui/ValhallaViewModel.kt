/*
 * The app's view model: the signed-in account and its micro-node identity, the repository and
 * services the panels use, and the live state they show. The user's Firestore collections are
 * observed through state flows that follow the signed-in uid; collectors started at creation join
 * them to the helper classes (profile and XONK ledger hydration, the reconnect probe, the custom
 * station publisher and the widget sync). Sign-in runs through the Google account step and
 * Firebase Auth; the setup wizard's handshake, key and finish actions end in SaveProfileAndEnter.
 */
package com.example.ui

import android.app.Activity
import android.app.Application
import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.R
import com.example.ai.QLoRACaptureConfig
import com.example.ai.QLoRADatasetBuildResult
import com.example.ai.QLoRADispatchStatus
import com.example.ai.QLoRAEngine
import com.example.audio.RadioPlaybackStatus
import com.example.billing.XonkPlayApiReceipt
import com.example.billing.PlayBillingUiState
import com.example.billing.XonkPlayBillingManager
import com.example.billing.XonkPlayCreditPack
import com.example.car.CarSpaceScreen
import com.example.car.ValhallaRuntimeBus
import com.example.crypto.DagRunSnapshot
import com.example.crypto.PostQuantumCrypto
import com.example.crypto.ProofVerificationReport
import com.example.crypto.ZkCryptoEngine
import com.example.data.AppTelemetryEvent
import com.example.data.CitadelDefaults
import com.example.data.DepinAuthHeader
import com.example.data.DepinNodeRole
import com.example.data.DepinProfileRecord
import com.example.data.EdgeEndpoint
import com.example.data.OdinAiService
import com.example.data.OdinMessage
import com.example.data.OdinPersona
import com.example.data.NoteTag
import com.example.data.ProbeResult
import com.example.data.RadioStation
import com.example.data.ReadPageEntry
import com.example.data.SolanaWalletBackup
import com.example.data.ValhallaRepository
import com.example.data.XonkSessionState
import com.example.data.XonkStatementEntry
import com.example.data.ZkProofKind
import com.example.data.ZkTrace
import com.example.data.ZkTraceStatus
import com.example.data.VaultNote
import com.example.network.BluetoothMeshEngine
import com.example.network.BluetoothMeshUiState
import com.example.network.BluetoothPeerDevice
import com.example.network.ControlApiDispatchResult
import com.example.network.ControlPlaneService
import com.example.network.DeepgramUiState
import com.example.network.DeviceComputeTelemetry
import com.example.network.DeviceNetworkStatus
import com.example.network.EdgeProbeService
import com.example.network.ExternalSolanaWalletApp
import com.example.network.JupiterSwapQuote
import com.example.network.KalshiMarketSignal
import com.example.network.KalshiPaperPick
import com.example.network.LokiSearchResult
import com.example.network.LokiSearchService
import com.example.network.LokiSearchType
import com.example.network.ElizaConnectorEngine
import com.example.network.ElizaConnectorTestResult
import com.example.network.LiveWeatherState
import com.example.network.GlobalFeedItem
import com.example.network.GlobalFeedService
import com.example.network.fetchGlobalFeed
import com.example.network.MicroNodeRelayEngine
import com.example.network.MicroNodeRelayUiState
import com.example.network.NetworkTelemetryMonitor
import com.example.network.OdinChromeDriver
import com.example.network.PlaywrightRunResult
import com.example.network.OdinGestureKind
import com.example.network.OdinGestureSignal
import com.example.network.RadioDirectoryService
import com.example.network.RadioSortOrder
import com.example.network.OdinPhoneBridge
import com.example.network.SocialBridgeService
import com.example.network.SocialChannel
import com.example.network.SolanaAdoptionAndProfitService
import com.example.network.SolanaSystemUsageReport
import com.example.network.SpacePortalService
import com.example.network.SpacePortalUiState
import com.example.network.StarlinkSatelliteReport
import com.example.network.SolanaCluster
import com.example.network.SolanaMarketToken
import com.example.network.SolanaPortfolioSnapshot
import com.example.network.SolanaRpcService
import com.example.network.SolanaWalletConnector
import com.example.network.WebInspectResult
import com.example.network.XonkProfitAuditSnapshot
import com.example.security.ExecutiveAccess
import com.example.security.ExecutiveControlKeySlot
import com.example.security.LoginMicroNodeIdentity
import com.example.security.NodeKeyVault
import com.example.security.SolanaContact
import com.example.security.SolanaWalletSummary
import com.example.security.OdinDefenseEngine
import com.example.security.OdinDefenseScanReport
import com.example.security.SolanaWalletVault
import com.example.security.StoredNodeKeyMeta
import com.google.android.libraries.identity.googleid.GoogleAccountPicker
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.GoogleAuthProvider
import java.io.File
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlin.jvm.internal.Ref
import kotlin.math.roundToLong
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext

private const val TAG = "ValhallaVM"

private const val STOP_TIMEOUT_MILLIS = 5000L

@OptIn(ExperimentalCoroutinesApi::class)
class ValhallaViewModel(application: Application) : AndroidViewModel(application) {
    internal val appCtx: Context = application.applicationContext
    internal val repository = ValhallaRepository()
    internal val nodeKeyVault = NodeKeyVault(appCtx)
    internal val edgeProbeService = EdgeProbeService()
    internal val socialBridgeService = SocialBridgeService()
    internal val solanaWalletVault = SolanaWalletVault(appCtx)
    private val relayEngine = MicroNodeRelayEngine(appCtx)
    private val networkMonitor = NetworkTelemetryMonitor(appCtx)
    private val bluetoothMesh = BluetoothMeshEngine(appCtx)
    private val secureRandom = SecureRandom()

    private val _signedInUser = MutableStateFlow(repository.auth.currentUser)

    /** The signed-in account, null while signed out. */
    val signedInUser: StateFlow<FirebaseUser?> = _signedInUser.asStateFlow()

    /** The signed-in uid, empty while signed out. */
    val currentUserId: String get() = repository.auth.currentUser?.uid.orEmpty()

    /** True only for the owner's verified account. */
    fun isExecutiveOwner(): Boolean =
        repository.auth.currentUser?.let { ExecutiveAccess.isVerifiedOwner(it.email, it.isEmailVerified) } == true

    private val uidFlow = _signedInUser.map { it?.uid }.distinctUntilChanged()

    /** The signed-in user's micro-node, derived from the uid. */
    val loginMicroNode: StateFlow<LoginMicroNodeIdentity> = uidFlow
        .map { LoginMicroNodeIdentity.forUid(it.orEmpty()) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, LoginMicroNodeIdentity.forUid(currentUserId))

    internal val _actionMessage = MutableStateFlow<String?>(null)

    /** The snackbar text, null when there is none. */
    val actionMessage: StateFlow<String?> = _actionMessage.asStateFlow()

    internal val _probeResults = MutableStateFlow<Map<String, ProbeResult>>(emptyMap())

    /** The latest probe result of each endpoint, by endpoint id. */
    val probeResults: StateFlow<Map<String, ProbeResult>> = _probeResults.asStateFlow()

    internal val _autoProbeOnNetwork = MutableStateFlow(true)
    internal val _microNodeRelay = MutableStateFlow(MicroNodeRelayUiState())

    /** The micro-node relay's live state. */
    val microNodeRelay: StateFlow<MicroNodeRelayUiState> = _microNodeRelay.asStateFlow()

    internal val _forceShowSetupWizard = MutableStateFlow(false)

    /** True while the setup wizard is shown again over a completed profile. */
    val forceShowSetupWizard: StateFlow<Boolean> = _forceShowSetupWizard.asStateFlow()

    internal val _xonkSession = MutableStateFlow(ValhallaRuntimeBus.xonkState.value)
    internal var persistedPlayUsdCents = 0L
    internal var persistedMicrosCredited = 0L
    internal var persistedSolMilli = 0L
    internal var persistedPurchaseCount = 0
    internal var hasHydratedXonkLedger = false

    private val _routeRequest = MutableStateFlow<ValhallaRoute?>(null)

    /** A route a job asks the shell to show (ask Odin, open in VYOOS, Odin's navigation); the shell clears it. */
    val routeRequest: StateFlow<ValhallaRoute?> = _routeRequest.asStateFlow()

    private val _dagSnapshot = MutableStateFlow<DagRunSnapshot?>(null)

    /** The last verified DAG run over the probe results. */
    val dagSnapshot: StateFlow<DagRunSnapshot?> = _dagSnapshot.asStateFlow()

    private val _isSigningIn = MutableStateFlow(false)

    /** True while the Google sign-in runs. */
    val isSigningIn: StateFlow<Boolean> = _isSigningIn.asStateFlow()

    private val _signInError = MutableStateFlow<String?>(null)

    /** Why the last sign-in failed, null after a success. */
    val signInError: StateFlow<String?> = _signInError.asStateFlow()

    private val _probePreview = MutableStateFlow<ProbeResult?>(null)

    /** The wizard's handshake result for the endpoint being typed. */
    val probePreview: StateFlow<ProbeResult?> = _probePreview.asStateFlow()

    private val _isTestingHandshake = MutableStateFlow(false)

    /** True while the wizard's handshake runs. */
    val isTestingHandshake: StateFlow<Boolean> = _isTestingHandshake.asStateFlow()

    /** The Bluetooth mesh's state. */
    val bluetoothMeshState: StateFlow<BluetoothMeshUiState> = bluetoothMesh.uiState

    /** The user's own edge endpoints. */
    val customEndpointsState: StateFlow<DataUiState<List<EdgeEndpoint>>> = uidFlow
        .flatMapLatest { uid ->
            if (uid == null) flowOf(DataUiState.Loading) else repository.observeEdgeEndpoints(uid).toUiStateFlow("edge endpoints")
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(STOP_TIMEOUT_MILLIS), DataUiState.Loading)

    /** The user's node profile, null while signed out or not yet loaded. */
    val depinProfileState: StateFlow<DepinProfileRecord?> = uidFlow
        .flatMapLatest { uid -> if (uid == null) flowOf(null) else repository.observeDepinProfile(uid) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(STOP_TIMEOUT_MILLIS), null)

    /** The user's own radio stations. */
    val customStationsState: StateFlow<DataUiState<List<RadioStation>>> = uidFlow
        .flatMapLatest { uid ->
            if (uid == null) flowOf(DataUiState.Loading) else repository.observeRadioStations(uid).toUiStateFlow("radio stations")
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(STOP_TIMEOUT_MILLIS), DataUiState.Loading)

    init {
        viewModelScope.launch {
            val hydration = ProfileHydration(this@ValhallaViewModel, Ref.BooleanRef())
            depinProfileState.collect { hydration(it) }
        }
        viewModelScope.launch {
            val hydration = XonkLedgerHydration(this@ValhallaViewModel)
            uidFlow
                .flatMapLatest { uid ->
                    if (uid == null) emptyFlow() else repository.observeXonkLedger(uid).catch { handleXonkLedgerError(it) }
                }
                .collect { hydration(it) }
        }
        viewModelScope.launch {
            val probe = NetworkReconnectProbe(Ref.BooleanRef(), this@ValhallaViewModel)
            networkMonitor.observeNetworkStatus().collect { probe(it) }
        }
        viewModelScope.launch {
            val publisher = CustomStationsPublisher()
            customStationsState.collect { publisher(it) }
        }
        viewModelScope.launch {
            val sync = WidgetSyncAction(this@ValhallaViewModel)
            // The profile gives the companion name; the bus figures are what the widget captures.
            merge(
                depinProfileState,
                ValhallaRuntimeBus.weatherState,
                ValhallaRuntimeBus.xonkState,
                ValhallaRuntimeBus.carOdinBrief,
                ValhallaRuntimeBus.gatewaySummary,
                ValhallaRuntimeBus.ensureRadioController(appCtx).state,
            ).collect { sync(it) }
        }
    }

    /** Shows a message in the snackbar. */
    fun showMessage(message: String) {
        _actionMessage.value = message
    }

    fun requestRoute(route: ValhallaRoute) {
        _routeRequest.value = route
    }

    fun consumeRouteRequest() {
        _routeRequest.value = null
    }

    /** Clears the snackbar message once shown. */
    fun clearMessage() {
        _actionMessage.value = null
    }

    /**
     * Signs in with the account chosen in the Google account step: its ID token becomes a Firebase
     * credential. A failure leaves the user signed out with the reason in [signInError].
     */
    fun signInWithGoogle() {
        if (_isSigningIn.value) return
        viewModelScope.launch {
            _isSigningIn.value = true
            try {
                val idToken = GoogleAccountPicker.requestIdToken(appCtx, appCtx.getString(R.string.default_web_client_id))
                repository.auth.signInWithCredential(GoogleAuthProvider.getCredential(idToken, null)).await()
                _signInError.value = null
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _signInError.value = e.localizedMessage ?: "Google sign-in failed."
            } finally {
                _signedInUser.value = repository.auth.currentUser
                _isSigningIn.value = false
            }
        }
    }

    /**
     * Signs out; the next account starts with fresh probe and wizard state, a fresh XONK session
     * (on the bus too) that its own ledger hydrates, VAULT locked, and none of the panels' results.
     */
    fun signOut() {
        repository.auth.signOut()
        _signedInUser.value = null
        _probeResults.value = emptyMap()
        _probePreview.value = null
        _forceShowSetupWizard.value = false
        hasHydratedXonkLedger = false
        persistedPlayUsdCents = 0L
        persistedMicrosCredited = 0L
        persistedSolMilli = 0L
        persistedPurchaseCount = 0
        _xonkSession.value = XonkSessionState(true, 10_000, 0)
        ValhallaRuntimeBus.publishXonk(_xonkSession.value)
        _privateUnlocked.value = false
        _socialBridge.update { it.copy(dispatchLogs = emptyList()) }
        _playwrightCapture.value = null
        _defenseReport.value = null
        _elizaResults.value = emptyList()
        _lokiResults.value = null
        _kalshiPaperPicks.value = emptyList()
    }

    /**
     * Probes the endpoints, and for the owner the built-in fleet too, all at once. The results
     * replace the old ones and the DAG snapshot is recomputed.
     */
    fun probeAllNodes(endpoints: List<EdgeEndpoint>) {
        if (!meterXonk("Mesh Node Sweep", 25)) return
        viewModelScope.launch {
            val pool = if (isExecutiveOwner()) CitadelDefaults.builtInEndpoints + endpoints else endpoints
            val snapshot = _probeResults.value
            val results = pool.map { ep -> async { ep.id to probeAllEndpoint(ep, snapshot) } }.awaitAll()
            _probeResults.value = snapshot + results
            recomputeDagSnapshot()
        }
    }

    /**
     * Runs and verifies the DAG over the current probe results and relay state; Loki's results
     * and the signal lab's markets, once had, verify the Loki Tracer and Signal Lab nodes.
     */
    fun recomputeDagSnapshot() {
        val relay = _microNodeRelay.value
        val custom = (customEndpointsState.value as? DataUiState.Success)?.data.orEmpty()
        _dagSnapshot.value = ZkCryptoEngine.executeAndVerifyDag(
            probeResults = _probeResults.value,
            microNodeId = loginMicroNode.value.nodeId,
            lastTensorDigest = relay.lastShardDigestSha3,
            completedLocalJobs = relay.completedJobIds,
            pqSignatureToken = relay.lastPqSignatureCompact,
            isExecutiveOwner = isExecutiveOwner(),
            customOnlineCount = custom.count { _probeResults.value[it.id]?.isReachable == true },
            lokiVerified = !_lokiResults.value.isNullOrEmpty(),
            kalshiVerified = _kalshiSignals.value.isNotEmpty(),
        )
    }

    /**
     * The node's power multiplier in percent: 100, plus 50 for each enabled node of the pool, plus
     * 25 when the device may compute while idle and 25 while it charges, kept within 100..5000.
     */
    fun computePowerMultiplierPct(pool: List<EdgeEndpoint>, telemetry: DeviceComputeTelemetry): Int {
        val nodes = pool.count { it.enabled } * 50
        val device = (if (telemetry.idleComputeEligible) 25 else 0) + (if (telemetry.isCharging) 25 else 0)
        return (100 + nodes + device).coerceIn(100, 5000)
    }

    /**
     * Sends the micro-node's signed beacon to the url (announced under the given label) and adds
     * the packet, and the credits it earned, to the relay state.
     */
    fun feedHiveLineBeacon(label: String, url: String) {
        viewModelScope.launch {
            val uid = currentUserId
            val seed = microNodeSeed(uid)
            val relay = _microNodeRelay.value
            val packet = relayEngine.dispatchRelayPacket(
                nodeId = loginMicroNode.value.nodeId,
                apiKey = null,
                pqPublicId = PostQuantumCrypto.derivePqPublicKeyId(seed, uid),
                pqSeed32 = seed,
                uid = uid,
                targetEndpointUrl = url,
                dagPqMerkleRoot = _dagSnapshot.value?.merkleRoot.orEmpty(),
                telemetry = relay.telemetry,
                tensorMflops = relay.lastTensorMflops,
                shardDigestSha3 = relay.lastShardDigestSha3,
            )
            _microNodeRelay.value = _microNodeRelay.value.let {
                it.copy(
                    packets = (listOf(packet) + it.packets).take(20),
                    packetsFedToHive = it.packetsFedToHive + if (packet.delivered) 1 else 0,
                    depinCreditsEarned = it.depinCreditsEarned + packet.depinCreditsEarned,
                    lastPqSignatureCompact = packet.pqSigShort,
                )
            }
            Log.i(TAG, "$label beacon to ${packet.targetEndpoint}: ${packet.note}")
        }
    }

    /** The micro-node's signing seed, made once per account and kept in the node key vault. */
    private fun microNodeSeed(uid: String): ByteArray {
        val id = "login-micronode-$uid"
        nodeKeyVault.getApiKey(id)?.let { stored -> return stored.chunked(2).map { it.toInt(16).toByte() }.toByteArray() }
        val seed = ByteArray(32).also(secureRandom::nextBytes)
        nodeKeyVault.storeApiKey(id, PostQuantumCrypto.bytesToHex(seed))
        return seed
    }

    /** A fresh node API key for the wizard. */
    fun generateNodeKey(): String =
        "valos_" + PostQuantumCrypto.bytesToHex(ByteArray(20).also(secureRandom::nextBytes))

    /** Probes the endpoint the wizard holds, with its header and key, into [probePreview]. */
    fun testNodeHandshake(url: String, header: DepinAuthHeader, apiKey: String) {
        viewModelScope.launch {
            _isTestingHandshake.value = true
            val endpoint = EdgeEndpoint(id = "wizard_preview", label = "Handshake", url = url.trim(), authHeader = header.name)
            _probePreview.value = edgeProbeService.probeEndpoint(endpoint, apiKey.ifBlank { null }, null)
            _isTestingHandshake.value = false
        }
    }

    /**
     * The wizard's finish: a BYOK node is stored with its key first (a refused node stops here
     * with the reason), then the profile is saved and the app entered.
     */
    fun completeOnboarding(
        phoneOnlyMode: Boolean,
        optedInIdleRelay: Boolean,
        acceptedTermsV1: Boolean,
        entertainmentBotName: String,
        nodeLabel: String,
        endpointUrl: String,
        nodeRole: DepinNodeRole,
        region: String,
        authHeader: DepinAuthHeader,
        apiKey: String,
    ) {
        viewModelScope.launch {
            if (!phoneOnlyMode) {
                val added = repository.addEdgeEndpoint(currentUserId, nodeLabel, endpointUrl, nodeRole, region, authHeader)
                val endpointId = added.getOrElse {
                    _actionMessage.value = it.localizedMessage ?: "Unable to add the node."
                    return@launch
                }
                nodeKeyVault.storeApiKey(endpointId, apiKey)
            }
            val telemetry = relayEngine.sampleDeviceTelemetry()
            SaveProfileAndEnter(
                this@ValhallaViewModel,
                phoneOnlyMode,
                nodeLabel,
                endpointUrl,
                telemetry,
                optedInIdleRelay && acceptedTermsV1,
                entertainmentBotName,
            )(this)
        }
    }

    /**
     * Adds an endpoint, or updates [existing], and stores its key in the node key vault (a blank
     * key leaves an existing node's stored key as it is).
     */
    fun saveEdgeEndpoint(
        existing: EdgeEndpoint?,
        label: String,
        url: String,
        role: DepinNodeRole,
        region: String,
        header: DepinAuthHeader,
        apiKey: String,
    ) {
        viewModelScope.launch {
            val result = if (existing == null) {
                repository.addEdgeEndpoint(currentUserId, label, url, role, region, header)
            } else {
                repository.updateEdgeEndpoint(currentUserId, existing.id, label, url, role, region, header, existing.enabled)
                    .map { existing.id }
            }
            result
                .onSuccess { id ->
                    if (existing == null || apiKey.isNotBlank()) nodeKeyVault.storeApiKey(id, apiKey)
                    _actionMessage.value = if (existing == null) "Node ${label.trim()} added." else "Node ${label.trim()} updated."
                }
                .onFailure { _actionMessage.value = it.localizedMessage ?: "Unable to save the node." }
        }
    }

    /** Deletes the endpoint, its stored key and its probe result. */
    fun deleteEdgeEndpoint(endpoint: EdgeEndpoint) {
        viewModelScope.launch {
            repository.deleteEdgeEndpoint(currentUserId, endpoint.id)
                .onSuccess {
                    nodeKeyVault.storeApiKey(endpoint.id, "")
                    _probeResults.value = _probeResults.value - endpoint.id
                    _actionMessage.value = "Node ${endpoint.label} deleted."
                }
                .onFailure { _actionMessage.value = it.localizedMessage ?: "Unable to delete the node." }
        }
    }

    /** Probes one endpoint and stores its result. */
    fun probeNode(endpoint: EdgeEndpoint) {
        viewModelScope.launch { probeSingleNodeAndStore(endpoint) }
    }

    /** Pauses or resumes every one of the user's endpoints. */
    fun setFleetEnabled(enabled: Boolean) {
        val endpoints = (customEndpointsState.value as? DataUiState.Success)?.data.orEmpty()
        viewModelScope.launch { applyFleetEnabled(endpoints, enabled) }
    }

    /** Turns the idle auto relay on or off. */
    fun setAutoRelay(enabled: Boolean) {
        _microNodeRelay.value = _microNodeRelay.value.copy(autoRelayEnabled = enabled)
    }

    /** Reads the device's battery, power, thermal, CPU and memory state into the relay. */
    fun sampleDevice() {
        _microNodeRelay.value = _microNodeRelay.value.copy(telemetry = relayEngine.sampleDeviceTelemetry())
    }

    /** Runs one ephemeral tensor shard and records its throughput and digest, then reruns the DAG. */
    fun runTensorShard() {
        if (_microNodeRelay.value.isRelayRunning) return
        _microNodeRelay.value = _microNodeRelay.value.copy(isRelayRunning = true)
        viewModelScope.launch {
            val relay = _microNodeRelay.value
            val seedHex = PostQuantumCrypto.sha3_256Hex("${loginMicroNode.value.nodeId}:${relay.shardsProcessed}")
            val (mflops, digest, _) = relayEngine.runEphemeralTensorShard(seedHex)
            _microNodeRelay.value = _microNodeRelay.value.let {
                it.copy(isRelayRunning = false, lastTensorMflops = mflops, lastShardDigestSha3 = digest, shardsProcessed = it.shardsProcessed + 1)
            }
            recomputeDagSnapshot()
        }
    }

    /** Sends the phone micro-node's beacon to the Hive relay. */
    fun dispatchHiveBeacon() {
        feedHiveLineBeacon("Phone Micro-Node", "device-vault://${loginMicroNode.value.nodeId}")
    }

    /** The permissions the Bluetooth mesh needs on this Android version. */
    fun bluetoothPermissions(): Array<String> = bluetoothMesh.requiredPermissions()

    /** Rereads the adapter, permissions and paired peers. */
    fun refreshBluetooth() = bluetoothMesh.refreshState()

    /** Starts or stops looking for nearby peers. */
    fun toggleBluetoothScan() {
        if (bluetoothMesh.uiState.value.isScanning) bluetoothMesh.stopDiscovery() else bluetoothMesh.startDiscovery()
    }

    /** Starts or stops the mesh's packet listener. */
    fun toggleBluetoothListener() = bluetoothMesh.toggleServerListener()

    /** Sends the message to the peer as a packet bound to the micro-node and the DAG's PQ root. */
    fun sendBluetoothPacket(peer: BluetoothPeerDevice, message: String) {
        viewModelScope.launch {
            bluetoothMesh.sendPqPacketToPeer(
                peer.address,
                peer.name,
                loginMicroNode.value.nodeId,
                _dagSnapshot.value?.pqMerkleRoot.orEmpty(),
                message,
            )
        }
    }

    // ROUTE: VYOOS, the in-app portal browser. The active URL is the page the screen shows; every
    // finished page load is kept as a read page (newest first) for the QLoRA dataset.
    private val _vyoosActiveUrl = MutableStateFlow("https://jup.ag/")

    /** The URL the VYOOS browser shows. */
    val vyoosActiveUrl: StateFlow<String> = _vyoosActiveUrl.asStateFlow()

    private val _readPages = MutableStateFlow<List<ReadPageEntry>>(emptyList())

    /** The pages the VYOOS browser finished loading, newest first. */
    val readPages: StateFlow<List<ReadPageEntry>> = _readPages.asStateFlow()

    /** A tab, new tab or portal shortcut picked in VYOOS: the browser goes to its URL. */
    fun onSelectUrl(title: String, url: String) {
        _vyoosActiveUrl.value = url
    }

    /** Records a page the VYOOS browser finished loading. */
    fun onPageVisited(title: String, url: String) {
        val entry = ReadPageEntry(
            id = UUID.randomUUID().toString(),
            title = title,
            domain = Uri.parse(url).host ?: url,
            url = url,
            timestampLabel = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date()),
        )
        _readPages.value = listOf(entry) + _readPages.value
    }

    /** Opens the URL in VYOOS and shows the VYOOS page. */
    fun openInVyoos(url: String) {
        _vyoosActiveUrl.value = url
        requestRoute(ValhallaRoute.VYOOS)
    }

    // SPACE: the space portal, whose state is the runtime bus's (the car shows the same), and the
    // satellite link checks with the device network.

    private val spacePortalService = SpacePortalService()


    /** The space portal's state, shared with the car through the runtime bus. */
    val spaceState: StateFlow<SpacePortalUiState> = ValhallaRuntimeBus.spaceState

    /** The device network, updated on every network change. */
    val networkStatus: StateFlow<DeviceNetworkStatus> = networkMonitor.observeNetworkStatus()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(STOP_TIMEOUT_MILLIS), networkMonitor.currentStatus())

    private val _starlinkReport = MutableStateFlow<StarlinkSatelliteReport?>(null)

    /** The last satellite probe's report, null before the first. */
    val starlinkReport: StateFlow<StarlinkSatelliteReport?> = _starlinkReport.asStateFlow()

    private val _isProbingSatellite = MutableStateFlow(false)

    /** True while the satellite probe runs. */
    val isProbingSatellite: StateFlow<Boolean> = _isProbingSatellite.asStateFlow()

    /**
     * Boosts the portal on its lane and probes the spatial hub; the new state goes to the bus,
     * keeping the lane that is current when it comes (one switched during the probe stays).
     */
    fun boostAndProbeSpace() {
        val state = ValhallaRuntimeBus.spaceState.value
        ValhallaRuntimeBus.publishSpaceState(state.copy(isSyncing = true))
        viewModelScope.launch {
            val result = spacePortalService.probeAndBoostSpace(state.activeAiLane, boostEnabled = true)
            ValhallaRuntimeBus.publishSpaceState(result.copy(activeAiLane = ValhallaRuntimeBus.spaceState.value.activeAiLane))
        }
    }

    /** Moves the portal to the next AI lane; an unknown lane goes on from the first. */
    fun switchSpaceLane() {
        val state = ValhallaRuntimeBus.spaceState.value
        val lanes = CarSpaceScreen.lanes
        val next = lanes[(lanes.indexOf(state.activeAiLane).coerceAtLeast(0) + 1) % lanes.size]
        ValhallaRuntimeBus.publishSpaceState(state.copy(activeAiLane = next))
    }

    /** Runs the satellite probe (Odin's STARLINK_PROBE too) into [starlinkReport]. */
    fun runStarlinkProbe() {
        if (_isProbingSatellite.value) return
        _isProbingSatellite.value = true
        viewModelScope.launch {
            _starlinkReport.value = networkMonitor.probeStarlinkAndSatellite()
            _isProbingSatellite.value = false
        }
    }

    // ZK_DAG: the DAG run over the endpoints it names, the Groth16 and Merkle checks, and the
    // user's ZK traces.

    /** The user's ZK traces, newest first. */
    val zkTracesState: StateFlow<DataUiState<List<ZkTrace>>> = uidFlow
        .flatMapLatest { uid ->
            if (uid == null) flowOf(DataUiState.Loading) else repository.observeZkTraces(uid).toUiStateFlow("ZK traces")
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(STOP_TIMEOUT_MILLIS), DataUiState.Loading)

    private val _groth16Report = MutableStateFlow<ProofVerificationReport?>(null)

    /** The last Groth16 check. */
    val groth16Report: StateFlow<ProofVerificationReport?> = _groth16Report.asStateFlow()

    private val _merkleReport = MutableStateFlow<ProofVerificationReport?>(null)

    /** The last Merkle leaves check. */
    val merkleReport: StateFlow<ProofVerificationReport?> = _merkleReport.asStateFlow()

    /**
     * Probes the built-in endpoints the user's DAG names and the user's own nodes, then runs and
     * verifies the DAG over the results (Odin's RUN_DAG_PQ_VERIFY too).
     */
    fun runDagVerification() {
        viewModelScope.launch {
            val spec = if (isExecutiveOwner()) ZkCryptoEngine.sovereignDagSpec else ZkCryptoEngine.externalHiveDagSpec
            val dagEndpointIds = spec.mapNotNull { it.endpointId }.toSet()
            val custom = (customEndpointsState.value as? DataUiState.Success)?.data.orEmpty()
            val pool = CitadelDefaults.builtInEndpoints.filter { it.id in dagEndpointIds } + custom
            val snapshot = _probeResults.value
            val results = pool.map { ep -> async { ep.id to probeDagEndpoint(ep, snapshot) } }.awaitAll()
            _probeResults.value = _probeResults.value + results
            recomputeDagSnapshot()
        }
    }

    /** Checks pasted Groth16 proof JSON. */
    fun verifyGroth16(json: String) {
        _groth16Report.value = ZkCryptoEngine.verifyGroth16Json(json)
    }

    /** Checks Merkle leaves (one a line) against the expected root, or computes it when blank. */
    fun verifyMerkleLeaves(leaves: String, expectedRoot: String) {
        _merkleReport.value = ZkCryptoEngine.verifyMerkleLeafLines(leaves, expectedRoot)
    }

    /** Saves a check as a ZK trace, with the node count of the last DAG run. */
    fun saveZkTrace(kind: ZkProofKind, report: ProofVerificationReport) {
        viewModelScope.launch {
            repository.addZkTrace(
                userId = currentUserId,
                title = "${kind.label} check",
                proofKind = kind,
                status = if (report.valid) ZkTraceStatus.VERIFIED else ZkTraceStatus.FAILED,
                rootHash = report.rootHash,
                summary = report.summary,
                dagNodeCount = _dagSnapshot.value?.nodes?.size ?: 0,
            )
                .onSuccess { _actionMessage.value = "Trace saved." }
                .onFailure { _actionMessage.value = it.localizedMessage ?: "Unable to save the trace." }
        }
    }

    /** Deletes the trace. */
    fun deleteZkTrace(trace: ZkTrace) {
        viewModelScope.launch {
            repository.deleteZkTrace(currentUserId, trace.id)
                .onSuccess { _actionMessage.value = "Trace deleted." }
                .onFailure { _actionMessage.value = it.localizedMessage ?: "Unable to delete the trace." }
        }
    }

    // ROUTE: SOLANA — the self-custody wallet: the vault's wallets and contacts, the active
    // wallet's portfolio on the chosen cluster (published to the car and widget as a summary),
    // transfers signed on the device, devnet airdrops, swap quotes and swaps, the market scan,
    // external wallet apps and the encrypted Google backups.

    internal val solanaRpcService = SolanaRpcService()
    private val solanaWalletConnector = SolanaWalletConnector(appCtx)
    private var solanaRefreshJob: Job? = null

    /** The wallets in the vault, the active one's address and the address book. */
    val solanaWallets: StateFlow<List<SolanaWalletSummary>> = solanaWalletVault.wallets
    val solanaActiveAddress: StateFlow<String?> = solanaWalletVault.activeAddress
    val solanaContacts: StateFlow<List<SolanaContact>> = solanaWalletVault.contacts

    private val _solanaCluster = MutableStateFlow(SolanaCluster.MAINNET)

    /** The cluster the wallet works on. */
    val solanaCluster: StateFlow<SolanaCluster> = _solanaCluster.asStateFlow()

    private val _solanaCustomRpc = MutableStateFlow("")

    /** A custom HTTPS RPC used instead of the cluster's own when the guard allows it. */
    val solanaCustomRpc: StateFlow<String> = _solanaCustomRpc.asStateFlow()

    private val _solanaPortfolio = MutableStateFlow<SolanaPortfolioSnapshot?>(null)

    /** The active wallet's balances, tokens, recent transactions and network stats. */
    val solanaPortfolio: StateFlow<SolanaPortfolioSnapshot?> = _solanaPortfolio.asStateFlow()

    private val _solanaBusy = MutableStateFlow(false)

    /** True while a refresh, transfer, airdrop or swap runs. */
    val solanaBusy: StateFlow<Boolean> = _solanaBusy.asStateFlow()

    private val _solanaQuote = MutableStateFlow<JupiterSwapQuote?>(null)

    /** The last swap quote, until it is swapped or replaced. */
    val solanaQuote: StateFlow<JupiterSwapQuote?> = _solanaQuote.asStateFlow()

    private val _solanaMarket = MutableStateFlow<List<SolanaMarketToken>>(emptyList())

    /** The last market scan's tokens. */
    val solanaMarket: StateFlow<List<SolanaMarketToken>> = _solanaMarket.asStateFlow()

    private val _externalWallets = MutableStateFlow<List<ExternalSolanaWalletApp>>(emptyList())

    /** The known wallet apps and whether each is installed, plus other installed ones. */
    val externalWallets: StateFlow<List<ExternalSolanaWalletApp>> = _externalWallets.asStateFlow()

    private val _solanaBackupBusy = MutableStateFlow(false)

    /** True while a Google backup is written, restored or deleted. */
    val solanaBackupBusy: StateFlow<Boolean> = _solanaBackupBusy.asStateFlow()

    /** The user's encrypted wallet backups in their account. */
    val solanaBackups: StateFlow<DataUiState<List<SolanaWalletBackup>>> = uidFlow
        .flatMapLatest { uid ->
            if (uid == null) flowOf(DataUiState.Loading) else repository.observeSolanaBackups(uid).toUiStateFlow("wallet backups")
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(STOP_TIMEOUT_MILLIS), DataUiState.Loading)

    /**
     * Reloads the active wallet's portfolio on the cluster and publishes its summary (Odin's
     * SOLANA_REFRESH runs this too). A newer refresh replaces one still running.
     */
    fun refreshSolana() {
        solanaRefreshJob?.cancel()
        val address = solanaWalletVault.activeAddress.value
        if (address == null) {
            _solanaPortfolio.value = null
            ValhallaRuntimeBus.publishSolanaSummary("Solana Vault · No wallet yet")
            return
        }
        val cluster = _solanaCluster.value
        solanaRefreshJob = viewModelScope.launch {
            _solanaBusy.value = true
            solanaRpcService.fetchPortfolio(address, cluster, _solanaCustomRpc.value.ifBlank { null })
                .onSuccess { snapshot ->
                    _solanaPortfolio.value = snapshot
                    ValhallaRuntimeBus.publishSolanaSummary(
                        String.format(Locale.US, "%.4f SOL · $%.2f · %s", snapshot.solBalance, snapshot.totalUsdEstimate, cluster.label),
                    )
                }
                .onFailure { _actionMessage.value = "Solana refresh failed: ${it.localizedMessage}" }
            _solanaBusy.value = false
        }
    }

    fun setSolanaCluster(cluster: SolanaCluster) {
        _solanaCluster.value = cluster
        _solanaPortfolio.value = null
        refreshSolana()
    }

    fun setSolanaCustomRpc(url: String) {
        _solanaCustomRpc.value = url
    }

    fun createSolanaWallet(label: String) {
        solanaWalletVault.createNewWallet(label).reportWallet("created")
    }

    fun importSolanaWallet(secret: String, label: String) {
        solanaWalletVault.importWallet(secret, label).reportWallet("imported")
    }

    private fun Result<SolanaWalletSummary>.reportWallet(done: String) {
        onSuccess { _actionMessage.value = "Wallet ${it.label} $done." }
            .onFailure { _actionMessage.value = it.localizedMessage ?: "Unable to store the wallet." }
        refreshSolana()
    }

    fun selectSolanaWallet(address: String) {
        solanaWalletVault.selectActiveWallet(address)
        refreshSolana()
    }

    fun renameSolanaWallet(address: String, label: String) = solanaWalletVault.renameWallet(address, label)

    fun removeSolanaWallet(address: String) {
        solanaWalletVault.removeWallet(address)
        refreshSolana()
    }

    fun addSolanaContact(name: String, address: String) {
        _actionMessage.value = if (solanaWalletVault.addContact(name, address)) "Contact ${name.trim()} saved."
        else "Enter a name and a valid Solana address."
    }

    fun removeSolanaContact(address: String) = solanaWalletVault.removeContact(address)

    /** Requests 1 SOL from the cluster's faucet for the active wallet. */
    fun requestSolanaAirdrop() {
        val address = solanaWalletVault.activeAddress.value ?: return
        runSolanaJob("Airdrop") { solanaRpcService.requestDevnetAirdrop(address, 1.0, _solanaCluster.value) }
    }

    /** Signs a SOL transfer with the active wallet's key on the device and broadcasts it. */
    fun sendSol(recipient: String, amountSol: String) {
        val address = solanaWalletVault.activeAddress.value ?: return
        if (!meterXonk("SOL Transfer", 20)) return
        runSolanaJob("Transfer") {
            val seed = solanaWalletVault.getSeed32(address) ?: return@runSolanaJob Result.failure(IllegalStateException("Wallet key not found."))
            try {
                solanaRpcService.sendSolTransfer(seed, recipient.trim(), amountSol.toDoubleOrNull() ?: 0.0, _solanaCluster.value, _solanaCustomRpc.value.ifBlank { null })
            } finally {
                seed.fill(0)
            }
        }
    }

    /** Hands the transfer to an installed wallet app as a Solana Pay request. */
    fun payWithExternalWallet(recipient: String, amountSol: String) {
        solanaWalletConnector.launchSolanaPayTransfer(recipient, amountSol.toDoubleOrNull() ?: 0.0)
            .onSuccess { _actionMessage.value = it }
            .onFailure { _actionMessage.value = it.localizedMessage }
    }

    fun fetchSolanaSwapQuote(inputMint: String, outputMint: String, amount: String, inDecimals: Int, outDecimals: Int) {
        if (!meterXonk("Swap Quote", 10)) return
        viewModelScope.launch {
            _solanaQuote.value = null
            solanaRpcService.fetchJupiterQuote(inputMint, outputMint, amount.toDoubleOrNull() ?: 0.0, inDecimals, outDecimals)
                .onSuccess { _solanaQuote.value = it }
                .onFailure { _actionMessage.value = "Quote failed: ${it.localizedMessage}" }
        }
    }

    /** Swaps the quoted amount from the active wallet, signing the swap on the device. */
    fun executeSolanaSwap() {
        val address = solanaWalletVault.activeAddress.value ?: return
        val quote = _solanaQuote.value ?: return
        if (!meterXonk("DEX Swap Execution", 35)) return
        runSolanaJob("Swap") {
            val seed = solanaWalletVault.getSeed32(address) ?: return@runSolanaJob Result.failure(IllegalStateException("Wallet key not found."))
            try {
                solanaRpcService.executeJupiterSwap(seed, address, quote, _solanaCustomRpc.value.ifBlank { null })
            } finally {
                seed.fill(0)
            }.onSuccess { _solanaQuote.value = null }
        }
    }

    /** Runs a signed job; its signature or failure goes to the snackbar, then the portfolio reloads. */
    private fun runSolanaJob(label: String, job: suspend () -> Result<String>) {
        viewModelScope.launch {
            _solanaBusy.value = true
            job()
                .onSuccess { _actionMessage.value = "$label sent: ${it.take(12)}…" }
                .onFailure { _actionMessage.value = "$label failed: ${it.localizedMessage}" }
            _solanaBusy.value = false
            refreshSolana()
        }
    }

    fun scanSolanaMarket(query: String) {
        viewModelScope.launch {
            solanaRpcService.fetchSolanaMarket(query)
                .onSuccess { _solanaMarket.value = it }
                .onFailure { _actionMessage.value = "Market scan failed: ${it.localizedMessage}" }
        }
    }

    fun detectExternalWallets() {
        _externalWallets.value = solanaWalletConnector.detectInstalledWallets()
    }

    fun connectExternalWallet(wallet: ExternalSolanaWalletApp) {
        solanaWalletConnector.launchWalletAssociation(wallet)
            .onSuccess { _actionMessage.value = it }
            .onFailure { _actionMessage.value = it.localizedMessage }
    }

    /** Encrypts the active wallet's key with the passphrase and stores it in the user's account. */
    fun backupActiveSolanaWallet(passphrase: String, onDone: () -> Unit) {
        val address = solanaWalletVault.activeAddress.value ?: return
        runBackupJob(onDone) {
            EncryptedWalletBackup(this, address, passphrase)(viewModelScope).mapCatching { backup ->
                repository.saveSolanaBackup(
                    currentUserId, backup.address, backup.label, backup.encryptedSeedB64, backup.saltB64, backup.ivB64, backup.kdfIterations,
                ).getOrThrow()
                "Wallet ${backup.label} backed up to your Google account."
            }
        }
    }

    /** Decrypts the backup with the passphrase into the vault as the active wallet. */
    fun restoreSolanaBackup(backup: SolanaWalletBackup, passphrase: String, onDone: () -> Unit) {
        runBackupJob({
            refreshSolana()
            onDone()
        }) { restoreWalletFromBackup(backup, passphrase).map { "Wallet ${it.label} restored." } }
    }

    fun deleteSolanaBackup(backup: SolanaWalletBackup) {
        runBackupJob({}) { repository.deleteSolanaBackup(currentUserId, backup.id).map { "Backup of ${backup.label} deleted." } }
    }

    /** Runs a backup job off the main thread; onDone runs only when it succeeded. */
    private fun runBackupJob(onDone: () -> Unit, job: suspend () -> Result<String>) {
        viewModelScope.launch {
            _solanaBackupBusy.value = true
            withContext(Dispatchers.Default) { job() }
                .onSuccess {
                    _actionMessage.value = it
                    onDone()
                }
                .onFailure { _actionMessage.value = it.localizedMessage ?: "Wallet backup failed." }
            _solanaBackupBusy.value = false
        }
    }

    // LOKI: web search over the service's sources, the HTTPS inspector, and the signal lab's
    // public market signals with the paper picks made on them (kept for the session, newest first).

    private val lokiSearchService = LokiSearchService()

    private val _lokiQuery = MutableStateFlow("")

    /** The query of the last search, which the search field shows. */
    val lokiQuery: StateFlow<String> = _lokiQuery.asStateFlow()

    private val _lokiSearchType = MutableStateFlow(LokiSearchType.ALL)

    /** The type of the last search. */
    val lokiSearchType: StateFlow<LokiSearchType> = _lokiSearchType.asStateFlow()

    private val _lokiResults = MutableStateFlow<List<LokiSearchResult>?>(null)

    /** The last search's results, null before the first search. */
    val lokiResults: StateFlow<List<LokiSearchResult>?> = _lokiResults.asStateFlow()

    private val _isLokiSearching = MutableStateFlow(false)

    /** True while a search runs. */
    val isLokiSearching: StateFlow<Boolean> = _isLokiSearching.asStateFlow()

    private val _lokiInspectResult = MutableStateFlow<WebInspectResult?>(null)

    /** The inspector's last result. */
    val lokiInspectResult: StateFlow<WebInspectResult?> = _lokiInspectResult.asStateFlow()

    private val _isLokiInspecting = MutableStateFlow(false)

    /** True while the inspector runs. */
    val isLokiInspecting: StateFlow<Boolean> = _isLokiInspecting.asStateFlow()

    private val _kalshiSignals = MutableStateFlow<List<KalshiMarketSignal>>(emptyList())

    /** The open public markets the signal lab last read. */
    val kalshiSignals: StateFlow<List<KalshiMarketSignal>> = _kalshiSignals.asStateFlow()

    private val _isLoadingSignals = MutableStateFlow(false)

    /** True while the markets are read. */
    val isLoadingSignals: StateFlow<Boolean> = _isLoadingSignals.asStateFlow()

    private val _kalshiPaperPicks = MutableStateFlow<List<KalshiPaperPick>>(emptyList())

    /** The paper picks made, newest first. */
    val kalshiPaperPicks: StateFlow<List<KalshiPaperPick>> = _kalshiPaperPicks.asStateFlow()

    /**
     * Searches (the panel, the signal lab's Sleuth, Odin's LOKI_SEARCH): the query and type become
     * the panel's, LOKI is shown, and the results replace the last ones.
     */
    fun runLokiSearch(query: String, type: LokiSearchType = LokiSearchType.ALL) {
        if (!meterXonk("Loki Search", 15)) return
        _lokiQuery.value = query
        _lokiSearchType.value = type
        requestRoute(ValhallaRoute.LOKI)
        _isLokiSearching.value = true
        viewModelScope.launch {
            lokiSearchService.search(query, type, isExecutiveOwner())
                .onSuccess { _lokiResults.value = it }
                .onFailure { _actionMessage.value = it.localizedMessage ?: "Loki search failed." }
            _isLokiSearching.value = false
        }
    }

    /** Inspects the URL (status, TLS, headers, title, links); the guard refuses http and private targets. */
    fun inspectLokiUrl(url: String) {
        if (!meterXonk("Loki Web Scrape", 10)) return
        _isLokiInspecting.value = true
        viewModelScope.launch {
            _lokiInspectResult.value = lokiSearchService.inspectUrl(url)
            _isLokiInspecting.value = false
        }
    }

    /** Reads the open public markets into [kalshiSignals]. */
    fun refreshKalshiSignals() {
        _isLoadingSignals.value = true
        viewModelScope.launch {
            lokiSearchService.fetchPublicKalshiMarkets()
                .onSuccess { _kalshiSignals.value = it }
                .onFailure { _actionMessage.value = it.localizedMessage ?: "Unable to read the public markets." }
            _isLoadingSignals.value = false
        }
    }

    /** Records a paper pick ("YES" or "NO") at the side's implied percentage. */
    fun placeKalshiPaperPick(signal: KalshiMarketSignal, side: String) {
        val pick = KalshiPaperPick(
            id = UUID.randomUUID().toString(),
            ticker = signal.ticker,
            marketTitle = signal.title,
            side = side,
            entryPct = if (side == "YES") signal.impliedYesPct else 100 - signal.impliedYesPct,
            timestampLabel = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date()),
        )
        _kalshiPaperPicks.value = listOf(pick) + _kalshiPaperPicks.value
        _actionMessage.value = "Paper $side on ${signal.ticker} at ${pick.entryPct}%."
    }

    /** Asks Odin about the signal. */
    fun askOdinAboutSignal(signal: KalshiMarketSignal) {
        askOdin(
            "Signal Lab: \"${signal.title}\" (${signal.ticker}) is at ${signal.impliedYesPct}% implied YES, " +
                "bid ${signal.yesBidCents}¢ / ask ${signal.yesAskCents}¢, 24h volume ${signal.volume24h}, " +
                "closing ${signal.closeTimeIso}. What drives this forecast? Paper forecast only.",
        )
    }

    // CITADEL: the dashboard. The live weather (the runtime bus's, so the car and the widget show
    // the same), the program list, the defense scan, the agent connector suite, the social bridge,
    // the web DOM capture (whose last result Odin takes as context) and the recent telemetry events.
    // Each job logs a telemetry event of its own kind under the program "citadel".

    private val weatherService = ValhallaRuntimeBus.ensureWeatherService(appCtx)
    private val defenseEngine = OdinDefenseEngine(appCtx)
    private val elizaEngine = ElizaConnectorEngine()
    private val chromeDriver = OdinChromeDriver(appCtx)

    /** The live weather, shared with the car through the runtime bus. */
    val weatherState: StateFlow<LiveWeatherState> = ValhallaRuntimeBus.weatherState

    private var weatherJob: Job? = null

    /** Fetches the weather for the device's place (its location when allowed, else its IP's). */
    fun refreshWeather() {
        if (weatherJob?.isActive == true) return
        val current = ValhallaRuntimeBus.weatherState.value.copy(isLoading = false, errorMessage = null)
        ValhallaRuntimeBus.publishWeather(current.copy(isLoading = true))
        weatherJob = viewModelScope.launch {
            val fetched = weatherService.fetchLiveWeather()
            ValhallaRuntimeBus.publishWeather(fetched.getOrElse { current.copy(errorMessage = it.localizedMessage ?: "Weather unavailable.") })
        }
    }

    private val _pausedPrograms = MutableStateFlow<Set<String>>(emptySet())
    private val _programsOutOfQlora = MutableStateFlow<Set<String>>(emptySet())

    /**
     * The app's programs (its panels but this one): each with the portal its route names, whose
     * endpoint's last probe gives its health, and its paused and QLoRA feed flags.
     */
    val citadelPrograms: StateFlow<List<CitadelProgramControlItem>> =
        combine(_pausedPrograms, _programsOutOfQlora, _probeResults) { paused, outOfQlora, probes ->
            ValhallaRoute.visibleForOwner(isExecutiveOwner()).filter { it != ValhallaRoute.CITADEL }.map { route ->
                val portal = CitadelDefaults.ecosystemPortals.firstOrNull { it.badge == route.name }
                val probe = portal?.let { probes[it.endpointId] }
                CitadelProgramControlItem(
                    id = route.route,
                    title = appCtx.getString(route.labelRes),
                    domainOrTarget = portal?.domain ?: "on device",
                    routeName = route.name,
                    healthLabel = when {
                        portal == null -> "local"
                        probe == null -> "not probed"
                        probe.isReachable -> "online · ${probe.latencyMs ?: "--"} ms"
                        else -> "offline"
                    },
                    xonkCostLabel = "",
                    includedInQlora = route.route !in outOfQlora,
                    isPaused = route.route in paused,
                    pendingGapNote = null,
                )
            }
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(STOP_TIMEOUT_MILLIS), emptyList())

    /** Pauses the program, or resumes it when paused. */
    fun toggleProgramPaused(programId: String) {
        _pausedPrograms.update { if (programId in it) it - programId else it + programId }
    }

    /** Takes the program's data into the QLoRA feed, or leaves it out. */
    fun setProgramQloraFeed(programId: String, enabled: Boolean) {
        _programsOutOfQlora.update { if (enabled) it - programId else it + programId }
    }

    /** Shows the route a program names by its enum name. */
    fun openProgramRoute(routeName: String) {
        ValhallaRoute.entries.firstOrNull { it.name == routeName }?.let(::requestRoute)
    }

    private val _defenseReport = MutableStateFlow<OdinDefenseScanReport?>(null)

    /** The last defense scan's report. */
    val defenseReport: StateFlow<OdinDefenseScanReport?> = _defenseReport.asStateFlow()

    private val _elizaResults = MutableStateFlow<List<ElizaConnectorTestResult>>(emptyList())

    /** The last agent connector suite's results, in the suite's order. */
    val elizaResults: StateFlow<List<ElizaConnectorTestResult>> = _elizaResults.asStateFlow()

    private val _isElizaRunning = MutableStateFlow(false)

    /** True while the connector suite runs. */
    val isElizaRunning: StateFlow<Boolean> = _isElizaRunning.asStateFlow()

    /**
     * Audits the device with the probes, DAG, relay, satellite and connector results at hand (the
     * DAG is run first when it hasn't been); the report goes to the car through the runtime bus.
     */
    fun runDefenseScan() {
        if (_dagSnapshot.value == null) recomputeDagSnapshot()
        val report = defenseEngine.runFullSecurityAudit(
            networkStatus = networkMonitor.currentStatus(),
            probeResults = _probeResults.value,
            dagSnapshot = _dagSnapshot.value ?: return,
            relayState = _microNodeRelay.value,
            starlinkReport = _starlinkReport.value,
            elizaResults = _elizaResults.value,
            xonkActive = _xonkSession.value.sessionActive,
        )
        _defenseReport.value = report
        ValhallaRuntimeBus.publishOdinDefense(report)
        logCitadelEvent("DEFENSE_SCAN", report.malwareClean)
    }

    /** Runs the agent connector suite as the login micro-node; its tally goes to the car. */
    fun runElizaSuite() {
        if (_isElizaRunning.value) return
        _isElizaRunning.value = true
        viewModelScope.launch {
            val results = elizaEngine.runAllConnectorTests(loginMicroNode.value.nodeId, "")
            _elizaResults.value = results
            _isElizaRunning.value = false
            val passed = results.count { it.passed }
            ValhallaRuntimeBus.publishCarBrief(
                headline = "Agent connectors $passed/${results.size}",
                spokenSummary = "$passed of ${results.size} agent connectors passed.",
                clean = passed == results.size,
            )
            logCitadelEvent("TEST_ELIZA_SUITE", passed == results.size)
        }
    }

    private val _socialBridge = MutableStateFlow(SocialBridgeUiState())

    /** The social bridge: the synced channels and the bot's dispatch log. */
    val socialBridge: StateFlow<SocialBridgeUiState> = _socialBridge.asStateFlow()

    /** Crawls the ecosystem sites for their social channels. */
    fun syncSocialChannels() {
        if (_socialBridge.value.isSyncing) return
        _socialBridge.update { it.copy(isSyncing = true) }
        viewModelScope.launch {
            val channels = socialBridgeService.syncSocialsFromValosSites()
            val time = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date())
            _socialBridge.update { it.copy(isSyncing = false, discoveredChannels = channels, lastSyncedLabel = time) }
        }
    }

    /**
     * Sends the message to each channel's webhook, signed with the login micro-node's PQ signature;
     * the dispatch logs come first in the bridge's log.
     */
    fun broadcastSocialBot(channels: List<SocialChannel>, message: String) {
        val cleanMsg = message.trim()
        if (cleanMsg.isEmpty() || channels.isEmpty() || _socialBridge.value.isDispatchingBot) return
        if (!meterXonk("Social Bot Broadcast", 15 * channels.size)) return
        _socialBridge.update { it.copy(isDispatchingBot = true) }
        viewModelScope.launch {
            val uid = currentUserId
            val identity = loginMicroNode.value
            val pqSig = PostQuantumCrypto.signHybridPq(microNodeSeed(uid), uid, cleanMsg).compactToken
            val logs = channels.map { ch -> async { dispatchSocialBotLog(ch, cleanMsg, identity, pqSig) } }.awaitAll()
            _socialBridge.update { it.copy(isDispatchingBot = false, dispatchLogs = logs + it.dispatchLogs) }
            logCitadelEvent("SOCIAL_BOT_BROADCAST", logs.all { it.delivered })
        }
    }

    private val _playwrightCapture = MutableStateFlow<PlaywrightRunResult?>(null)

    /** The last web DOM capture, which Odin's replies take as context. */
    val playwrightCapture: StateFlow<PlaywrightRunResult?> = _playwrightCapture.asStateFlow()

    private val _isCapturing = MutableStateFlow(false)

    /** True while a page is captured. */
    val isCapturing: StateFlow<Boolean> = _isCapturing.asStateFlow()

    /** Loads the page off-screen and captures its DOM summary into [playwrightCapture]. */
    fun runPlaywrightCapture(url: String) {
        if (_isCapturing.value) return
        if (!meterXonk("Web DOM Capture", 20)) return
        _isCapturing.value = true
        viewModelScope.launch {
            val result = chromeDriver.runPlaywrightCapture(url)
            _playwrightCapture.value = result
            _isCapturing.value = false
            logCitadelEvent("PLAYWRIGHT_AUDIT", result.success)
        }
    }

    /** The user's telemetry events (all users' for the owner), newest first. */
    val telemetryEvents: StateFlow<List<AppTelemetryEvent>> = uidFlow
        .flatMapLatest { uid -> if (uid == null) flowOf(emptyList()) else repository.observeTelemetryEvents(uid, isExecutiveOwner()) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(STOP_TIMEOUT_MILLIS), emptyList())

    private fun logCitadelEvent(kind: String, success: Boolean) {
        viewModelScope.launch {
            repository.logTelemetryEvent(currentUserId, kind, "citadel", "", 0, 0, 0L, success)
        }
    }

    // ROUTE: FEED, the global discovery feed. GlobalFeedService gathers a topic's page from its
    // five sources at once, removes repeats, adds the ecosystem's portal links and ranks items up
    // by boosted tags and down by muted ones. Gestures are kept as taste signals, newest first; a
    // teaching gesture (a weight of 2 or more either way) boosts or mutes its item's first tag.
    // Kept items go to the runtime bus, which the car's saved screen reads.
    private val globalFeedService = GlobalFeedService()
    private var feedJob: Job? = null
    private val _feedState = MutableStateFlow(GlobalFeedUiState())

    /** The FEED screen's state. */
    val feedState: StateFlow<GlobalFeedUiState> = _feedState.asStateFlow()

    private val _isFullscreenCinema = MutableStateFlow(false)

    /** True while the feed plays in fullscreen cinema; the shell then hides its bar and orb. */
    val isFullscreenCinema: StateFlow<Boolean> = _isFullscreenCinema.asStateFlow()

    /** Loads the feed's first page for the topic. */
    fun refreshFeed(topic: String) = loadFeed(topic, 1)

    /** Loads the topic's page with the current tags; a newer load replaces one still running. */
    private fun loadFeed(topic: String, page: Int) {
        feedJob?.cancel()
        val state = _feedState.value.copy(query = topic, isLoading = true, errorMessage = null)
        _feedState.value = state
        feedJob = viewModelScope.launch {
            coroutineScope { globalFeedService.fetchGlobalFeed(this, topic, page, state.boostedTags, state.mutedTags) }
                .onSuccess { items -> _feedState.value = _feedState.value.copy(items = items, currentPage = page, isLoading = false) }
                .onFailure { _feedState.value = _feedState.value.copy(isLoading = false, errorMessage = it.localizedMessage ?: "The feed could not be loaded.") }
        }
    }

    /** Keeps the item (newest first), or lets it go if kept, and publishes the kept list. */
    fun toggleLikeSave(item: GlobalFeedItem) {
        val state = _feedState.value
        val liked = if (item.id in state.savedIds) state.likedItems.filterNot { it.id == item.id } else listOf(item) + state.likedItems
        _feedState.value = state.copy(likedItems = liked, savedIds = liked.map { it.id }.toSet())
        ValhallaRuntimeBus.publishLikedItems(liked)
    }

    /** Shows only the kept items, or the whole feed. */
    fun setSavedView(savedOnly: Boolean) {
        _feedState.value = _feedState.value.copy(showSavedOnly = savedOnly)
    }

    /** A right swipe: teaches Odin the item is liked, then loads the next page. */
    fun onSwipeRightNewContent(item: GlobalFeedItem) {
        recordGesture(item, OdinGestureKind.SWIPE_TEACH_LIKE, 0)
        _feedState.value.let { loadFeed(it.query, it.currentPage + 1) }
    }

    /** Records the gesture as a taste signal; a teaching gesture boosts or mutes the item's first tag. */
    fun recordGesture(item: GlobalFeedItem, kind: OdinGestureKind, dwellSeconds: Int) {
        val signal = OdinGestureSignal(
            id = UUID.randomUUID().toString(),
            gesture = kind,
            itemId = item.id,
            itemTitle = item.title,
            sourceLabel = item.source.label,
            tags = item.tags,
            dwellSeconds = dwellSeconds,
            timestampLabel = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date()),
        )
        val state = _feedState.value
        var boosted = state.boostedTags
        var muted = state.mutedTags
        item.tags.firstOrNull()?.let { tag ->
            if (kind.deltaWeight >= 2) {
                boosted = listOf(tag) + (boosted - tag)
                muted = muted - tag
            } else if (kind.deltaWeight <= -2) {
                boosted = boosted - tag
                muted = muted + tag
            }
        }
        _feedState.value = state.copy(gestureSignals = listOf(signal) + state.gestureSignals, boostedTags = boosted, mutedTags = muted)
    }

    /** Turns fullscreen cinema on or off. */
    fun setFullscreenCinema(on: Boolean) {
        _isFullscreenCinema.value = on
    }

    /** Asks Odin about the item. */
    fun askOdinAboutItem(item: GlobalFeedItem) {
        askOdin("Tell me about \"${item.title}\" (${item.source.label}, ${item.creator}): ${item.description} ${item.externalUrl}")
    }

    /** Asks Odin to sum up the taste the feed has learned. */
    fun askOdinTasteSummary() {
        val state = _feedState.value
        val recent = state.gestureSignals.take(10).joinToString("; ") { "${it.gesture.label}: ${it.itemTitle}" }
        askOdin(
            "Sum up my feed taste. Boosted tags: ${state.boostedTags.joinToString().ifBlank { "none" }}. " +
                "Muted tags: ${state.mutedTags.joinToString().ifBlank { "none" }}. Kept: ${state.likedItems.size}. " +
                "Recent gestures: ${recent.ifBlank { "none" }}.",
        )
    }

    // RADIO: the shared player (not released here: the car and the widget use it too), the user's
    // saved stations (customStationsState above) and the station directory with stream health.

    /** The radio player the car and the widget share; its state is the deck's. */
    val radioPlayer = ValhallaRuntimeBus.ensureRadioController(appCtx)
    private val radioDirectoryService = RadioDirectoryService()
    private var radioSearchJob: Job? = null
    private val _radioDirectory = MutableStateFlow(RadioDirectoryUiState())

    /** The directory search: its filters, results, and health checks by stream URL. */
    val radioDirectory: StateFlow<RadioDirectoryUiState> = _radioDirectory.asStateFlow()

    /** Plays the station the given number of places from the current one, built-in then saved. */
    fun skipRadioStation(delta: Int) = ValhallaRuntimeBus.skipRadioFromCar(appCtx, delta)

    /** Searches the directory with these filters; a newer search replaces a running one. */
    fun searchRadioDirectory(query: String, countryCode: String, tag: String, sortOrder: RadioSortOrder, verifiedOnly: Boolean) {
        _radioDirectory.value = _radioDirectory.value.copy(
            isLoading = true, query = query, countryCode = countryCode, tag = tag, sortOrder = sortOrder,
            verifiedOnly = verifiedOnly, errorMessage = null,
        )
        radioSearchJob?.cancel()
        radioSearchJob = viewModelScope.launch {
            val result = radioDirectoryService.fetchDirectoryStations(
                query, countryCode, _radioDirectory.value.language, tag, sortOrder, verifiedOnly,
            )
            _radioDirectory.value = _radioDirectory.value.copy(
                stations = result.getOrDefault(emptyList()),
                isLoading = false,
                errorMessage = result.exceptionOrNull()?.let { it.localizedMessage ?: "Unable to reach the radio directory." },
            )
        }
    }

    /** Probes the stream and keeps the result under its URL. */
    fun checkStreamHealth(streamUrl: String) {
        viewModelScope.launch {
            val health = radioDirectoryService.checkStreamHealth(streamUrl)
            _radioDirectory.value = _radioDirectory.value.let { it.copy(streamHealthByUrl = it.streamHealthByUrl + (streamUrl to health)) }
        }
    }

    /** Saves a station to the user's list, then calls onDone (the add dialog closes). */
    fun addRadioStation(name: String, genre: String, streamUrl: String, onDone: () -> Unit) {
        viewModelScope.launch {
            repository.addRadioStation(currentUserId, name, genre, streamUrl)
                .onSuccess {
                    onDone()
                    _actionMessage.value = "Station ${name.trim()} saved."
                }
                .onFailure { _actionMessage.value = it.localizedMessage ?: "Unable to save the station." }
        }
    }

    /** Deletes one of the user's saved stations. */
    fun deleteRadioStation(stationId: String) {
        viewModelScope.launch {
            repository.deleteRadioStation(currentUserId, stationId)
                .onSuccess { _actionMessage.value = "Station deleted." }
                .onFailure { _actionMessage.value = it.localizedMessage ?: "Unable to delete the station." }
        }
    }

    // ROUTE: ODIN - the chat with Odin, voice capture and speech, and the actions Odin's replies ask for.

    private val odinAiService = OdinAiService()
    private val phoneBridge = OdinPhoneBridge(appCtx)
    private val voiceService = ValhallaRuntimeBus.ensureDeepgramService(appCtx)

    /** An action tag at the end of Odin's reply: its kind, name and optional argument. */
    private val odinTag = Regex("\\[ODIN_(ACTION|PHONE):([A-Z_]+)(?::([^\\]]*))?\\]")

    /** The user's chat with Odin, oldest first. */
    val odinMessagesState: StateFlow<DataUiState<List<OdinMessage>>> = uidFlow
        .flatMapLatest { uid ->
            if (uid == null) flowOf(DataUiState.Loading) else repository.observeOdinMessages(uid).toUiStateFlow("Odin messages")
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(STOP_TIMEOUT_MILLIS), DataUiState.Loading)

    private val _odinStreamingReply = MutableStateFlow<String?>(null)

    /** Odin's reply as it streams in, null while no reply is being written. */
    val odinStreamingReply: StateFlow<String?> = _odinStreamingReply.asStateFlow()

    private val _odinPersona = MutableStateFlow(OdinPersona.FUSION)

    /** The persona Odin answers in. */
    val odinPersona: StateFlow<OdinPersona> = _odinPersona.asStateFlow()

    /** The voice capture's state. */
    val voiceState: StateFlow<DeepgramUiState> = voiceService.uiState

    /** Chooses the persona of the next replies. */
    fun selectOdinPersona(persona: OdinPersona) {
        _odinPersona.value = persona
    }

    /** Another panel's question for Odin: ODIN is shown and the message sent. */
    fun askOdin(message: String) {
        requestRoute(ValhallaRoute.ODIN)
        sendOdinMessage(message)
    }

    /**
     * Sends the message to Odin. It is kept, the reply streams into [odinStreamingReply] and is
     * kept in turn, spoken without its tags when [speak] (a voice message), and each of its action
     * tags runs once. A blank message, or one sent while a reply streams, is dropped.
     */
    fun sendOdinMessage(text: String, speak: Boolean = false) {
        val message = text.trim()
        if (message.isEmpty() || _odinStreamingReply.value != null) return
        if (!meterXonk("Odin AI Inference", 120)) return
        _odinStreamingReply.value = ""
        viewModelScope.launch {
            val uid = currentUserId
            try {
                // The history is read before the message joins it, so the message is sent once.
                val history = repository.observeOdinMessages(uid).first()
                repository.addOdinMessage(uid, "user", message).getOrThrow()
                val profile = depinProfileState.value
                val reply = odinAiService.streamChatReply(
                    history = history,
                    userMessage = message,
                    persona = _odinPersona.value,
                    liveSystemContext = phoneTelemetryBlock(),
                    isExecutiveOwner = isExecutiveOwner(),
                    entertainmentBotName = profile?.entertainmentBotName.orEmpty(),
                    entertainmentBotStyle = profile?.entertainmentBotStyle.orEmpty(),
                ) { _odinStreamingReply.value = it }
                repository.addOdinMessage(uid, "model", reply).getOrThrow()
                if (speak) launch { voiceService.speakReply(reply.replace(odinTag, "")) }
                runOdinTags(reply)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _actionMessage.value = e.localizedMessage ?: "Odin could not answer."
            } finally {
                _odinStreamingReply.value = null
            }
        }
    }

    /** Deletes the user's chat with Odin. */
    fun clearOdinMessages() {
        val ids = (odinMessagesState.value as? DataUiState.Success)?.data.orEmpty().map { it.id }
        viewModelScope.launch {
            repository.clearOdinMessages(currentUserId, ids)
                .onFailure { _actionMessage.value = it.localizedMessage ?: "Unable to clear the chat." }
        }
    }

    /** Listens for one utterance; its transcript is sent to Odin and the reply spoken. */
    fun startVoiceCapture() {
        voiceService.startCapture { sendOdinMessage(it, speak = true) }
    }

    /** Ends the voice capture without a transcript. */
    fun stopVoiceCapture() = voiceService.stopCapture()

    /** The live phone block of Odin's context, from the phone bridge's telemetry. */
    private fun phoneTelemetryBlock(): String {
        val radio = ValhallaRuntimeBus.ensureRadioController(appCtx).state.value
        val phone = phoneBridge.readTelemetry(radio, networkMonitor.currentStatus())
        return """
            LIVE PHONE HARDWARE & OS TELEMETRY:
            Device: ${phone.deviceModel} · ${phone.androidRelease} · security patch ${phone.securityPatch}
            Battery: ${phone.batteryPct}%${if (phone.isCharging) " charging" else ""}${if (phone.powerSaveMode) " · power save" else ""}
            Free RAM: ${phone.availableRamMb} MB · free storage: ${"%.1f".format(Locale.US, phone.freeStorageGb)} GB
            Bluetooth: ${if (phone.bluetoothEnabled) "on" else "off"} · torch: ${if (phone.torchOn) "on" else "off"} · audio: ${phone.audioRoute}
            Network: ${phone.networkSummary}
        """.trimIndent()
    }

    /**
     * Runs each distinct tag of Odin's finished reply once: phone tags through the phone bridge,
     * whose results are shown, action tags through [runOdinAction].
     */
    private fun runOdinTags(reply: String) {
        val summaries = odinTag.findAll(reply).distinctBy { it.value }.mapNotNull { tag ->
            val (kind, name, arg) = tag.destructured
            if (kind == "ACTION") {
                runOdinAction(name, arg.ifEmpty { null })
                return@mapNotNull null
            }
            phoneBridge.executePhoneAction(
                name,
                arg,
                onNavigateTab = { tab -> ValhallaRoute.entries.firstOrNull { it.name == tab }?.let(::requestRoute) },
                onControlRadio = { command ->
                    val radio = ValhallaRuntimeBus.ensureRadioController(appCtx)
                    if (command.equals("stop", ignoreCase = true)) {
                        radio.stop()
                    } else if (radio.state.value.status != RadioPlaybackStatus.Playing) {
                        radio.playStation(radio.state.value.currentStation ?: ValhallaRuntimeBus.allStations().first())
                    }
                },
                onRunLokiSearch = { runLokiSearch(it) },
            ).summary
        }.toList()
        if (summaries.isNotEmpty()) _actionMessage.value = summaries.joinToString("\n")
    }

    /** Runs the view-model job an [ODIN_ACTION:NAME(:arg)] tag names; a name with no job here is ignored. */
    private fun runOdinAction(name: String, arg: String?) {
        when (name) {
            "PROBE_ALL_NODES" -> probeAllNodes((customEndpointsState.value as? DataUiState.Success)?.data.orEmpty())
            "RUN_TENSOR_SHARD" -> runTensorShard()
            "SAMPLE_DEVICE" -> sampleDevice()
            "RUN_DAG_PQ_VERIFY" -> runDagVerification()
            "STARLINK_PROBE" -> runStarlinkProbe()
            "LOKI_SEARCH" -> arg?.let { runLokiSearch(it) }
            "DEFENSE_SCAN" -> runDefenseScan()
            "TEST_ELIZA_SUITE" -> runElizaSuite()
            "PLAYWRIGHT_AUDIT" -> arg?.let { runPlaywrightCapture(it) }
            "SOLANA_REFRESH" -> refreshSolana()
            "OPEN_VYOOS" -> arg?.let { openInVyoos(it) }
            "FEED_REFRESH" -> arg?.let { refreshFeed(it) }
            "ROTATE_NODE_KEY" -> if (isExecutiveOwner()) {
                rotateSlotKey(ExecutiveControlKeySlot.entries.firstOrNull { it.name == arg } ?: _selectedKeySlot.value)
            }
            "EXPORT_QLORA_JSONL" -> if (isExecutiveOwner()) exportQloraJsonl()
            "AUDIT_SOLANA_ADOPTION" -> if (isExecutiveOwner()) runAdoptionAudit(arg.orEmpty(), "", "")
            "XONK_STOP" -> setXonkSessionActive(false)
            "XONK_REFRESH" -> refreshXonk()
        }
    }

    // ROUTE: XONK - the metered credit, whose figures the CITADEL page shows. The session (kill
    // switch, daily cap, spend and statement rows, newest first) goes to the runtime bus, which the
    // car and the widget read, and to the XONK ledger after each change; the car's pause or resume
    // comes back from the bus. Each metered job's entry point charges its price (the Odin prompt's
    // table) before the job runs, or is refused whole when the session is stopped or the price is
    // past what is left of the day's cap. The Play packs are sold through the billing manager: a
    // purchase the server verified and Play consumed raises the cap by its grant and adds to the
    // ledger's totals.

    /** The XONK session, which the car and the widget show too. */
    val xonkSession: StateFlow<XonkSessionState> = _xonkSession.asStateFlow()

    private val billingManager = XonkPlayBillingManager(appCtx, ::creditPlayPurchase, ::showMessage)

    /** The Play billing bridge: connection, status, live prices and receipts. */
    val playBillingState: StateFlow<PlayBillingUiState> = billingManager.uiState

    /** The packs on sale. */
    val xonkPacks: List<XonkPlayCreditPack> = XonkPlayBillingManager.DEFAULT_PACKS

    init {
        billingManager.startConnection()
        viewModelScope.launch {
            loginMicroNode.collect {
                billingManager.bindOperatorContext(it.nodeId, repository.auth.currentUser?.email.orEmpty(), solanaWalletVault.activeAddress.value.orEmpty())
            }
        }
        viewModelScope.launch {
            ValhallaRuntimeBus.xonkState.collect { if (it.sessionActive != _xonkSession.value.sessionActive) setXonkSessionActive(it.sessionActive) }
        }
    }

    /** Resumes the session, or stops it (the kill switch: metered jobs are refused). */
    fun setXonkSessionActive(active: Boolean) = updateXonk { it.copy(sessionActive = active) }

    /** Odin's XONK_REFRESH: the session goes to the bus again, and Play's catalog and unclaimed purchases are queried. */
    fun refreshXonk() {
        ValhallaRuntimeBus.publishXonk(_xonkSession.value)
        billingManager.startConnection()
    }

    /** Opens Play checkout for the pack over the activity. */
    fun launchPurchase(activity: Activity?, pack: XonkPlayCreditPack) = billingManager.launchPurchase(activity, pack)

    /**
     * Charges a metered job its price before it runs: a row, and the micros join the day's spend.
     * A stopped session, or a price past what is left of the cap, refuses the job with a refused row
     * and a message; false then tells the caller not to run it.
     */
    private fun meterXonk(operation: String, micros: Int): Boolean {
        val session = _xonkSession.value
        val refusal = if (!session.sessionActive) "session stopped" else if (micros > session.remainingMicros) "daily cap reached" else null
        val time = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date())
        val row = XonkStatementEntry(UUID.randomUUID().toString(), operation, if (refusal == null) -micros else 0, refusal?.let { "REFUSED · $it" } ?: "SETTLED", time)
        updateXonk(row) { if (refusal == null) it.copy(spentMicrosToday = it.spentMicrosToday + micros) else it }
        refusal?.let { _actionMessage.value = "XONK refused $operation: $it." }
        return refusal == null
    }

    /** A purchase the server verified and Play consumed: its grant raises the cap and the ledger's totals grow. */
    private fun creditPlayPurchase(pack: XonkPlayCreditPack, receipt: XonkPlayApiReceipt) {
        persistedMicrosCredited += receipt.microsCredited
        persistedSolMilli += (receipt.solAmountCredited * 1000).roundToLong()
        persistedPlayUsdCents += pack.suggestedUsdLabel.filter(Char::isDigit).toLongOrNull() ?: 0L
        persistedPurchaseCount++
        updateXonk(XonkStatementEntry(receipt.id, pack.title, receipt.microsCredited, "CREDITED", receipt.timestampLabel)) {
            it.copy(dailyCapMicros = it.dailyCapMicros + receipt.microsCredited)
        }
        _actionMessage.value = "${pack.title} credited: ${pack.displayAmountLabel}."
    }

    /** Changes the session (adding the row, if any), publishes it to the bus and saves the ledger. */
    private fun updateXonk(row: XonkStatementEntry? = null, change: (XonkSessionState) -> XonkSessionState) {
        val next = change(_xonkSession.value).let { s -> if (row == null) s else s.copy(statements = (listOf(row) + s.statements).take(50)) }
        _xonkSession.value = next
        ValhallaRuntimeBus.publishXonk(next)
        val uid = currentUserId
        viewModelScope.launch {
            repository.saveXonkLedger(
                uid, next.sessionActive, next.dailyCapMicros, next.spentMicrosToday,
                persistedPlayUsdCents, persistedMicrosCredited, persistedSolMilli, persistedPurchaseCount,
            )
        }
    }

    // ROUTE: EXEC (owner only: the shell shows the page to the owner alone, and Odin's tags for
    // these jobs run for the owner alone): the executive key slots kept in the node key vault, a
    // control-plane request with the selected slot's key, the QLoRA dataset with its JSONL export
    // and trainer dispatch, and the profit, revenue and Solana adoption audits.
    private val controlPlaneService = ControlPlaneService()
    private val adoptionService = SolanaAdoptionAndProfitService()

    private val _execSlotMeta = MutableStateFlow(readSlotMeta())

    /** Each slot's stored key as its masked preview and fingerprint; a slot with no key is absent. */
    val execSlotMeta: StateFlow<Map<ExecutiveControlKeySlot, StoredNodeKeyMeta>> = _execSlotMeta.asStateFlow()

    private val _selectedKeySlot = MutableStateFlow(ExecutiveControlKeySlot.VALOS_GATEWAY_ADMIN)

    /** The slot whose key the control-plane request sends and Odin's rotation replaces. */
    val selectedKeySlot: StateFlow<ExecutiveControlKeySlot> = _selectedKeySlot.asStateFlow()

    private val _controlResult = MutableStateFlow<ControlApiDispatchResult?>(null)

    /** The last control-plane request's result. */
    val controlResult: StateFlow<ControlApiDispatchResult?> = _controlResult.asStateFlow()

    private val _qloraConfig = MutableStateFlow(QLoRACaptureConfig())

    /** The QLoRA capture config: sources, scrubbing, training settings and trainer endpoint. */
    val qloraConfig: StateFlow<QLoRACaptureConfig> = _qloraConfig.asStateFlow()

    private val _qloraDataset = MutableStateFlow<QLoRADatasetBuildResult?>(null)

    /** The last dataset built. */
    val qloraDataset: StateFlow<QLoRADatasetBuildResult?> = _qloraDataset.asStateFlow()

    private val _qloraExportFile = MutableStateFlow<File?>(null)

    /** The last JSONL file exported. */
    val qloraExportFile: StateFlow<File?> = _qloraExportFile.asStateFlow()

    private val _qloraDispatch = MutableStateFlow<QLoRADispatchStatus?>(null)

    /** The last dispatch to the trainer and its answer. */
    val qloraDispatch: StateFlow<QLoRADispatchStatus?> = _qloraDispatch.asStateFlow()

    private val _execBusy = MutableStateFlow(false)

    /** True while an EXEC job runs. */
    val execBusy: StateFlow<Boolean> = _execBusy.asStateFlow()

    private val _profitSnapshot = MutableStateFlow<XonkProfitAuditSnapshot?>(null)

    /** The last profit snapshot, with the revenue probes it took. */
    val profitSnapshot: StateFlow<XonkProfitAuditSnapshot?> = _profitSnapshot.asStateFlow()

    private val _adoptionReport = MutableStateFlow<SolanaSystemUsageReport?>(null)

    /** The last Solana adoption audit. */
    val adoptionReport: StateFlow<SolanaSystemUsageReport?> = _adoptionReport.asStateFlow()

    private fun readSlotMeta(): Map<ExecutiveControlKeySlot, StoredNodeKeyMeta> =
        ExecutiveControlKeySlot.entries.mapNotNull { slot -> nodeKeyVault.meta(slot.vaultKeyId)?.let { slot to it } }.toMap()

    private fun slotKey(slot: ExecutiveControlKeySlot): String = nodeKeyVault.getApiKey(slot.vaultKeyId).orEmpty()

    fun selectKeySlot(slot: ExecutiveControlKeySlot) {
        _selectedKeySlot.value = slot
    }

    /** Stores the key in the slot, replacing any earlier one; a blank key clears the slot. */
    fun storeSlotKey(slot: ExecutiveControlKeySlot, key: String) {
        nodeKeyVault.storeApiKey(slot.vaultKeyId, key)
        _execSlotMeta.value = readSlotMeta()
        _actionMessage.value = if (key.isBlank()) "${slot.label}: key cleared." else "${slot.label}: key vaulted."
    }

    /** Replaces the slot's key with a freshly generated one; its new fingerprint is shown. */
    fun rotateSlotKey(slot: ExecutiveControlKeySlot = _selectedKeySlot.value) {
        nodeKeyVault.storeApiKey(slot.vaultKeyId, generateNodeKey())
        _execSlotMeta.value = readSlotMeta()
        _actionMessage.value = "${slot.label}: key rotated · SHA256 ${_execSlotMeta.value[slot]?.sha256Fingerprint}"
    }

    /** Sends the request to the URL (the selected slot's target when blank) with the slot's key and header. */
    fun runControlRequest(method: String, url: String, jsonBody: String) {
        if (!meterXonk("Executive Control API Call", 30)) return
        val slot = _selectedKeySlot.value
        runExecJob {
            _controlResult.value = controlPlaneService.executeRequest(
                method, url.ifBlank { slot.targetDomain }, slot.defaultHeader, slotKey(slot), jsonBody,
            )
        }
    }

    fun updateQloraConfig(config: QLoRACaptureConfig) {
        _qloraConfig.value = config
    }

    /** Builds the dataset and shows its counts and previews. */
    fun buildQloraDataset() = runExecJob { buildQloraDatasetNow() }

    /** Builds the dataset anew and writes its JSONL to the app's files, named by its hash. */
    fun exportQloraJsonl() = runExecJob {
        val dataset = buildQloraDatasetNow()
        val file = withContext(Dispatchers.IO) {
            File(File(appCtx.filesDir, "qlora"), "valhalla_qlora_${dataset.sha256Hex.take(12)}.${dataset.format.extension}").apply {
                parentFile?.mkdirs()
                writeText(dataset.jsonlPayload)
            }
        }
        _qloraExportFile.value = file
        _actionMessage.value = "Exported ${dataset.totalSamples} samples to ${file.name}."
    }

    /** Posts the last dataset's job manifest (a new build when there is none) to the trainer with the trainer slot's key. */
    fun dispatchQloraJob() = runExecJob {
        val dataset = _qloraDataset.value ?: buildQloraDatasetNow()
        _qloraDispatch.value = QLoRAEngine.dispatchJob(
            _qloraConfig.value, dataset, loginMicroNode.value.nodeId, slotKey(ExecutiveControlKeySlot.QLORA_TRAINER), controlPlaneService,
        )
    }

    /**
     * The dataset from the user's Odin chat and vault notes, the feed's kept items and gestures and
     * the pages read in VYOOS; a program left out of the QLoRA feed in CITADEL gives nothing.
     */
    private suspend fun buildQloraDatasetNow(): QLoRADatasetBuildResult {
        val uid = currentUserId
        val feed = _feedState.value
        fun fed(route: ValhallaRoute) = route.route !in _programsOutOfQlora.value
        val dataset = QLoRAEngine.buildDataset(
            config = _qloraConfig.value,
            odinMessages = if (fed(ValhallaRoute.ODIN)) repository.observeOdinMessages(uid).first() else emptyList(),
            vaultNotes = if (fed(ValhallaRoute.VAULT)) repository.observeVaultNotes(uid).first() else emptyList(),
            likedFeedItems = if (fed(ValhallaRoute.FEED)) feed.likedItems else emptyList(),
            gestureSignals = if (fed(ValhallaRoute.FEED)) feed.gestureSignals else emptyList(),
            readPages = if (fed(ValhallaRoute.VYOOS)) _readPages.value else emptyList(),
            systemPromptSeed = _odinPersona.value.styleDirective,
        )
        _qloraDataset.value = dataset
        return dataset
    }

    /**
     * Probes the revenue routes with the XONK, gateway and edge slots' keys, then computes the
     * profit snapshot at the store fee tier from the session, the stored ledger, the receipts, the
     * telemetry events and the Solana portfolio.
     */
    fun runProfitAudit(playFeeTierPct: Int) = runExecJob {
        val probes = adoptionService.probeBackendRevenueEndpoints(
            slotKey(ExecutiveControlKeySlot.XONK_CONTROL),
            slotKey(ExecutiveControlKeySlot.VALOS_GATEWAY_ADMIN),
            slotKey(ExecutiveControlKeySlot.CLOUDFLARE_EDGE),
        )
        val uid = currentUserId
        _profitSnapshot.value = adoptionService.computeXonkProfitSnapshot(
            playFeeTierPct = playFeeTierPct,
            localXonkSession = _xonkSession.value,
            ledgerRecord = repository.observeXonkLedger(uid).first(),
            localReceipts = playBillingState.value.apiReceipts,
            telemetryEvents = repository.observeTelemetryEvents(uid, isExecutiveOwner()).first(),
            solanaPortfolio = _solanaPortfolio.value,
            backendProbes = probes,
        )
    }

    /**
     * Audits the address (the active wallet's when blank) on the custom RPC, else the dedicated
     * RPC slot's target, with the DEX query (the label, else SOL, when blank) and the telemetry.
     */
    fun runAdoptionAudit(address: String, label: String, query: String) = runExecJob {
        _adoptionReport.value = adoptionService.auditSolanaTradingUsage(
            targetAddress = address.trim().ifBlank { solanaWalletVault.activeAddress.value.orEmpty() },
            targetLabel = label.trim(),
            mintOrSearchQuery = query.trim(),
            rpcUrl = _solanaCustomRpc.value.ifBlank { ExecutiveControlKeySlot.SOLANA_RPC_PRO.targetDomain },
            telemetryEvents = repository.observeTelemetryEvents(currentUserId, isExecutiveOwner()).first(),
        )
    }

    /** Runs one EXEC job at a time; a failure is shown in the snackbar. */
    private fun runExecJob(job: suspend () -> Unit) {
        if (_execBusy.value) return
        _execBusy.value = true
        viewModelScope.launch {
            try {
                job()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _actionMessage.value = e.localizedMessage ?: "The EXEC job failed."
            } finally {
                _execBusy.value = false
            }
        }
    }

    // ROUTE: VAULT

    /** The user's vault notes, pinned first, then the newest. */
    val vaultNotesState: StateFlow<DataUiState<List<VaultNote>>> = uidFlow
        .flatMapLatest { uid ->
            if (uid == null) flowOf(DataUiState.Loading) else repository.observeVaultNotes(uid).toUiStateFlow("vault notes")
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(STOP_TIMEOUT_MILLIS), DataUiState.Loading)

    private val _privateUnlocked = MutableStateFlow(false)

    /** True once a biometric unlock has shown the locked notes. */
    val privateUnlocked: StateFlow<Boolean> = _privateUnlocked.asStateFlow()

    fun setPrivateUnlocked(unlocked: Boolean) {
        _privateUnlocked.value = unlocked
    }

    /** Creates a note (blank id) or updates one; [onSaved] runs only when it was stored. */
    fun saveVaultNote(noteId: String?, title: String, content: String, tag: NoteTag, pinned: Boolean, locked: Boolean, onSaved: () -> Unit) {
        viewModelScope.launch { saveNote(noteId, title, content, tag, pinned, locked, onSaved) }
    }

    fun togglePinNote(note: VaultNote) {
        viewModelScope.launch {
            repository.togglePinVaultNote(currentUserId, note.id, !note.pinned)
                .onFailure { _actionMessage.value = it.localizedMessage ?: "Unable to pin the note." }
        }
    }

    fun toggleNoteLock(note: VaultNote) {
        viewModelScope.launch { applyLockToggle(note) }
    }

    fun deleteNote(id: String) {
        viewModelScope.launch {
            repository.deleteVaultNote(currentUserId, id)
                .onSuccess { _actionMessage.value = "Vault note deleted." }
                .onFailure { _actionMessage.value = it.localizedMessage ?: "Unable to delete the note." }
        }
    }

    /** Hands the note to Odin and shows ODIN. */
    fun askOdinAboutNote(note: VaultNote) {
        askOdin("Help me with my ${NoteTag.fromRaw(note.tag).label} note \"${note.title}\":\n${note.content}")
    }

    override fun onCleared() {
        billingManager.release()
        voiceService.stopCapture()
        bluetoothMesh.release()
    }
}

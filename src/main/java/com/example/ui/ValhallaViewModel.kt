/*
 * The app's view model: the signed-in account and its micro-node identity, the repository and
 * services the panels use, and the live state they show. The user's Firestore collections are
 * observed through state flows that follow the signed-in uid; collectors started at creation join
 * them to the existing pieces (profile and XONK ledger hydration, the reconnect probe, the custom
 * station publisher and the widget sync). Sign-in runs through the Google account step and
 * Firebase Auth; the setup wizard's handshake, key and finish actions end in SaveProfileAndEnter.
 */
package com.example.ui

import android.app.Application
import android.content.Context
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.R
import com.example.car.ValhallaRuntimeBus
import com.example.crypto.DagRunSnapshot
import com.example.crypto.PostQuantumCrypto
import com.example.crypto.ZkCryptoEngine
import com.example.data.CitadelDefaults
import com.example.data.DepinAuthHeader
import com.example.data.DepinNodeRole
import com.example.data.DepinProfileRecord
import com.example.data.EdgeEndpoint
import com.example.data.ProbeResult
import com.example.data.RadioStation
import com.example.data.ValhallaRepository
import com.example.network.BluetoothMeshEngine
import com.example.network.BluetoothMeshUiState
import com.example.network.BluetoothPeerDevice
import com.example.network.DeviceComputeTelemetry
import com.example.network.EdgeProbeService
import com.example.network.MicroNodeRelayEngine
import com.example.network.MicroNodeRelayUiState
import com.example.network.NetworkTelemetryMonitor
import com.example.network.RadioDirectoryService
import com.example.network.RadioSortOrder
import com.example.network.SocialBridgeService
import com.example.security.ExecutiveAccess
import com.example.security.LoginMicroNodeIdentity
import com.example.security.NodeKeyVault
import com.example.security.SolanaWalletVault
import com.google.android.libraries.identity.googleid.GoogleAccountPicker
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.GoogleAuthProvider
import java.security.SecureRandom
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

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
            merge(depinProfileState, _xonkSession, customEndpointsState).collect { sync(it) }
        }
    }

    /** Shows a message in the snackbar. */
    fun showMessage(message: String) {
        _actionMessage.value = message
    }

    /** Clears the snackbar message once shown. */
    fun requestRoute(route: ValhallaRoute) {
        _routeRequest.value = route
    }

    fun consumeRouteRequest() {
        _routeRequest.value = null
    }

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

    /** Signs out; the next account starts with fresh probe and wizard state. */
    fun signOut() {
        repository.auth.signOut()
        _signedInUser.value = null
        _probeResults.value = emptyMap()
        _probePreview.value = null
        _forceShowSetupWizard.value = false
    }

    /**
     * Probes the endpoints, and for the owner the built-in fleet too, all at once. The results
     * replace the old ones and the DAG snapshot is recomputed.
     */
    fun probeAllNodes(endpoints: List<EdgeEndpoint>) {
        viewModelScope.launch {
            val pool = if (isExecutiveOwner()) CitadelDefaults.builtInEndpoints + endpoints else endpoints
            val snapshot = _probeResults.value
            val results = pool.map { ep -> async { ep.id to probeAllEndpoint(ep, snapshot) } }.awaitAll()
            _probeResults.value = snapshot + results
            recomputeDagSnapshot()
        }
    }

    /** Runs and verifies the DAG over the current probe results and relay state. */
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

    override fun onCleared() {
        bluetoothMesh.release()
    }
}

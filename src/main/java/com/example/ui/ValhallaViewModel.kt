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
import com.example.audio.RadioPlaybackStatus
import com.example.car.ValhallaRuntimeBus
import com.example.crypto.DagRunSnapshot
import com.example.crypto.PostQuantumCrypto
import com.example.crypto.ZkCryptoEngine
import com.example.data.CitadelDefaults
import com.example.data.DepinAuthHeader
import com.example.data.DepinNodeRole
import com.example.data.DepinProfileRecord
import com.example.data.EdgeEndpoint
import com.example.data.OdinAiService
import com.example.data.OdinMessage
import com.example.data.OdinPersona
import com.example.data.ProbeResult
import com.example.data.RadioStation
import com.example.data.ValhallaRepository
import com.example.network.BluetoothMeshEngine
import com.example.network.BluetoothMeshUiState
import com.example.network.BluetoothPeerDevice
import com.example.network.DeepgramUiState
import com.example.network.DeviceComputeTelemetry
import com.example.network.EdgeProbeService
import com.example.network.MicroNodeRelayEngine
import com.example.network.MicroNodeRelayUiState
import com.example.network.NetworkTelemetryMonitor
import com.example.network.OdinPhoneBridge
import com.example.network.SocialBridgeService
import com.example.security.ExecutiveAccess
import com.example.security.LoginMicroNodeIdentity
import com.example.security.NodeKeyVault
import com.example.security.SolanaWalletVault
import com.google.android.libraries.identity.googleid.GoogleAccountPicker
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.GoogleAuthProvider
import java.security.SecureRandom
import java.util.Locale
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.first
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

    private val _lokiQuery = MutableStateFlow("")

    /** The last search asked of Loki; the LOKI panel runs it. */
    val lokiQuery: StateFlow<String> = _lokiQuery.asStateFlow()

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

    /** Shows LOKI with the query for its search. */
    fun runLokiSearch(query: String) {
        _lokiQuery.value = query
        requestRoute(ValhallaRoute.LOKI)
    }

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
                onRunLokiSearch = ::runLokiSearch,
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
            "RUN_DAG_PQ_VERIFY" -> recomputeDagSnapshot()
        }
    }

    override fun onCleared() {
        voiceService.stopCapture()
        bluetoothMesh.release()
    }
}

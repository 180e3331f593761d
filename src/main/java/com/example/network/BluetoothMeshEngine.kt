/*
 * Wraps the Android Bluetooth Classic adapter to find nearby devices, receive one text line per
 * connection on an RFCOMM server socket, and send one JSON envelope per connection to a peer. All
 * results go into a single StateFlow of BluetoothMeshUiState. Each entry point first checks the
 * adapter, runtime permissions and enabled state, and returns quietly when any is missing.
 * Discovery is tracked through scanReceiver, and the listener through listenJob and serverSocket;
 * stopDiscovery and stopListener clear them, and release calls both. Every state update copies the
 * current value, so fields it does not name are kept.
 *
 * Defines file-private identifiers for the Bluetooth mesh service: a fixed UUID and a service
 * name.
 */
package com.example.network

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothServerSocket
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build

import androidx.core.content.ContextCompat

import com.example.crypto.PostQuantumCrypto

import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.nio.charset.StandardCharsets
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import org.json.JSONObject

private val VALHALLA_SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
private val VALHALLA_SERVICE_NAME = "ValhallaOS-PQ-Mesh"

/**
 * Bluetooth RF mesh layer (Android SPP / RFCOMM sockets).
 *
 * - Checks runtime Bluetooth permissions before any adapter access.
 * - Discovers nearby devices via [BluetoothAdapter.startDiscovery] + ACTION_FOUND.
 * - Runs an RFCOMM listener on a well-known mesh service UUID for inbound PQ packets.
 * - Sends PQ-wrapped JSON envelopes to paired/reachable peers over SPP sockets.
 */
class BluetoothMeshEngine(context: Context) {

    private val appContext = context.applicationContext
    private val btManager = appContext.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
    /**
     * This is a getter, so every access asks the manager again; it is null when the service or the
     * radio is absent.
     */
    private val adapter: BluetoothAdapter? get() = btManager?.adapter

    /**
     * SupervisorJob keeps one failing coroutine from cancelling the scope, and the IO dispatcher
     * suits the blocking accept and read calls.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val _uiState = MutableStateFlow(BluetoothMeshUiState())
    val uiState: StateFlow<BluetoothMeshUiState> = _uiState.asStateFlow()

    /**
     * The receiver compares itself against this field to tell whether it is still the current
     * scan's receiver.
     */
    private var scanReceiver: BroadcastReceiver? = null
    private var listenJob: Job? = null
    private var serverSocket: BluetoothServerSocket? = null

    /**
     * From API 31 the connect, scan and advertise permissions replace the legacy BLUETOOTH and
     * BLUETOOTH_ADMIN pair.
     */
    fun requiredPermissions(): Array<String> {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            arrayOf(
                Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_ADVERTISE
            )
        } else {
            @Suppress("DEPRECATION")
            arrayOf(
                Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN
            )
        }
    }

    fun hasBluetoothPermissions(): Boolean {
        // A single denied permission in the array makes the whole check false.
        return requiredPermissions().all { perm ->
            ContextCompat.checkSelfPermission(appContext, perm) == PackageManager.PERMISSION_GRANTED
        }
    }

    fun refreshState() {
        val bt = adapter
        val hwPresent = bt != null
        val enabled = bt?.isEnabled == true
        val hasPerms = hasBluetoothPermissions()
        // Bonded devices are read only when the adapter exists, is enabled and is permitted. Any
        // throw inside runCatching yields an empty list.
        val bonded = if (bt != null && enabled && hasPerms) {
            runCatching {
                // A null or blank device name becomes "Unknown BT Device".
                bt.bondedDevices.orEmpty().map { device ->
                    BluetoothPeerDevice(
                        name = device.name?.ifBlank { "Unknown BT Device" } ?: "Unknown BT Device",
                        address = device.address,
                        isBonded = true
                    )
                }
            }.getOrDefault(emptyList())
        } else emptyList()

        _uiState.value = _uiState.value.copy(
            adapterSupported = hwPresent,
            adapterEnabled = enabled,
            permissionsGranted = hasPerms,
            bondedPeers = bonded,
            statusNote = when {
                // The branch order sets the priority. For example, with permission missing and the
                // adapter off, the message is the permission one.
                !hwPresent -> "No Bluetooth radio hardware reported"
                !hasPerms -> "Bluetooth runtime permission required"
                !enabled -> "Bluetooth adapter is turned off"
                else -> "${bonded.size} paired peer(s) ready"
            }
        )
    }

    fun startDiscovery() {
        refreshState()
        val bt = adapter ?: return
        if (!hasBluetoothPermissions() || !bt.isEnabled) return

        // This clears any previous receiver and scan, so only one receiver is live. It also sets
        // isScanning to false, so broadcasts that arrive before the scan is confirmed below are
        // dropped.
        stopDiscovery()

        // A fresh list per scan, captured by this receiver only, so results from an earlier scan
        // never mix in.
        val found = mutableListOf<BluetoothPeerDevice>()
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context?, intent: Intent?) {
                // Ignore broadcasts once this receiver was replaced or the scan has ended
                if (scanReceiver !== this || !_uiState.value.isScanning) return
                if (intent == null) return
                when (intent.action) {
                    BluetoothDevice.ACTION_FOUND -> {
                        // From API 33 the typed getParcelableExtra overload is used; older
                        // releases fall back to the untyped one.
                        val device = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java)
                        } else {
                            @Suppress("DEPRECATION")
                            intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
                        } ?: return
                        val addr = device.address ?: return
                        if (!BluetoothAdapter.checkBluetoothAddress(addr)) return
                        // At most 64 devices are kept per scan. Later reports are ignored even
                        // though the scan keeps running.
                        if (found.size >= 64) return
                        // Reading the name can throw, so failures count as empty. The name is cut
                        // to 48 characters with control characters removed, and "Nearby Node" is
                        // used when it ends up blank.
                        val safeName = sanitizeBtText(runCatching { device.name }.getOrNull().orEmpty(), 48)
                            .ifBlank { "Nearby Node" }
                        val peer = BluetoothPeerDevice(
                            name = safeName,
                            address = addr,
                            isBonded = runCatching { device.bondState == BluetoothDevice.BOND_BONDED }.getOrDefault(false)
                        )
                        // Devices are deduplicated by address, so the first report wins.
                        // Publishing toList() hands the state a snapshot rather than the mutable
                        // list.
                        if (found.none { it.address == addr }) {
                            found.add(peer)
                            _uiState.value = _uiState.value.copy(discoveredPeers = found.toList())
                        }
                    }
                    // Finishing only clears isScanning. The receiver stays registered until
                    // stopDiscovery.
                    BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> {
                        _uiState.value = _uiState.value.copy(
                            isScanning = false,
                            statusNote = "Scan complete (${found.size} discovered)"
                        )
                    }
                }
            }
        }
        // The field is assigned before registration so the identity check passes from the very
        // first broadcast.
        scanReceiver = receiver
        val filter = IntentFilter(BluetoothDevice.ACTION_FOUND).apply {
            addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
        }
        ContextCompat.registerReceiver(appContext, receiver, filter, ContextCompat.RECEIVER_EXPORTED)

        // If the adapter refuses to start, isScanning stays false. The registered receiver then
        // ignores every broadcast.
        if (bt.startDiscovery()) {
            _uiState.value = _uiState.value.copy(
                isScanning = true,
                discoveredPeers = emptyList(),
                statusNote = "Scanning nearby Bluetooth RF peers…"
            )
        }
    }

    fun stopDiscovery() {
        // Unregistering a receiver that is not registered throws, and runCatching absorbs that.
        runCatching {
            val recv = scanReceiver
            if (recv != null) appContext.unregisterReceiver(recv)
        }
        scanReceiver = null
        // cancelDiscovery is attempted only when permissions are granted; any throw is absorbed.
        if (hasBluetoothPermissions()) {
            runCatching { adapter?.cancelDiscovery() }
        }
        _uiState.value = _uiState.value.copy(isScanning = false)
    }

    /**
     * Stops the listener if it is running; otherwise opens an RFCOMM server socket
     * and accepts mesh PQ packets until stopped.
     */
    fun toggleServerListener() {
        // A running listener makes this call a stop; otherwise the same call starts one.
        if (_uiState.value.isListening) {
            stopListener()
            return
        }

        refreshState()
        val bt = adapter ?: return
        if (!hasBluetoothPermissions() || !bt.isEnabled) return

        // isListening turns true only after the server socket is created inside the coroutine. A
        // failure there lands in the catch below.
        listenJob = scope.launch {
            try {
                val srv = bt.listenUsingRfcommWithServiceRecord(
                    VALHALLA_SERVICE_NAME,
                    VALHALLA_SPP_UUID
                )
                serverSocket = srv
                _uiState.value = _uiState.value.copy(
                    isListening = true,
                    statusNote = "RFCOMM Receiver active on SPP UUID…"
                )

                // accept blocks and does not react to cancellation. The loop ends when
                // stopListener closes the server socket and accept throws.
                while (isActive) {
                    val socket = srv.accept()
                    val peerName = sanitizeBtText(runCatching { socket.remoteDevice?.name }.getOrNull().orEmpty(), 48)
                        .ifBlank { socket.remoteDevice?.address ?: "BT Peer" }
                    // use closes the client socket after one line, so each connection carries
                    // exactly one packet.
                    socket.use { active ->
                        val reader = BufferedReader(
                            InputStreamReader(active.inputStream, StandardCharsets.UTF_8)
                        )
                        // Read a single newline-terminated line, capped at 16 KiB
                        val raw = buildString {
                            var ch = reader.read()
                            // Reading stops at newline, end of stream or 16384 characters, with
                            // carriage returns dropped. For example, "abc\r\n" gives "abc". A
                            // 20000-character line with no newline keeps its first 16384
                            // characters, and the rest is discarded when the socket closes.
                            while (ch != -1 && ch != '\n'.code && length < 16_384) {
                                if (ch != '\r'.code) append(ch.toChar())
                                ch = reader.read()
                            }
                        }
                        // A blank line closes the connection without adding a log entry.
                        if (raw.isBlank()) return@use
                        val hash = PostQuantumCrypto.sha3_256Hex(raw)
                        // The byte count is the UTF-8 size of the captured text, not of what came
                        // off the socket. The digest is cut to 14 hex characters and the preview
                        // to 180 sanitized characters.
                        val entry = BluetoothTransferLog(
                            id = UUID.randomUUID().toString(),
                            timestampLabel = nowLabel(),
                            direction = "RX",
                            peerLabel = peerName,
                            payloadPreview = sanitizeBtText(raw, 180),
                            pqDigestShort = hash.take(14),
                            bytesTransferred = raw.toByteArray(StandardCharsets.UTF_8).size,
                            success = true
                        )
                        // New entries go first and take(25) keeps only the 25 most recent, so the
                        // oldest entry falls off.
                        _uiState.value = _uiState.value.copy(
                            transfers = (listOf(entry) + _uiState.value.transfers).take(25),
                            statusNote = "Received ${entry.bytesTransferred}B PQ packet from $peerName"
                        )
                    }
                }
            } catch (e: Exception) {
                // Any exception ends listening, including the one from the socket being closed,
                // and its message becomes the status.
                _uiState.value = _uiState.value.copy(
                    isListening = false,
                    statusNote = e.localizedMessage ?: "RFCOMM receiver stopped"
                )
            }
        }
    }

    fun stopListener() {
        // Closing the socket first is what unblocks accept; cancelling the job alone would leave
        // it blocked.
        runCatching { serverSocket?.close() }
        serverSocket = null
        listenJob?.cancel()
        listenJob = null
        _uiState.value = _uiState.value.copy(
            isListening = false,
            statusNote = "RFCOMM receiver idle"
        )
    }

    /**
     * Opens an RFCOMM connection to [peerAddress] and writes one newline-delimited PQ JSON package.
     */
    suspend fun sendPqPacketToPeer(
        peerAddress: String,
        peerName: String,
        senderNodeId: String,
        pqRoot: String,
        messageText: String
    ): Boolean = withContext(Dispatchers.IO) {
        // Failed preconditions return false without touching the state.
        val bt = adapter ?: return@withContext false
        if (!hasBluetoothPermissions() || !bt.isEnabled) return@withContext false
        if (!BluetoothAdapter.checkBluetoothAddress(peerAddress)) return@withContext false

        _uiState.value = _uiState.value.copy(
            isTransferring = true,
            statusNote = "Connecting RFCOMM to $peerName…"
        )

        // Cancelling an ongoing inquiry scan first keeps it from competing with connection setup.
        runCatching { bt.cancelDiscovery() }
        val payloadJson = JSONObject().apply {
            put("proto", "ValhallaOS-BT-PQ/1.0")
            put("nodeId", senderNodeId)
            // Only the first 32 characters of the root are sent, and ts is epoch milliseconds.
            put("pqMerkleRoot", pqRoot.take(32))
            put("payload", messageText)
            put("ts", System.currentTimeMillis())
        }.toString()
        val payloadBytes = payloadJson.toByteArray(StandardCharsets.UTF_8)
        // The digest is computed before connecting, so a failure entry carries the same value a
        // success would.
        val pqDigest = PostQuantumCrypto.sha3_256Hex(payloadJson).take(14)

        try {
            val device = bt.getRemoteDevice(peerAddress)
            val socket = device.createRfcommSocketToServiceRecord(VALHALLA_SPP_UUID)
            // The trailing newline ends the line that the listener's reader waits for. use closes
            // the socket after the flush.
            socket.use { active ->
                active.connect()
                val writer = OutputStreamWriter(active.outputStream, StandardCharsets.UTF_8)
                writer.write(payloadJson)
                writer.write("\n")
                writer.flush()
            }

            val entry = BluetoothTransferLog(
                id = UUID.randomUUID().toString(),
                timestampLabel = nowLabel(),
                direction = "TX",
                peerLabel = peerName,
                payloadPreview = messageText.take(160),
                pqDigestShort = pqDigest,
                bytesTransferred = payloadBytes.size,
                success = true
            )
            _uiState.value = _uiState.value.copy(
                isTransferring = false,
                transfers = (listOf(entry) + _uiState.value.transfers).take(25),
                statusNote = "Sent ${payloadBytes.size}B over RFCOMM to $peerName"
            )
            true
        } catch (e: Exception) {
            // A failed send is logged as "TX-ERR" with zero bytes, and the exception message
            // serves as the preview.
            val entry = BluetoothTransferLog(
                id = UUID.randomUUID().toString(),
                timestampLabel = nowLabel(),
                direction = "TX-ERR",
                peerLabel = peerName,
                payloadPreview = e.localizedMessage ?: "RFCOMM socket refused / peer not listening",
                pqDigestShort = pqDigest,
                bytesTransferred = 0,
                success = false
            )
            _uiState.value = _uiState.value.copy(
                isTransferring = false,
                transfers = (listOf(entry) + _uiState.value.transfers).take(25),
                statusNote = "BT send failed: ${e.localizedMessage ?: "Peer unreachable"}"
            )
            false
        }
    }

    /**
     * Discovery is stopped first, then the listener.
     */
    fun release() {
        stopDiscovery()
        stopListener()
    }

    /**
     * Spaces are kept and every ISO control character is dropped before truncating. For example,
     * "A\tB\nC" with max 2 gives "AB".
     */
    private fun sanitizeBtText(input: String, max: Int): String {
        return buildString {
            for (ch in input) {
                if (ch == ' ' || !ch.isISOControl()) append(ch)
            }
        }.take(max)
    }

    /**
     * A new formatter is built on each call, producing HH:mm:ss wall-clock time in the default
     * locale.
     */
    private fun nowLabel(): String =
        SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date())
}

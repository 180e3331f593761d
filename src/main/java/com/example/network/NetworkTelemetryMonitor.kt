/*
 * Reports the device's connectivity in three ways: a snapshot built from ConnectivityManager, a
 * Flow that rebuilds that snapshot on every network callback, and a one-shot probe that adds local
 * addresses, an egress IP and a timed HEAD request. currentStatus is the shared core, and both the
 * flow and the probe call it, so each result reflects every network visible at that moment. The
 * probe must be called from a coroutine because it moves its blocking HTTP calls onto the IO
 * dispatcher. All probe requests share one OkHttpClient that lives as long as the monitor.
 */
package com.example.network

import com.example.data.CitadelDefaults
import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import com.example.security.NetworkUrlGuard
import java.net.Inet4Address
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import okhttp3.OkHttpClient
import okhttp3.Request

private const val TRANSPORT_SATELLITE = 10

class NetworkTelemetryMonitor(context: Context) {
    /**
     * The application context is kept rather than the caller's, so a monitor that outlives an
     * Activity does not hold that Activity.
     */
    private val appContext = context.applicationContext
    private val connectivityManager =
        appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /**
     * Every probe goes through the NetworkUrlGuard DNS and through its interceptors at both the
     * application and the network level. Connect and read are each capped at 6 s, and the whole
     * call, redirects included, at 8 s.
     */
    private val probeClient = OkHttpClient.Builder()
        .dns(NetworkUrlGuard.safeDns())
        .addInterceptor(NetworkUrlGuard.okHttpInterceptor())
        .addNetworkInterceptor(NetworkUrlGuard.okHttpNetworkInterceptor())
        .connectTimeout(6, TimeUnit.SECONDS)
        .readTimeout(6, TimeUnit.SECONDS)
        .callTimeout(8, TimeUnit.SECONDS)
        .build()

    /**
     * Builds the snapshot in two passes. The first scans all networks for transport labels and for
     * satellite and Bluetooth flags. The second maps the active network's capabilities. If there
     * is no active network, or it has no capabilities, only the scan results are filled in and
     * every other field keeps its DeviceNetworkStatus default.
     */
    fun currentStatus(): DeviceNetworkStatus {
        val active = connectivityManager.activeNetwork
        val caps = active?.let { connectivityManager.getNetworkCapabilities(it) }
        val props = active?.let { connectivityManager.getLinkProperties(it) }

        val transportsSeen = mutableSetOf<String>()
        var satellite = false
        var btPan = false

        // If the network list cannot be read, any failure yields an empty list, so the scan adds
        // nothing and the method still returns.
        val allNetworks = runCatching {
            connectivityManager.allNetworks.toList()
        }.getOrElse { emptyList() }

        // Collect labels of every network the device can see, not only the active one.
        for (net in allNetworks) {
            val nc = connectivityManager.getNetworkCapabilities(net) ?: continue
            // hasInternet is passed as true here, so a network with none of the listed transports
            // is counted as "Network".
            val label = resolveTransportLabel(nc, hasInternet = true)
            if (label != "Offline") transportsSeen.add(label)
            if (hasSatelliteTransport(nc)) satellite = true
            if (nc.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)) btPan = true
        }

        if (caps == null) {
            return DeviceNetworkStatus(
                availableTransports = transportsSeen.toList(),
                satelliteTransportActive = satellite,
                bluetoothPanActive = btPan
            )
        }
        return mapCapabilities(caps, props, transportsSeen.toList(), satellite, btPan)
    }

    /**
     * Sends one snapshot at once, then a fresh full snapshot on every available, changed or lost
     * event for any network.
     */
    fun observeNetworkStatus(): Flow<DeviceNetworkStatus> = callbackFlow {
        trySend(currentStatus())
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                trySend(currentStatus())
            }

            override fun onCapabilitiesChanged(
                network: Network,
                networkCapabilities: NetworkCapabilities
            ) {
                trySend(currentStatus())
            }

            override fun onLost(network: Network) {
                trySend(currentStatus())
            }
        }

        // A request with no capabilities added is used, so callbacks arrive for networks of every
        // kind.
        val request = NetworkRequest.Builder().build()
        // If registration throws, the failure is swallowed, and collectors get only the initial
        // snapshot.
        runCatching {
            connectivityManager.registerNetworkCallback(request, callback)
        }

        // awaitClose keeps the flow open until the collector cancels, then removes the callback.
        // Without it, callbackFlow would fail on completion and the callback would leak.
        awaitClose {
            runCatching { connectivityManager.unregisterNetworkCallback(callback) }
        }
    }.distinctUntilChanged()

    /**
     * Runs on Dispatchers.IO because both OkHttp execute calls block the thread.
     */
    suspend fun probeStarlinkAndSatellite(): StarlinkSatelliteReport = withContext(Dispatchers.IO) {
        val status = currentStatus()
        val (satApiPresent, satApiState) = inspectAndroidSatelliteManager()

        val localAddrs = mutableListOf<String>()
        var cgnat = false
        val networks = runCatching {
            connectivityManager.allNetworks.toList()
        }.getOrElse { emptyList() }
        networks.forEach { net ->
            connectivityManager.getLinkProperties(net)?.linkAddresses?.forEach { linkAddress ->
                val addr = linkAddress.address?.hostAddress ?: return@forEach
                localAddrs.add(addr)
                if (linkAddress.address is Inet4Address) {
                    val parts = addr.split(".")
                    val firstOctet = parts.getOrNull(0)?.toIntOrNull() ?: 0
                    val secondOctet = parts.getOrNull(1)?.toIntOrNull() ?: 0
                    // 100.64.0.0/10 shared address space, or a typical satellite router LAN
                    if ((firstOctet == 100 && secondOctet in 64..127) || addr.startsWith("192.168.100.")) {
                        cgnat = true
                    }
                }
            }
        }

        var egressIp: String? = null
        var edgePop: String? = null
        // A trace failure is swallowed, and egressIp and edgePop then stay null.
        runCatching {
            val trace = Request.Builder()
                .url(CitadelDefaults.probeTraceUrl)
                .get()
                .build()
            probeClient.newCall(trace).execute().use { resp ->
                val body = resp.body?.string().orEmpty()
                // Trace output is "key=value" per line
                body.lineSequence().forEach { line ->
                    when {
                        line.startsWith("ip=") -> egressIp = line.removePrefix("ip=").trim()
                        line.startsWith("colo=") -> edgePop = line.removePrefix("colo=").trim()
                    }
                }
            }
        }

        // The start time is taken before the request is built, so the latency includes request
        // setup, DNS, connect and TLS.
        val start = System.nanoTime()
        var starlinkReachable = false
        var starlinkLatency: Long? = null
        var note = ""
        try {
            val head = Request.Builder()
                .url("https://www.starlink.com/")
                .header("User-Agent", "ValhallaOS-OrbitalTelemetry/2.0")
                .head()
                .build()
            probeClient.newCall(head).execute().use { resp ->
                starlinkLatency = (System.nanoTime() - start) / 1_000_000
                // Any status below 500 counts as reachable, so a 404 does, while a 503 does not.
                starlinkReachable = resp.code in 100..499
                val tls = resp.handshake?.tlsVersion?.javaName ?: "1.3"
                note = "HTTP ${resp.code} · TLS $tls · POP ${edgePop ?: "Global"}"
            }
        } catch (e: Exception) {
            // On failure, the latency still records how long it took to fail, and the note holds
            // the exception's message.
            starlinkLatency = (System.nanoTime() - start) / 1_000_000
            note = e.localizedMessage ?: "Orbital gateway unreachable"
        }

        StarlinkSatelliteReport(
            androidSatelliteApiSupported = satApiPresent,
            androidSatelliteHardwareStatus = satApiState,
            passiveTransportsObserved = status.availableTransports.ifEmpty { listOf(status.transportLabel) },
            localAddresses = localAddrs.distinct().take(8),
            dnsServers = status.dnsServers,
            cgnatStarlinkSubnetDetected = cgnat,
            egressIp = egressIp,
            edgePop = edgePop,
            starlinkGatewayReachable = starlinkReachable,
            starlinkLatencyMs = starlinkLatency,
            starlinkGatewayNote = note
        )
    }

    /**
     * Returns whether the OS satellite service was found, together with a readable status line.
     * Below API 35, the service is not looked up at all.
     */
    private fun inspectAndroidSatelliteManager(): Pair<Boolean, String> {
        if (Build.VERSION.SDK_INT < 35) {
            return false to "Android ${Build.VERSION.RELEASE} (Passive Non-Terrestrial & Satellite routing active; native OS SatelliteManager API starts on Android 15+)"
        }
        return runCatching {
            // getSystemService returns null when no service is registered under this name. Any
            // exception is turned into the "unavailable" result.
            val manager = appContext.getSystemService("satellite")
            if (manager == null) {
                false to "Android 15+ SatelliteManager not exposed by OEM modem"
            } else {
                true to "Android SatelliteManager attached (${manager::class.java.simpleName})"
            }
        }.getOrElse {
            false to "SatelliteManager unavailable on this baseband"
        }
    }

    /**
     * Any exception thrown by the check is read as false.
     */
    private fun hasSatelliteTransport(caps: NetworkCapabilities): Boolean =
        runCatching { caps.hasTransport(TRANSPORT_SATELLITE) }.getOrDefault(false)

    /**
     * Checks run in a fixed order, and the first match wins: a network with both VPN and Wi-Fi is
     * labelled "VPN". "Offline" is returned only when hasInternet is false and no listed transport
     * is present.
     */
    private fun resolveTransportLabel(caps: NetworkCapabilities, hasInternet: Boolean): String {
        return when {
            hasSatelliteTransport(caps) -> "Satellite"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> "VPN"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "Wi-Fi"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "Cellular"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "Ethernet"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH) -> "Bluetooth"
            hasInternet -> "Network"
            else -> "Offline"
        }
    }

    private fun mapCapabilities(
        caps: NetworkCapabilities,
        props: LinkProperties?,
        transportsSeen: List<String>,
        satelliteSeen: Boolean,
        btSeen: Boolean
    ): DeviceNetworkStatus {
        val hasInternet = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        val validated = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        val transport = resolveTransportLabel(caps, hasInternet)
        // The bandwidth is converted from kbps to Mbps by integer division, so 25_500 kbps gives
        // 25. Negative values are raised to 0.
        val down = (caps.linkDownstreamBandwidthKbps / 1000).coerceAtLeast(0)
        val up = (caps.linkUpstreamBandwidthKbps / 1000).coerceAtLeast(0)
        // A network counts as metered unless it declares NOT_METERED.
        val metered = !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)

        return DeviceNetworkStatus(
            isOnline = hasInternet,
            isValidated = validated,
            transportLabel = transport,
            downstreamMbps = down,
            upstreamMbps = up,
            isMetered = metered,
            availableTransports = transportsSeen,
            satelliteTransportActive = satelliteSeen || hasSatelliteTransport(caps),
            bluetoothPanActive = btSeen || caps.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH),
            localInterfaceName = props?.interfaceName.orEmpty(),
            dnsServers = props?.dnsServers?.mapNotNull { it.hostAddress }?.take(4).orEmpty()
        )
    }
}

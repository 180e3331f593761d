/*
 * Times one blocking GET to the spatial hub on the IO dispatcher and turns the outcome into a
 * SpacePortalUiState. The shared client sends every call through the NetworkUrlGuard DNS and
 * interceptors, and its timeouts limit how long a probe can hang. Any HTTP status yields a full
 * state, while a thrown exception yields a standby state built from defaults.
 */
package com.example.network

import com.example.crypto.PostQuantumCrypto
import com.example.security.NetworkUrlGuard
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Probes the spatial portal endpoint and builds a [SpacePortalUiState] with latency,
 * edge POP, TLS version and a SHA-3 digest; falls back to a standby state on failure.
 */
class SpacePortalService {
    /**
     * Built once per service and reused by every probe; the 12-second call timeout caps the whole
     * exchange, so a stalled host ends in the catch path within that span.
     */
    private val client = OkHttpClient.Builder()
        .dns(NetworkUrlGuard.safeDns())
        .addInterceptor(NetworkUrlGuard.okHttpInterceptor())
        .addNetworkInterceptor(NetworkUrlGuard.okHttpNetworkInterceptor())
        .connectTimeout(7, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .callTimeout(12, TimeUnit.SECONDS)
        .build()

    suspend fun probeAndBoostSpace(
        activeLane: String = "Space AI Router v2",
        boostEnabled: Boolean = true
    ): SpacePortalUiState = withContext(Dispatchers.IO) {
        // Taken before the request is built and reused by the catch path, so failures also report
        // elapsed milliseconds; for example, 85_400_000 ns becomes 85.
        val started = System.nanoTime()
        val syncTime = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date())
        val request = Request.Builder()
            .url("https://spatial-hub.example/")
            .header("User-Agent", "ValhallaOS-Space/2.0")
            .get()
            .build()

        try {
            // execute blocks until headers arrive, and use closes the response; non-2xx codes do
            // not throw, so they reach the REACHABLE branch.
            client.newCall(request).execute().use { response ->
                val latency = (System.nanoTime() - started) / 1_000_000L
                // A value such as abc-XYZ gives XYZ; a missing or blank value, or one ending in a
                // hyphen, gives Edge.
                val popId = response.header("cf-ray")?.takeIf { it.isNotBlank() }
                    ?.substringAfterLast('-')
                    ?.ifBlank { "Edge" } ?: "Edge"
                
                val tlsName = response.handshake?.tlsVersion?.javaName ?: "TLSv1.3"
                val statusLine = if (response.isSuccessful) {
                    "LIVE · HTTP ${response.code} · $popId (${latency}ms)"
                } else {
                    "REACHABLE · HTTP ${response.code} · $popId (${latency}ms)"
                }

                // Hashes a string such as spatial-hub.example:200:85:Space AI Router v2 and keeps
                // the first 24 hex characters, so a change in code, latency or lane changes the
                // digest.
                val digest = PostQuantumCrypto.sha3_256Hex(
                    "spatial-hub.example:${response.code}:${latency}:$activeLane"
                ).take(24)

                SpacePortalUiState(
                    isSyncing = false,
                    isBoostActive = boostEnabled,
                    isCarSynced = true,
                    activeAiLane = activeLane,
                    spatialRenderProfile = if (boostEnabled) "Turbo Spatial 60fps" else "Balanced Spatial",
                    spaceLatencyMs = latency,
                    spaceHttpCode = response.code,
                    edgePop = popId,
                    tlsProtocol = tlsName,
                    lastSyncTimestamp = syncTime,
                    lastStatusSummary = statusLine,
                    lastProofDigest = digest
                )
            }
        } catch (e: Exception) {
            val latency = (System.nanoTime() - started) / 1_000_000L
            // Leaves the HTTP code null, the digest empty, and the profile, POP and TLS at their
            // defaults; the message is cut to 36 characters, or reads offline when absent.
            SpacePortalUiState(
                isSyncing = false,
                isBoostActive = boostEnabled,
                isCarSynced = true,
                activeAiLane = activeLane,
                spaceLatencyMs = latency,
                lastSyncTimestamp = syncTime,
                lastStatusSummary = "Cached Spatial Standby (${e.localizedMessage?.take(36) ?: "offline"})"
            )
        }
    }
}

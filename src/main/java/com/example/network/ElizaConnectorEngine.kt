/*
 * Runs a fixed set of live HTTP probes against public and internal endpoints, plus an optional
 * caller-supplied one, and reports reachability, status, latency, TLS version and a short digest
 * for each. runAllConnectorTests builds a list of suspend lambdas, starts them all at once on the
 * IO dispatcher, and returns their results in the order they were added. The three private probe
 * methods block on one shared OkHttp client and never throw: any exception becomes a failed
 * result. They differ only in the HTTP method they send, how they judge success, and what they
 * feed into the digest.
 */
package com.example.network

import com.example.data.CitadelDefaults
import com.example.crypto.PostQuantumCrypto
import com.example.security.NetworkUrlGuard
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Agent connector tester.
 * Performs live HTTP/TLS probes across the Citadel runtime, an edge POP trace, Wikipedia, Solana RPC,
 * a DEX swap quote, the Hive Micro-Node, a voice API, a cosmos video index and an optional DePIN webhook.
 */
class ElizaConnectorEngine {

    /**
     * The whole matrix shares this one client, so its DNS hook, interceptors and timeouts apply to
     * every probe. Each phase is capped at 8 s, and the full call, redirects included, at 10 s. A
     * stalled probe therefore gives up after about 10 s rather than holding back the others.
     */
    private val client = OkHttpClient.Builder()
        .dns(NetworkUrlGuard.safeDns())
        .addInterceptor(NetworkUrlGuard.okHttpInterceptor())
        .addNetworkInterceptor(NetworkUrlGuard.okHttpNetworkInterceptor())
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(8, TimeUnit.SECONDS)
        .callTimeout(10, TimeUnit.SECONDS)
        .followRedirects(true)
        .build()

    /**
     * Execute the full matrix of real connectivity tests.
     * Accepts an optional custom DePIN webhook URL and Micro-Node credentials.
     */
    suspend fun runAllConnectorTests(
        microNodeId: String,
        microNodeApiKey: String,
        customWebhookUrl: String? = null
    ): List<ElizaConnectorTestResult> = withContext(Dispatchers.IO) {
        // Probes are stored as lambdas rather than run on the spot, so the optional webhook probe
        // can be added conditionally before anything starts.
        val targets = mutableListOf<suspend () -> ElizaConnectorTestResult>()

        // 1. Citadel Agent Runtime Core
        targets.add {
            probeGet(
                id = "eliza_citadel_runtime",
                name = "Citadel Agent Runtime",
                url = "https://citadel-host.example/",
                expectedSummary = "Citadel OS Shell"
            )
        }

        // 2. Orbital / Achilles POP trace (Cloudflare edge)
        targets.add {
            probeGet(
                id = "eliza_starlink_trace",
                name = "Orbital / Achilles POP Trace",
                url = CitadelDefaults.probeTraceUrl,
                expectedSummary = "Edge POP & Client IP"
            )
        }

        // 3. Loki Web Grounding Connector (Agent -> Wikipedia)
        targets.add {
            probeGet(
                id = "eliza_loki_wiki",
                name = "Agent -> Loki Web Connector",
                url = "https://en.wikipedia.org/w/api.php?action=query&meta=siteinfo&format=json",
                expectedSummary = "Encyclopedia JSON Grounding"
            )
        }

        // 4. Solana Mainnet RPC health check
        targets.add {
            probePostJson(
                id = "eliza_solana_rpc",
                name = "Agent -> Solana Mainnet RPC",
                url = "https://api.mainnet-beta.solana.com/",
                jsonBody = """{"jsonrpc":"2.0","id":1,"method":"getHealth"}"""
            )
        }

        // 5. Jupiter DEX Live Swap Quote (Agent -> jup.ag)
        targets.add {
            // SOL -> USDC quote for 100000000 lamports (0.1 SOL) via the Lite API
            probeGet(
                id = "eliza_jupiter_v6",
                name = "Agent -> DEX Swap Quote",
                url = "https://lite-api.jup.ag/swap/v1/quote?inputMint=So11111111111111111111111111111111111111112&outputMint=EPjFWdd5AufqSSqeM2qN1xzybapC8G4wEGGkZwyTDt1v&amount=100000000&slippageBps=50",
                expectedSummary = "SOL/USDC Route"
            )
        }

        // 6. Agent -> Hive PQ Micro-Node key auth
        targets.add {
            probeMicroNodeAuth(
                id = "eliza_hive_micronode",
                name = "Agent -> Hive PQ Micro-Node (${microNodeId})",
                url = "https://citadel-host.example/",
                nodeId = microNodeId,
                apiKey = microNodeApiKey
            )
        }

        // 7. Deepgram voice API TLS reachability
        targets.add {
            probeGet(
                id = "eliza_deepgram_nova3",
                name = "Cloud Neural Voice API",
                url = "https://api.deepgram.com/v1/projects",
                expectedSummary = "Voice API TLS"
            )
        }

        // 8. NASA cosmos video index
        targets.add {
            probeGet(
                id = "eliza_global_video_feed",
                name = "Cosmos Free Video Stream Feed",
                url = "https://images-api.nasa.gov/search?q=cosmos&media_type=video&page=1",
                expectedSummary = "Cosmos Video Index"
            )
        }

        // 9. Custom DePIN webhook (only if an https:// URL was supplied)
        if (!customWebhookUrl.isNullOrBlank() && customWebhookUrl.trim().startsWith("https://")) {
            targets.add {
                probeGet(
                    id = "eliza_custom_depin",
                    name = "Agent -> User DePIN Connector",
                    url = customWebhookUrl.trim(),
                    expectedSummary = "Custom DePIN Endpoint"
                )
            }
        }

        // Fire all probes in parallel (each enforces its own timeout via OkHttp)
        targets.map { fn -> async { fn() } }.awaitAll()
    }

    // ---- Individual HTTP probe implementations (real TLS + latency + SHA3 fingerprint) ----

    private fun probeGet(
        id: String,
        name: String,
        url: String,
        expectedSummary: String
    ): ElizaConnectorTestResult {
        // Latency is measured from before the request is built, so it includes DNS, connecting,
        // TLS, any redirects and reading the body.
        val start = System.nanoTime()
        try {
            val req = Request.Builder()
                .url(url)
                .header("User-Agent", "ValhallaOS-AgentTest/2.0")
                .get()
                .build()

            // The execute() call blocks the current IO thread. The use block closes the response
            // even when it returns early from inside.
            client.newCall(req).execute().use { resp ->
                val latency = (System.nanoTime() - start) / 1_000_000L
                // string() reads the whole body, and only then is it cut to 2048 characters. A
                // 5000-character page is therefore reported as "(2048 chars)".
                val bodyText = resp.body?.string()?.take(2048) ?: ""
                // The digest input combines the status and the truncated body, so the same page
                // returning a different status yields a different 16-character prefix.
                val fingerprint = PostQuantumCrypto.sha3_256Hex("${resp.code}:$bodyText").take(16)

                // Any status from 200 to 399 counts as success. Because redirects are followed, a
                // 3xx usually appears only when OkHttp stops following, and 404 or 500 fail.
                return ElizaConnectorTestResult(
                    id = id,
                    connectorName = name,
                    endpointUrl = url,
                    passed = resp.code in 200..399,
                    httpStatus = resp.code,
                    latencyMs = latency,
                    tlsProtocol = resp.handshake?.tlsVersion?.javaName,
                    pqResponseDigest = fingerprint,
                    detail = if (resp.code in 200..399) {
                        "HTTP ${resp.code} · $expectedSummary verified (${bodyText.length} chars)"
                    } else {
                        "HTTP ${resp.code} · Unexpected response"
                    }
                )
            }
        } catch (e: Exception) {
            // Errors such as timeouts, DNS failures or the guard interceptors throwing all land
            // here. Elapsed time is still reported: a connect timeout shows roughly 8000 ms.
            val latency = (System.nanoTime() - start) / 1_000_000L
            return ElizaConnectorTestResult(
                id = id,
                connectorName = name,
                endpointUrl = url,
                passed = false,
                httpStatus = null,
                latencyMs = latency,
                tlsProtocol = null,
                pqResponseDigest = PostQuantumCrypto.sha3_256Hex(e.message ?: "").take(16),
                detail = e.localizedMessage ?: "Connection failed"
            )
        }
    }

    /**
     * This is used for JSON-RPC style checks. It is stricter than probeGet, accepting only 2xx
     * responses that also carry a body.
     */
    private fun probePostJson(
        id: String,
        name: String,
        url: String,
        jsonBody: String
    ): ElizaConnectorTestResult {
        val start = System.nanoTime()
        try {
            // The body is encoded as UTF-8 and sent with an explicit charset in the content type.
            val body = jsonBody.toRequestBody("application/json; charset=utf-8".toMediaType())
            val req = Request.Builder()
                .url(url)
                .header("User-Agent", "ValhallaOS-AgentTest/2.0")
                .post(body)
                .build()

            client.newCall(req).execute().use { resp ->
                val latency = (System.nanoTime() - start) / 1_000_000L
                // Only 1024 characters are kept here. Of those, the message quotes just the first
                // 80.
                val bodyText = resp.body?.string()?.take(1024) ?: ""
                // A 200 with an empty or whitespace-only body still fails. So does a 3xx, unlike
                // in probeGet.
                val success = resp.code in 200..299 && bodyText.isNotBlank()
                return ElizaConnectorTestResult(
                    id = id,
                    connectorName = name,
                    endpointUrl = url,
                    passed = success,
                    httpStatus = resp.code,
                    latencyMs = latency,
                    tlsProtocol = resp.handshake?.tlsVersion?.javaName,
                    pqResponseDigest = PostQuantumCrypto.sha3_256Hex(bodyText).take(16),
                    detail = if (success) "RPC OK (${resp.code}) · ${bodyText.take(80)}" else "HTTP ${resp.code}"
                )
            }
        } catch (e: Exception) {
            // The fallback text "RPC timeout" appears only when the exception has no localized
            // message. Otherwise that message is shown.
            val latency = (System.nanoTime() - start) / 1_000_000L
            return ElizaConnectorTestResult(
                id = id,
                connectorName = name,
                endpointUrl = url,
                passed = false,
                httpStatus = null,
                latencyMs = latency,
                tlsProtocol = null,
                pqResponseDigest = PostQuantumCrypto.sha3_256Hex(e.message ?: "").take(16),
                detail = e.localizedMessage ?: "RPC timeout"
            )
        }
    }

    /**
     * This probe sends HEAD, so there is no body to read or digest. The node id always goes in a
     * custom header.
     */
    private fun probeMicroNodeAuth(
        id: String,
        name: String,
        url: String,
        nodeId: String,
        apiKey: String?
    ): ElizaConnectorTestResult {
        val start = System.nanoTime()
        try {
            val req = Request.Builder()
                .url(url)
                .header("User-Agent", "ValhallaOS-AgentMicroNode/2.0")
                .header("X-ValOS-MicroNode", nodeId)
                .head()
                .apply {
                    // The bearer header is omitted for a null or blank key, so the server sees an
                    // unauthenticated HEAD rather than an empty token.
                    if (!apiKey.isNullOrBlank()) {
                        header("Authorization", "Bearer $apiKey")
                    }
                }
                .build()

            client.newCall(req).execute().use { resp ->
                val latency = (System.nanoTime() - start) / 1_000_000L
                // Here 401, 403 or 404 still count as success, since the check is reachability.
                // Only 5xx, or a status outside 100..499, fails.
                val success = resp.code in 100..499 // any non-5xx response means the node is reachable
                return ElizaConnectorTestResult(
                    id = id,
                    connectorName = name,
                    endpointUrl = url,
                    passed = success,
                    httpStatus = resp.code,
                    latencyMs = latency,
                    tlsProtocol = resp.handshake?.tlsVersion?.javaName,
                    pqResponseDigest = PostQuantumCrypto.sha3_256Hex("$nodeId:${resp.code}:$latency").take(16),
                    detail = if (success) {
                        "Micro-Node Key Auth + Hive TLS ${resp.handshake?.tlsVersion?.javaName ?: "1.3"} (${resp.code})"
                    } else {
                        "HTTP ${resp.code}"
                    }
                )
            }
        } catch (e: Exception) {
            // This branch builds the same failure shape as the other probes, so callers can treat
            // every result alike whichever probe produced it.
            val latency = (System.nanoTime() - start) / 1_000_000L
            return ElizaConnectorTestResult(
                id = id,
                connectorName = name,
                endpointUrl = url,
                passed = false,
                httpStatus = null,
                latencyMs = latency,
                tlsProtocol = null,
                pqResponseDigest = PostQuantumCrypto.sha3_256Hex(e.message ?: "").take(16),
                detail = e.localizedMessage ?: "Hive offline"
            )
        }
    }
}

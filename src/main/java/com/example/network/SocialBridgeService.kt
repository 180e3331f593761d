/*
 * Builds a list of social and web channels by fetching a fixed set of pages in parallel, pulling
 * quoted HTTPS links out of their HTML and classifying each link by substrings of its URL. The
 * scraped channels are merged with a fixed baseline, de-duplicated on a normalized URL key and
 * ordered by platform. Separately, a message is posted as JSON to a caller-supplied webhook after
 * a URL check, and the outcome is returned as a log record rather than thrown. Both paths share
 * one OkHttpClient wired to NetworkUrlGuard, and both suspend functions move their blocking calls
 * onto Dispatchers.IO.
 */
package com.example.network

import com.example.crypto.PostQuantumCrypto
import com.example.security.NetworkUrlGuard
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Web Crawler & Social Bot Connector Engine.
 * Crawls ValOS properties to aggregate Social Media property endpoints and dispatches PQ-Signed updates
 * to integrated Social Bots / Webhooks.
 */
class SocialBridgeService {

    /**
     * Shared by crawling and dispatch. Each whole call, including redirects, is capped at 10
     * seconds, even though connect plus read could add up to 15. The network interceptor runs on
     * every hop, so redirect targets pass through it as well as the first URL.
     */
    private val client = OkHttpClient.Builder()
        .dns(NetworkUrlGuard.safeDns())
        .connectTimeout(7, TimeUnit.SECONDS)
        .readTimeout(8, TimeUnit.SECONDS)
        .callTimeout(10, TimeUnit.SECONDS)
        .followRedirects(true)
        .addInterceptor(NetworkUrlGuard.okHttpInterceptor())
        .addNetworkInterceptor(NetworkUrlGuard.okHttpNetworkInterceptor())
        .build()

    /** 
     * Runs parallel web crawler probes across ValOS target sites, scrapes HTTPS links,
     * merges them with the hardcoded ecosystem baseline, and returns an aggregated channel list.
     */
    suspend fun syncSocialsFromValosSites(): List<SocialChannel> = withContext(Dispatchers.IO) {
        // The first value of each pair becomes discoveredFrom on every channel found on that page.
        val targetSites = listOf(
            "hub.example" to "https://hub.example/",
            "os.hub.example" to "https://os.hub.example/",
            "xonk.hub.example" to "https://xonk.hub.example/",
            "space.hub.example" to "https://space.hub.example/",
            "radio.hub.example" to "https://radio.hub.example/"
        )

        // Each fetch is a blocking call inside its own async child, so the five pages load
        // concurrently on IO threads. A failing site cannot cancel its siblings because
        // extractLinksFromPage catches its own exceptions and returns an empty list.
        val crawlJobs = targetSites.map { (domain, url) ->
            async {
                extractLinksFromPage(domain, url)
            }
        }

        // awaitAll keeps the order of targetSites, so the flattened list groups links by site in
        // that order.
        val discoveredLinks = crawlJobs.awaitAll().flatten()

        // Merge with hardcoded Source of Truth map baseline
        val baseline = listOf(
            SocialChannel(
                id = "portal_valos_hub",
                platform = SocialPlatform.WEB_PORTAL,
                label = "ValOS Main Hub (hub.example)",
                url = "https://hub.example/",
                discoveredFrom = "Core Ecosystem"
            ),
            SocialChannel(
                id = "portal_xonk_rail",
                platform = SocialPlatform.WEB_PORTAL,
                label = "XONK Rail (xonk.hub.example)",
                url = "https://xonk.hub.example/",
                discoveredFrom = "Core Ecosystem"
            ),
            SocialChannel(
                id = "portal_os_citadel",
                platform = SocialPlatform.WEB_PORTAL,
                label = "Citadel Web OS (os.hub.example)",
                url = "https://os.hub.example/",
                discoveredFrom = "Core Ecosystem"
            ),
            SocialChannel(
                id = "portal_github_tj",
                platform = SocialPlatform.GITHUB,
                label = "Example Org Code Repo (@example-org)",
                url = "https://github.com/example-org",
                discoveredFrom = "ValOS Repo Spec"
            )
        )

        (discoveredLinks + baseline)
            .distinctBy { normalizeUrlKey(it.url) }
            .sortedBy { it.platform.ordinal }
    }

    /**
     * Synchronously fetches HTML and filters its HTTPS links through Regex patterns to extract
     * Social Domain endpoints.
     */
    private fun extractLinksFromPage(domain: String, pageUrl: String): List<SocialChannel> {
        // Any failure, such as a malformed URL, a DNS or guard rejection, or a timeout, ends in an
        // empty list for this page.
        return try {
            val request = Request.Builder()
                .url(pageUrl)
                .header("User-Agent", "ValhallaOS-SocialBridge/2.0")
                .get()
                .build()

            // use closes the response on every path. The early return on a non-2xx status leaves
            // the whole function from inside the inline block.
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return emptyList()
                // The full body is read before truncation, so links past the first 240,000
                // characters are ignored. A missing body becomes "", which yields no matches.
                val html = response.body?.string()?.take(240_000) ?: ""

                val results = mutableListOf<SocialChannel>()
                
                // Regex extraction of quoted HTTPS href values
                val hrefRegex = Regex("""href=["'](https://[^"'\s<>]+)["']""", RegexOption.IGNORE_CASE)

                hrefRegex.findAll(html).forEach { match ->
                    val hrefUrl = match.groupValues[1].trim()
                    val urlLower = hrefUrl.lowercase(Locale.US)

                    // Determine platform badge
                    val platform = when {
                        // Branches are tried in order and the first hit wins. A URL containing
                        // both "x.com/" and "github.com/" is classed as X_TWITTER.
                        urlLower.contains("x.com/") || urlLower.contains("twitter.com/") -> SocialPlatform.X_TWITTER
                        urlLower.contains("t.me/") || urlLower.contains("telegram.") -> SocialPlatform.TELEGRAM
                        urlLower.contains("discord.gg/") || urlLower.contains("discord.com/") -> SocialPlatform.DISCORD
                        urlLower.contains("github.com/") -> SocialPlatform.GITHUB
                        urlLower.contains("youtube.com/") || urlLower.contains("youtu.be/") -> SocialPlatform.YOUTUBE
                        // Bluesky and Mastodon links are shown as WEB_PORTAL. Anything that
                        // matches no branch gives null, and the elvis operator skips it.
                        urlLower.contains("bsky.app/") || urlLower.contains("mastodon") -> SocialPlatform.WEB_PORTAL
                        else -> null
                    } ?: return@forEach

                    // Skip share and intent links
                    if (urlLower.contains("share?") || urlLower.contains("intent/")) return@forEach

                    val protocolRemoved = hrefUrl.removePrefix("https://").trimEnd('/')
                    // The id is the first 10 hex characters of the SHA3-256 of the exact URL. The
                    // same link found on two pages gets the same id, and the copies are removed
                    // later by distinctBy.
                    val channelId = "disc_${PostQuantumCrypto.sha3_256Hex(hrefUrl).take(10)}"

                    results.add(
                        SocialChannel(
                            id = channelId,
                            platform = platform,
                            label = "${platform.label} · $protocolRemoved",
                            url = hrefUrl,
                            discoveredFrom = domain
                        )
                    )
                }
                // May still contain repeats from the same page. De-duplication happens only in the
                // caller.
                results
            }
        } catch (e: Exception) {
            // Suppress probe failures
            emptyList()
        }
    }

    /**
     * Dispatches a PQ-signed update via the target social bot webhook.
     */
    suspend fun dispatchBotBroadcast(
        webhookUrl: String,
        targetLabel: String,
        message: String,
        microNodeId: String,
        pqSig: String
    ): SocialBotDispatchLog = withContext(Dispatchers.IO) {
        // Trimmed once, so the receipt hash, the guard check and the request all use the same
        // string.
        val trimmedWebhook = webhookUrl.trim()
        // Only the local time of day, formatted with the default locale. It feeds both the receipt
        // and the log entry.
        val ts = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date())
        // The first 20 hex characters of SHA3-256 over "node:webhook:message:ts". Identical inputs
        // sent within the same second produce the same receipt.
        val receiptHash = PostQuantumCrypto.sha3_256Hex("$microNodeId:$trimmedWebhook:$message:$ts").take(20)

        // Validate scheme and SSRF
        val guardCheck = NetworkUrlGuard.validateHttpsPublicUrl(trimmedWebhook)
        // A rejected URL gives a failed log without any network call: no status code, zero
        // latency, and the guard's reason as the message.
        if (guardCheck is NetworkUrlGuard.ValidationResult.Rejected) {
            return@withContext SocialBotDispatchLog(
                id = UUID.randomUUID().toString(),
                timestampLabel = ts,
                targetLabel = targetLabel,
                messagePreview = message.take(120),
                httpStatus = null,
                latencyMs = 0L,
                pqReceiptHash = receiptHash,
                delivered = false,
                note = guardCheck.reason
            )
        }

        // The message is sent under both "content" and "text". "timestamp" here is epoch
        // milliseconds, unlike the formatted ts in the log.
        val payloadJson = JSONObject().apply {
            put("content", message)
            put("text", message)
            put("source", "ValhallaOS-XONK-SocialBot")
            put("microNodeId", microNodeId)
            put("pqReceiptSha3", receiptHash)
            put("timestamp", System.currentTimeMillis())
        }.toString()

        // Timing includes building the request, connecting and receiving the response headers. The
        // body is never read.
        val latencyStart = System.nanoTime()

        return@withContext try {
            val request = Request.Builder()
                .url(trimmedWebhook)
                .header("User-Agent", "ValhallaOS-SocialBot/2.0")
                .header("X-ValOS-MicroNode", microNodeId)
                .header("X-ValOS-PQ-Sig", pqSig)
                .header("X-XONK-Receipt", receiptHash)
                .post(payloadJson.toRequestBody("application/json; charset=utf-8".toMediaType()))
                .build()

            // Success means any 2xx status. The log keeps at most the first 120 characters of the
            // message.
            client.newCall(request).execute().use { response ->
                val elapsedMs = (System.nanoTime() - latencyStart) / 1_000_000L
                val code = response.code
                val success = (code in 200..299) || (code == 204)
                SocialBotDispatchLog(
                    id = UUID.randomUUID().toString(),
                    timestampLabel = ts,
                    targetLabel = targetLabel,
                    messagePreview = message.take(120),
                    httpStatus = code,
                    latencyMs = elapsedMs,
                    pqReceiptHash = receiptHash,
                    delivered = success,
                    note = if (success) "Dispatched (HTTP $code) · PQ Receipt $receiptHash" else "Endpoint returned HTTP ${response.code}"
                )
            }
        } catch (e: Exception) {
            // A timeout or I/O error becomes a failed entry with the elapsed time and no status
            // code. The exception's message is used when present.
            val elapsedMs = (System.nanoTime() - latencyStart) / 1_000_000L
            SocialBotDispatchLog(
                id = UUID.randomUUID().toString(),
                timestampLabel = ts,
                targetLabel = targetLabel,
                messagePreview = message.take(120),
                httpStatus = null,
                latencyMs = elapsedMs,
                pqReceiptHash = receiptHash,
                delivered = false,
                note = e.localizedMessage ?: "Dispatch failed"
            )
        }
    }

    /** Key used to de-duplicate channels: trimmed, lowercased, without a trailing slash. */
    private fun normalizeUrlKey(url: String): String {
        return url.trim().lowercase(Locale.US).removeSuffix("/")
    }
}

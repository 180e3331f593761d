/*
 * Probes one endpoint over HTTPS and returns a ProbeResult whose check and success counters carry
 * on from the previous result. The URL is validated first, and a rejection returns at once without
 * any network call. Otherwise the host is resolved for display and an optional key header is
 * chosen. A single HEAD or GET request then goes through a shared client whose DNS and
 * interceptors come from NetworkUrlGuard. Every outcome, including exceptions, yields a result
 * with checkCount raised by one.
 */
package com.example.network

import com.example.data.DepinAuthHeader
import com.example.data.EdgeEndpoint
import com.example.data.ProbeResult
import com.example.security.NetworkUrlGuard
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

class EdgeProbeService {

    /**
     * One client per service instance is reused across probes; callTimeout caps the whole call at
     * 10 s including redirects, while connect and read each get 8 s.
     */
    private val client: OkHttpClient = OkHttpClient.Builder()
        // Guarded DNS resolver supplied by NetworkUrlGuard.
        .dns(NetworkUrlGuard.safeDns())
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(8, TimeUnit.SECONDS)
        .callTimeout(10, TimeUnit.SECONDS)
        .followRedirects(true)
        // Application-level URL guard, applied to every request.
        .addInterceptor(NetworkUrlGuard.okHttpInterceptor())
        // Network-level URL guard, applied to every connection attempt.
        .addNetworkInterceptor(NetworkUrlGuard.okHttpNetworkInterceptor())
        .build()

    /**
     * Runs blocking work on the IO dispatcher, and request failures become unreachable results
     * with errorMessage set instead of exceptions; previousResult is null for an endpoint's first
     * probe.
     */
    suspend fun probeEndpoint(
        endpoint: EdgeEndpoint,
        apiKey: String? = null,
        previousResult: ProbeResult? = null
    ): ProbeResult = withContext(Dispatchers.IO) {
        // Counters start at zero without a previous result, so a first probe yields checkCount 1
        // and successCount 0 or 1.
        val checkCount = (previousResult?.checkCount ?: 0)
        val successCount = (previousResult?.successCount ?: 0)

        // Reject any URL that is not an https URL to a public host before
        // issuing a request.
        val urlGuard = NetworkUrlGuard.validateHttpsPublicUrl(endpoint.url)
        // A rejected URL keeps successCount unchanged, reports zero latency and records that no
        // header was sent.
        if (urlGuard is NetworkUrlGuard.ValidationResult.Rejected) {
            return@withContext ProbeResult(
                endpointId = endpoint.id,
                label = endpoint.label,
                url = endpoint.url,
                isReachable = false,
                httpCode = null,
                latencyMs = 0L,
                tlsProtocol = null,
                resolvedIp = null,
                usedAuthHeader = null,
                successCount = successCount,
                checkCount = checkCount + 1,
                errorMessage = urlGuard.reason
            )
        }

        // Resolve the host for display; failures simply leave the IP empty.
        val host = runCatching { java.net.URI(endpoint.url).host }.getOrNull()
        // This lookup is separate from the request's own resolution through the client's DNS, and
        // a failed lookup only leaves resolvedIp null.
        val resolvedIp = if (!host.isNullOrBlank()) {
            runCatching { java.net.InetAddress.getByName(host).hostAddress }.getOrNull()
        } else null

        // Only inject a BYOK credential when BOTH a key is present AND the
        // endpoint has an auth scheme configured, so a key is never sent to
        // an endpoint that wasn't configured with one.
        val scheme = DepinAuthHeader.fromRaw(endpoint.authHeader)
        // Only the header name is kept for authHeaderSent, so the key itself is not copied into
        // the result.
        val injectedHeader: String? =
            if (!apiKey.isNullOrBlank() && scheme != DepinAuthHeader.NONE) scheme.headerName else null

        // The /cdn-cgi/trace endpoint returns a small text body that we read
        // for the data-center (colo) + loc, so we use GET there. All other
        // probes stay HEAD (no body).
        val isTraceEndpoint = endpoint.url.endsWith("/cdn-cgi/trace")

        // Timing starts before the request is built so the catch branch can also report time until
        // failure.
        val startNanos = System.nanoTime()
        try {
            val requestBuilder = Request.Builder()
                .url(endpoint.url)
                .header("User-Agent", "ValhallaOS-DePIN/1.0")

            if (injectedHeader != null) {
                // For BEARER the trimmed key gets a "Bearer " prefix, while any other scheme sends
                // the trimmed key unchanged.
                val value = if (scheme == DepinAuthHeader.BEARER) "Bearer ${apiKey!!.trim()}" else apiKey!!.trim()
                requestBuilder.header(injectedHeader, value)
            }

            if (isTraceEndpoint) requestBuilder.get() else requestBuilder.head()
            val request = requestBuilder.build()

            // use closes the response on every path, whether or not the trace body was read.
            client.newCall(request).execute().use { response ->
                val elapsedMs = (System.nanoTime() - startNanos) / 1_000_000L
                val tlsVersion = response.handshake?.tlsVersion?.javaName
                val code = response.code
                // A probe is considered "reachable" if we got a real HTTP
                // response (any status < 500 counts as the node alive).
                val reachable = code in 100..499

                // Data center: for the trace endpoint we read colo/loc from
                // the body; for others we use the cf-ray colo suffix. The
                // body of regular probes is never read.
                val coloCode: String? = if (isTraceEndpoint && response.isSuccessful) {
                    // For example, body lines "colo=AMS" and "loc=NL" give "AMS · NL", and if
                    // neither line is present the joined text is blank and becomes null.
                    val body = response.body?.string().orEmpty()
                    val coloLine = body.lineSequence().firstOrNull { it.startsWith("colo=") }
                    val locLine = body.lineSequence().firstOrNull { it.startsWith("loc=") }
                    val colo = coloLine?.substringAfter("colo=")?.trim()
                    val loc = locLine?.substringAfter("loc=")?.trim()
                    listOfNotNull(colo, loc).joinToString(" · ").ifBlank { null }
                } else {
                    // For example, a cf-ray value "abc123-LHR" yields "LHR", and a value without a
                    // dash is returned whole, since substringAfterLast falls back to the original
                    // string.
                    response.header("cf-ray")?.substringAfterLast("-")?.takeIf { it.isNotBlank() }
                }

                ProbeResult(
                    endpointId = endpoint.id,
                    label = endpoint.label,
                    url = endpoint.url,
                    isReachable = reachable,
                    httpCode = code,
                    latencyMs = elapsedMs,
                    tlsProtocol = tlsVersion,
                    resolvedIp = resolvedIp,
                    edgePop = coloCode,
                    usedAuthHeader = injectedHeader,
                    successCount = successCount + if (reachable) 1 else 0,
                    checkCount = checkCount + 1
                )
            }
        } catch (e: Exception) {
            // resolvedIp and injectedHeader computed before the request are kept, so a failure
            // still shows which header was attempted.
            val elapsedMs = (System.nanoTime() - startNanos) / 1_000_000L
            ProbeResult(
                endpointId = endpoint.id,
                label = endpoint.label,
                url = endpoint.url,
                isReachable = false,
                httpCode = null,
                latencyMs = elapsedMs,
                tlsProtocol = null,
                resolvedIp = resolvedIp,
                usedAuthHeader = injectedHeader,
                successCount = successCount,
                checkCount = checkCount + 1,
                errorMessage = e.localizedMessage ?: e.javaClass.simpleName
            )
        }
    }
}

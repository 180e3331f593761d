/*
 * Sends one HTTP request to a control-plane URL and reports the outcome as a
 * ControlApiDispatchResult. executeRequest trims the URL, stamps a clock label, and asks
 * NetworkUrlGuard to validate the URL. A rejected URL returns at once with no network activity.
 * Otherwise the method looks up the host, attaches an optional auth header, picks the verb, and
 * runs the call on the IO dispatcher through a client whose DNS and interceptors come from
 * NetworkUrlGuard. Successes and failures share one result shape, and absent fields are left null
 * or empty.
 */
package com.example.network

import com.example.crypto.ZkCryptoEngine
import com.example.data.DepinAuthHeader
import com.example.security.NetworkUrlGuard
import java.net.InetAddress
import java.net.URI
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class ControlPlaneService {

    /**
     * Timeouts are 10 s to connect, 15 s per read, and 20 s for the whole call including
     * redirects. The network interceptor runs on every network hop, so each followed redirect
     * passes through it.
     */
    private val client = OkHttpClient.Builder()
        .dns(NetworkUrlGuard.safeDns())
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .callTimeout(20, TimeUnit.SECONDS)
        .followRedirects(true)
        .addInterceptor(NetworkUrlGuard.okHttpInterceptor())
        .addNetworkInterceptor(NetworkUrlGuard.okHttpNetworkInterceptor())
        .build()

    suspend fun executeRequest(
        method: String,
        url: String,
        authHeader: DepinAuthHeader,
        apiKey: String?,
        jsonBody: String = ""
    ): ControlApiDispatchResult = withContext(Dispatchers.IO) {
        val safeUrl = url.trim()
        // Captured before validation, so rejected results carry a label too, for example 14:05:09.
        val timestampLabel = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date())

        // Fail closed: any URL rejected by the guard is never dispatched.
        return@withContext when (val guard = NetworkUrlGuard.validateHttpsPublicUrl(safeUrl)) {
            is NetworkUrlGuard.ValidationResult.Rejected -> {
                // The rejection result has latency 0 and no connection data, and the guard's
                // reason is prefixed to the error.
                ControlApiDispatchResult(
                    method = method,
                    url = safeUrl,
                    statusCode = null,
                    isSuccess = false,
                    latencyMs = 0,
                    tlsVersion = null,
                    resolvedIp = null,
                    cfRay = null,
                    injectedHeader = null,
                    headersSummary = emptyList(),
                    bodyPreview = "",
                    bodySha256 = "",
                    error = "Fail-closed: ${guard.reason}",
                    timestampLabel = timestampLabel
                )
            }
            else -> {
                // This lookup is only for reporting, since the request itself resolves through the
                // client's DNS. A blank host or a failed lookup gives null instead of aborting.
                val resolvedIp = runCatching {
                    val host = URI(safeUrl).host
                    if (host.isNullOrBlank()) null else InetAddress.getByName(host).hostAddress
                }.getOrNull()

                // No header is injected for NONE or a null or blank key. This name is reported as
                // injectedHeader, even on failure.
                val headerName = if (authHeader == DepinAuthHeader.NONE || apiKey.isNullOrBlank()) {
                    null
                } else {
                    authHeader.headerName
                }

                // Latency covers request building, the call and the body read, so 1,234,567,890 ns
                // elapsed gives 1234 ms.
                val startNanos = System.nanoTime()

                try {
                    val requestBuilder = Request.Builder()
                        .url(safeUrl)
                        .header("User-Agent", "ValhallaOS-ExecControl/1.0")
                        .header("Accept", "application/json, text/plain, */*")

                    if (headerName != null && !apiKey.isNullOrBlank()) {
                        // BEARER prefixes the trimmed key, so "  abc " becomes "Bearer abc". Every
                        // other scheme sends the trimmed key as is.
                        val headerValue = if (authHeader == DepinAuthHeader.BEARER) {
                            "Bearer ${apiKey.trim()}"
                        } else {
                            apiKey.trim()
                        }
                        requestBuilder.header(headerName, headerValue)
                    }

                    // Case is ignored. Any other verb, such as "put", is sent as GET while "PUT"
                    // is still reported.
                    val cleanMethod = method.uppercase(Locale.ROOT)
                    when (cleanMethod) {
                        "HEAD" -> requestBuilder.head()
                        "POST" -> {
                            // A blank body is sent as an empty JSON object.
                            val bodyText = jsonBody.ifBlank { "{}" }
                            requestBuilder.post(
                                bodyText.toRequestBody("application/json; charset=utf-8".toMediaType())
                            )
                        }
                        "DELETE" -> requestBuilder.delete()
                        else -> requestBuilder.get()
                    }

                    // use closes the response after the result is built. Because redirects are
                    // followed, code is the final response's status.
                    client.newCall(requestBuilder.build()).execute().use { response ->
                        val latencyMs = (System.nanoTime() - startNanos) / 1_000_000L
                        val code = response.code
                        val isSuccess = code in 200..299
                        // HEAD has no body, so the preview and hash are taken over empty text.
                        val responseBodyText = if (cleanMethod == "HEAD") {
                            ""
                        } else {
                            response.body?.string().orEmpty()
                        }
                        // The preview keeps 2400 characters, but the hash covers the full body.
                        val preview = responseBodyText.take(2400)
                        val bodySha256 = ZkCryptoEngine.sha256Hex(responseBodyText)

                        // At most 12 header names are listed, each value cut to 90 characters, and
                        // a repeated header shows only its last value.
                        val headerLines = response.headers.names().take(12).map { key ->
                            "$key: ${response.headers[key].orEmpty().take(90)}"
                        }
                        val cloudflareRay = response.header("cf-ray")?.takeIf { it.isNotBlank() }

                        ControlApiDispatchResult(
                            method = cleanMethod,
                            url = safeUrl,
                            statusCode = code,
                            isSuccess = isSuccess,
                            latencyMs = latencyMs,
                            tlsVersion = response.handshake?.tlsVersion?.javaName,
                            resolvedIp = resolvedIp,
                            cfRay = cloudflareRay,
                            injectedHeader = headerName,
                            headersSummary = headerLines,
                            bodyPreview = preview,
                            bodySha256 = bodySha256,
                            error = null,
                            timestampLabel = timestampLabel
                        )
                    }
                } catch (ex: Exception) {
                    // Any exception from building, sending or reading lands here. The error falls
                    // back to the class name when there is no message, and the earlier resolvedIp
                    // and header name are kept.
                    val latencyMs = (System.nanoTime() - startNanos) / 1_000_000L
                    ControlApiDispatchResult(
                        method = method.uppercase(Locale.ROOT),
                        url = safeUrl,
                        statusCode = null,
                        isSuccess = false,
                        latencyMs = latencyMs,
                        tlsVersion = null,
                        resolvedIp = resolvedIp,
                        cfRay = null,
                        injectedHeader = headerName,
                        headersSummary = emptyList(),
                        bodyPreview = "",
                        bodySha256 = "",
                        error = ex.localizedMessage ?: ex.javaClass.simpleName,
                        timestampLabel = timestampLabel
                    )
                }
            }
        }
    }
}

/*
 * Queries a public radio-browser station search API and turns its JSON array into a list of
 * RadioStation items; it also probes a single stream URL for reachability. Both suspend functions
 * move blocking OkHttp calls onto the IO dispatcher and share one client, whose DNS and
 * interceptors come from NetworkUrlGuard. The search walks the mirror list in order and returns
 * the first mirror's parsed response. It falls back to the next mirror only when building, sending
 * or parsing throws. The health probe never throws: every outcome, exceptions included, becomes a
 * StreamHealthCheckResult that carries the elapsed milliseconds.
 */
package com.example.network

import android.net.Uri
import com.example.data.RadioStation
import com.example.security.NetworkUrlGuard
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray

class RadioDirectoryService {
    // Strict bounded backend service client with network timeouts
    private val client = OkHttpClient.Builder()
        .dns(NetworkUrlGuard.safeDns())
        .addInterceptor(NetworkUrlGuard.okHttpInterceptor())
        .addNetworkInterceptor(NetworkUrlGuard.okHttpNetworkInterceptor())
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .callTimeout(12, TimeUnit.SECONDS)
        .followRedirects(true)
        .build()

    // Radio-browser mirrors, tried in order
    private val mirrors = listOf(
        "https://de1.api.radio-browser.info/json/stations/search",
        "https://fi1.api.radio-browser.info/json/stations/search",
        "https://at1.api.radio-browser.info/json/stations/search"
    )

    /**
     * Fetches directory broadcasting channels for global exploration.
     */
    suspend fun fetchDirectoryStations(
        query: String = "",
        countryCode: String = "",
        language: String = "",
        tag: String = "",
        sortOrder: RadioSortOrder = RadioSortOrder.POPULARITY,
        verifiedOnly: Boolean = true,
        limit: Int = 30
    ): Result<List<RadioStation>> = withContext(Dispatchers.IO) {
        // Holds the latest failure, so if every mirror fails, the reported error is the one from
        // the last mirror tried.
        var lastException: Exception? = null
        
        // Fallback iteration across mirrors
        for (baseUrl in mirrors) {
            try {
                // Requests twice the wanted count because entries are dropped below for non-https
                // URLs, failed checks or blank names; for limit 30 the server is asked for 60 and
                // at most 30 are kept. Alphabetical order sends reverse=false, every other order
                // reverse=true.
                val urlBuilder = Uri.parse(baseUrl).buildUpon()
                    .appendQueryParameter("limit", (limit * 2).toString())
                    .appendQueryParameter("order", sortOrder.apiParam)
                    .appendQueryParameter("reverse", if (sortOrder == RadioSortOrder.ALPHABETICAL) "false" else "true")
                    .appendQueryParameter("hidebroken", if (verifiedOnly) "true" else "false")
                
                // Search/query inputs if populated
                if (query.isNotBlank()) {
                    // Blank filters are left out entirely rather than sent as empty parameters, so
                    // the defaults yield an unfiltered search.
                    urlBuilder.appendQueryParameter("name", query.trim())
                }
                if (countryCode.isNotBlank()) {
                    urlBuilder.appendQueryParameter("countrycode", countryCode.trim())
                }
                if (language.isNotBlank()) {
                    urlBuilder.appendQueryParameter("language", language.trim().lowercase())
                }
                if (tag.isNotBlank()) {
                    urlBuilder.appendQueryParameter("tag", tag.trim().lowercase())
                }

                val targetUrl = urlBuilder.build().toString()
                val request = Request.Builder()
                    .url(targetUrl)
                    .header("User-Agent", "ValhallaOS-RadioValhalla/1.0")
                    .get()
                    .build()

                client.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) {
                        // This exception is caught below, which records it and moves on to the
                        // next mirror.
                        throw IllegalStateException("Directory HTTP ${response.code}")
                    }

                    // A missing body becomes an empty string, which makes JSONArray throw and so
                    // also falls through to the next mirror.
                    val body = response.body?.string() ?: ""
                    val array = JSONArray(body)
                    val resultList = mutableListOf<RadioStation>()

                    for (i in 0 until array.length()) {
                        // Array elements that are not objects are skipped without failing the
                        // whole response.
                        val obj = array.optJSONObject(i) ?: continue

                        val streamUrlRaw = obj.optString("url_resolved").ifBlank { obj.optString("url") }.trim()
                        if (!streamUrlRaw.startsWith("https://")) {
                            continue // Skip invalid, insecure, or blank streams
                        }

                        // A missing lastcheckok counts as failed, so with verifiedOnly these
                        // entries are excluded; without it they are kept but marked unverified.
                        val lastCheckOk = obj.optInt("lastcheckok", 0) == 1
                        if (verifiedOnly && !lastCheckOk) {
                            continue
                        }

                        // Without a stationuuid the id is built from the array index and the URL
                        // hash, e.g. index 3 gives "3_" plus the hash, so the same station can get
                        // a different id at another position.
                        val stationUuid = obj.optString("stationuuid").ifBlank { "${i}_${streamUrlRaw.hashCode()}" }
                        // Names are capped at 80 characters, and entries whose name is blank after
                        // trimming are skipped.
                        val stationName = obj.optString("name").trim().take(80)
                        if (stationName.isBlank()) continue

                        // First non-empty comma-separated tag, capitalized, as the genre
                        val genre = obj.optString("tags").trim().split(",")
                            .map { it.trim() }
                            .firstOrNull { it.isNotEmpty() }
                            ?.replaceFirstChar { it.uppercase() }
                            ?.take(40) ?: "Live Broadcast"

                        // Genre example: tags " ,rock,pop" gives "Rock", while empty tags give
                        // "Live Broadcast".
                        val stationItem = RadioStation(
                            id = "dir_$stationUuid",
                            name = stationName,
                            genre = genre,
                            streamUrl = streamUrlRaw,
                            country = obj.optString("country").trim(),
                            countryCode = obj.optString("countrycode").trim().uppercase(),
                            language = obj.optString("language").trim().ifBlank { "Not recorded" },
                            codec = obj.optString("codec").trim().uppercase(),
                            bitrateKbps = obj.optInt("bitrate", 0),
                            votes = obj.optInt("votes", 0),
                            isVerifiedLive = lastCheckOk
                        )
                        resultList.add(stationItem)

                        // Stops once limit stations are kept, so fewer may come back when the
                        // doubled page had many rejects.
                        if (resultList.size >= limit) break
                    }

                    // Returning here leaves the mirror loop, so a response with zero usable
                    // entries still succeeds with an empty list and later mirrors are not tried.
                    return@withContext Result.success(resultList)
                }
            } catch (e: Exception) {
                lastException = e
            }
        }

        // Reached only after every mirror threw; the last caught exception becomes the failure.
        return@withContext Result.failure(lastException ?: IllegalStateException("Unable to reach global radio directory"))
    }

    /**
     * Runs a bounded partial stream check probe to evaluate live connectivity.
     */
    suspend fun checkStreamHealth(streamUrl: String): StreamHealthCheckResult = withContext(Dispatchers.IO) {
        // Timing starts before the request is built, so failures from a malformed URL also report
        // elapsed time.
        val startNanos = System.nanoTime()
        try {
            // The Range header asks for bytes 0 through 1024, so a live stream is not downloaded
            // in full; use closes the response after only the status and headers are read.
            val req = Request.Builder()
                .url(streamUrl)
                .header("User-Agent", "ValhallaOS-RadioCheck/1.0")
                .header("Range", "bytes=0-1024")
                .get()
                .build()

            client.newCall(req).execute().use { response ->
                val latencyMs = (System.nanoTime() - startNanos) / 1_000_000
                // Any 2xx or 3xx code counts as reachable, including a 206 answer to the range
                // request; 404 or 500 fail.
                val success = response.code in 200..399
                StreamHealthCheckResult(
                    streamUrl = streamUrl,
                    isLive = success,
                    httpCode = response.code,
                    latencyMs = latencyMs,
                    contentType = response.header("Content-Type")
                )
            }
        } catch (e: Exception) {
            // Any exception, such as the client's 12-second call timeout, yields success false
            // with no HTTP code, the elapsed time, and the exception message, or its class name
            // when the message is null.
            val latencyMs = (System.nanoTime() - startNanos) / 1_000_000
            StreamHealthCheckResult(
                streamUrl = streamUrl,
                isLive = false,
                httpCode = null,
                latencyMs = latencyMs,
                contentType = null,
                error = e.localizedMessage ?: e.javaClass.simpleName
            )
        }
    }
}

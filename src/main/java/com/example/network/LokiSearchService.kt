/*
 * Runs several public search and directory queries in parallel and merges their hits into one list
 * without duplicate URLs; it also reads an open forecast-market feed and inspects a single URL.
 * search starts one async job for each source that LokiSearchType selects. Each job builds an
 * HTTPS GET with Uri.Builder, runs it on the shared OkHttpClient and maps the JSON into
 * LokiSearchResult values. The network helpers catch their own errors and return an empty list, so
 * one failing source contributes nothing instead of failing the search. All blocking work runs on
 * Dispatchers.IO through the one client, so its timeouts, DNS and NetworkUrlGuard interceptors
 * apply to every request.
 */
package com.example.network

import android.net.Uri
import com.example.data.CitadelDefaults
import com.example.security.NetworkUrlGuard
import java.net.InetAddress
import java.net.URI
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * The only state is the client, which no method changes, so one instance can serve concurrent
 * calls.
 */
class LokiSearchService {
    /**
     * One client is shared by every request here. callTimeout caps the whole exchange, redirects
     * included, at 12 s, while the connect and read timeouts bound single phases. Because
     * redirects are followed, the application interceptor runs once per call and the network
     * interceptor runs for each hop.
     */
    private val client = OkHttpClient.Builder()
        .dns(NetworkUrlGuard.safeDns())
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .callTimeout(12, TimeUnit.SECONDS)
        .followRedirects(true)
        .addInterceptor(NetworkUrlGuard.okHttpInterceptor())
        .addNetworkInterceptor(NetworkUrlGuard.okHttpNetworkInterceptor())
        .build()

    /**
     * A query that is blank after trimming returns success with an empty list and makes no
     * request. isExecutiveOwner only changes the ecosystem index search and defaults to true.
     */
    suspend fun search(
        query: String,
        type: LokiSearchType,
        isExecutiveOwner: Boolean = true
    ): Result<List<LokiSearchResult>> = withContext(Dispatchers.IO) {
        val trimmed = query.trim()
        if (trimmed.isEmpty()) return@withContext Result.success(emptyList())

        try {
            // Each selected source adds one Deferred. awaitAll keeps the order in which they were
            // added, so the merged list is grouped by source in the order below.
            val allDeferred = mutableListOf<Deferred<List<LokiSearchResult>>>()

            // 1. Parallel VALOS ecosystem index search
            if (type == LokiSearchType.ALL || type == LokiSearchType.VALOS) {
                // This job filters CitadelDefaults.ecosystemPortals in memory and sends no
                // request.
                allDeferred.add(async { searchValosEcosystem(trimmed, isExecutiveOwner) })
            }

            // 2. Open web and encyclopaedia searches; an EVENT search (a market's event, from the
            // signal lab) looks the event up there.
            if (type == LokiSearchType.ALL || type == LokiSearchType.WEB_WIKI || type == LokiSearchType.EVENT) {
                // WEB_WIKI starts two jobs, so ALL starts five in total.
                allDeferred.add(async { searchDuckDuckGo(trimmed) })
                allDeferred.add(async { searchWikipedia(trimmed) })
            }

            // 3. Open media search
            if (type == LokiSearchType.ALL || type == LokiSearchType.MEDIA) {
                allDeferred.add(async { searchWikimediaCommons(trimmed) })
            }

            // 4. Open radio / audio search
            if (type == LokiSearchType.ALL || type == LokiSearchType.RADIO) {
                allDeferred.add(async { searchRadioDirectory(trimmed) })
            }

            // awaitAll rethrows the first failure from any job, and the catch below turns it into
            // a failed Result. The network helpers wrap their work in runCatching, so a failing
            // source just yields no items.
            val completedResults = allDeferred.awaitAll().flatten()
            // distinctBy keeps the first result for each url, so earlier sources win. With ALL, an
            // ecosystem portal beats a web hit with the same url, and a web hit beats an
            // encyclopedia one.
            val uniqueResults = completedResults.distinctBy { it.url }

            Result.success(uniqueResults)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Reads open markets from the public forecast feed. limit is clamped to 1..30, so 0 becomes 1
     * and 100 becomes 30. A non-2xx status, a throw from error(), or malformed JSON becomes a
     * failed Result through runCatching.
     */
    suspend fun fetchPublicKalshiMarkets(limit: Int = 12): Result<List<KalshiMarketSignal>> = withContext(Dispatchers.IO) {
        runCatching {
            val safeLimit = limit.coerceIn(1, 30)
            val url = Uri.parse("https://api.elections.kalshi.com/trade-api/v2/markets").buildUpon()
                .appendQueryParameter("limit", safeLimit.toString())
                .appendQueryParameter("status", "open")
                .build()
                .toString()
            val request = Request.Builder()
                .url(url)
                .header("User-Agent", "ValhallaOS-SignalLab/1.0")
                .header("Accept", "application/json")
                .get()
                .build()
            // use closes the response on every path, including the error() throw on a bad status.
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) error("Public forecast feed returned HTTP ${response.code}")
                // A missing body becomes an empty string, which JSONObject rejects, so the call
                // fails instead of returning an empty list.
                val json = JSONObject(response.body?.string().orEmpty())
                val markets = json.optJSONArray("markets") ?: JSONArray()
                buildList {
                    for (i in 0 until markets.length()) {
                        // Entries that are not objects or have no ticker are skipped. The ticker
                        // is the only required field.
                        val item = markets.optJSONObject(i) ?: continue
                        val ticker = item.optString("ticker").trim()
                        if (ticker.isEmpty()) continue
                        // Missing fields fall back: title to the ticker, subtitle to
                        // yes_sub_title, 24h volume to volume, and category to a fixed label.
                        // Price fields default to 0, so 0 means either absent or truly zero.
                        add(
                            KalshiMarketSignal(
                                ticker = ticker,
                                title = item.optString("title").ifBlank { ticker }.trim(),
                                subtitle = item.optString("subtitle").ifBlank { item.optString("yes_sub_title") }.trim(),
                                yesBidCents = item.optInt("yes_bid", 0),
                                yesAskCents = item.optInt("yes_ask", 0),
                                lastPriceCents = item.optInt("last_price", 0),
                                volume24h = item.optLong("volume_24h", item.optLong("volume", 0L)),
                                openInterest = item.optLong("open_interest", 0L),
                                category = item.optString("category").ifBlank { "Event Signal" }.trim(),
                                closeTimeIso = item.optString("close_time").trim()
                            )
                        )
                    }
                }
            }
        }
    }

    /**
     * Matches the lowercased query as a substring of the portal's domain, title, description or
     * badge. For non-owners, any portal whose domain contains valos.live is dropped before
     * matching. For owners, the query valos or valhalla in any case matches every portal; for
     * example "VALOS" lowercases to "valos" and returns the full list.
     */
    private fun searchValosEcosystem(query: String, isExecutiveOwner: Boolean): List<LokiSearchResult> {
        val lower = query.lowercase()

        // Ids get the prefix valos_ so they differ from other sources' ids. The provider label
        // depends only on the owner flag, and the title appends the domain in parentheses.
        return CitadelDefaults.ecosystemPortals
            .filter { portal ->
                // Filter out Executive's private/administrative pages for non-owners
                if (!isExecutiveOwner && portal.domain.contains("valos.live", ignoreCase = true)) {
                    return@filter false
                }
                
                val matchesText = portal.domain.lowercase().contains(lower) ||
                        portal.title.lowercase().contains(lower) ||
                        portal.description.lowercase().contains(lower) ||
                        portal.badge.lowercase().contains(lower) ||
                        (isExecutiveOwner && (lower == "valos" || lower == "valhalla"))
                matchesText
            }
            .map { portal ->
                LokiSearchResult(
                    id = "valos_${portal.id}",
                    source = if (isExecutiveOwner) "ValOS Sovereign Index" else "Public Web Index",
                    title = "${portal.title} (${portal.domain})",
                    snippet = portal.description,
                    url = portal.url,
                    badge = portal.badge
                )
            }
    }

    /**
     * Asks the encyclopedia search API for up to 8 hits and links each one to its article page.
     * Any failure, including a non-2xx status or unparsable JSON, yields an empty list.
     */
    private fun searchWikipedia(query: String): List<LokiSearchResult> {
        return runCatching {
            val endpoint = Uri.parse("https://en.wikipedia.org/w/api.php").buildUpon()
                .appendQueryParameter("action", "query")
                .appendQueryParameter("list", "search")
                .appendQueryParameter("srsearch", query)
                .appendQueryParameter("srlimit", "8")
                .appendQueryParameter("format", "json")
                .appendQueryParameter("utf8", "1")
                .build()
                .toString()

            val request = Request.Builder()
                .url(endpoint)
                .header("User-Agent", "ValhallaOS-Loki/1.0")
                .get()
                .build()

            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return@runCatching emptyList()
                val body = response.body?.string() ?: ""
                val root = JSONObject(body)
                // If the query object or its search array is missing, an empty array is used and
                // the loop runs zero times.
                val searchArray = root.optJSONObject("query")?.optJSONArray("search") ?: JSONArray()
                
                buildList {
                    for (i in 0 until searchArray.length()) {
                        val item = searchArray.optJSONObject(i) ?: continue
                        val title = item.optString("title").trim()
                        if (title.isEmpty()) continue
                        
                        val snippet = item.optString("snippet")
                            .replace(Regex("<[^>]*>"), "") // Strip standard HTML tags from Wikipedia response
                            .trim()

                        // The article path replaces spaces with underscores and then
                        // percent-encodes the rest, which Uri.encode leaves underscores untouched
                        // for; for example "Café au lait" becomes Caf%C3%A9_au_lait. The id uses
                        // the index in the raw array, so a skipped entry leaves a gap in the
                        // numbering.
                        add(
                            LokiSearchResult(
                                id = "wiki_$i",
                                source = "Open Encyclopedia",
                                title = title,
                                snippet = snippet,
                                url = "https://en.wikipedia.org/wiki/${Uri.encode(title.replace(" ", "_"))}",
                                badge = "WIKI"
                            )
                        )
                    }
                }
            }
        }.getOrElse { emptyList() }
    }

    /**
     * Reads the instant-answer API: at most one abstract entry plus up to 8 related topics. Like
     * the other helpers, it returns an empty list on a bad status or any parse error.
     */
    private fun searchDuckDuckGo(query: String): List<LokiSearchResult> {
        return runCatching {
            val endpoint = Uri.parse("https://api.duckduckgo.com/").buildUpon()
                .appendQueryParameter("q", query)
                .appendQueryParameter("format", "json")
                .appendQueryParameter("no_html", "1")
                .appendQueryParameter("skip_disambig", "1")
                .build()
                .toString()

            val request = Request.Builder()
                .url(endpoint)
                .header("User-Agent", "ValhallaOS-Loki/1.0")
                .get()
                .build()

            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return@runCatching emptyList()
                val body = response.body?.string() ?: ""
                val root = JSONObject(body)
                buildList {
                    val abstractUrl = root.optString("AbstractURL").trim()
                    val abstractText = root.optString("AbstractText").trim()
                    val heading = root.optString("Heading").trim()
                    // The abstract is kept only when it has an https url and non-empty text. Its
                    // title falls back to the raw query when the heading is empty.
                    if (abstractUrl.startsWith("https://") && abstractText.isNotEmpty()) {
                        add(
                            LokiSearchResult(
                                id = "ddg_abstract",
                                source = "Open Web Index",
                                title = heading.ifEmpty { query },
                                snippet = abstractText,
                                url = abstractUrl,
                                badge = "WEB"
                            )
                        )
                    }

                    val relatedArray = root.optJSONArray("RelatedTopics") ?: JSONArray()
                    // Only the first 8 entries are examined, and skipped entries still count
                    // toward the 8, so fewer than 8 topics may come back. An entry is skipped if
                    // it is not an object, lacks an https FirstURL, or has empty Text.
                    for (i in 0 until minOf(8, relatedArray.length())) {
                        val related = relatedArray.optJSONObject(i) ?: continue
                        val url = related.optString("FirstURL").trim()
                        val text = related.optString("Text").trim()
                        if (url.startsWith("https://") && text.isNotEmpty()) {
                            // The title is the text before the first " - ", cut to 80 characters.
                            // For example "Kotlin - A programming language" gives "Kotlin"; text
                            // without the separator is kept whole and then truncated.
                            add(
                                LokiSearchResult(
                                    id = "ddg_$i",
                                    source = "Open Web Index",
                                    title = text.substringBefore(" - ").take(80),
                                    snippet = text,
                                    url = url,
                                    badge = "WEB"
                                )
                            )
                        }
                    }
                }
            }
        }.getOrElse { emptyList() }
    }

    /**
     * Searches the media repository for up to 6 file hits and returns an empty list on any
     * failure, as the encyclopedia search does.
     */
    private fun searchWikimediaCommons(query: String): List<LokiSearchResult> {
        return runCatching {
            val endpoint = Uri.parse("https://commons.wikimedia.org/w/api.php").buildUpon()
                .appendQueryParameter("action", "query")
                .appendQueryParameter("list", "search")
                .appendQueryParameter("srnamespace", "6") // Namespace 6 is Files/Asset Media
                .appendQueryParameter("srsearch", query)
                .appendQueryParameter("srlimit", "6")
                .appendQueryParameter("format", "json")
                .build()
                .toString()

            val request = Request.Builder()
                .url(endpoint)
                .header("User-Agent", "ValhallaOS-Loki/1.0")
                .get()
                .build()

            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return@runCatching emptyList()
                val body = response.body?.string() ?: ""
                val root = JSONObject(body)
                val items = root.optJSONObject("query")?.optJSONArray("search") ?: JSONArray()
                
                buildList {
                    for (i in 0 until items.length()) {
                        val item = items.optJSONObject(i) ?: continue
                        val title = item.optString("title").trim()
                        if (title.isEmpty()) continue
                        
                        val snippet = item.optString("snippet")
                            .replace(Regex("<[^>]*>"), "")
                            .trim()

                        // The shown title drops the File: prefix, but the url uses the full title
                        // so it points at the file page. A blank snippet gets a fixed description.
                        add(
                            LokiSearchResult(
                                id = "commons_$i",
                                source = "Open Media Commons",
                                title = title.removePrefix("File:"),
                                snippet = snippet.ifBlank { "Open-license media asset" },
                                url = "https://commons.wikimedia.org/wiki/${Uri.encode(title.replace(" ", "_"))}",
                                badge = "MEDIA"
                            )
                        )
                    }
                }
            }
        }.getOrElse { emptyList() }
    }

    /**
     * Queries the station directory by name for at most 10 stations. The body must be a top-level
     * JSON array; anything else throws inside runCatching and yields an empty list.
     */
    private fun searchRadioDirectory(query: String): List<LokiSearchResult> {
        return runCatching {
            val endpoint = Uri.parse("https://de1.api.radio-browser.info/json/stations/search").buildUpon()
                .appendQueryParameter("name", query)
                .appendQueryParameter("limit", "10")
                .appendQueryParameter("hidebroken", "true")
                .appendQueryParameter("order", "votes")
                .appendQueryParameter("reverse", "true")
                .build()
                .toString()

            val request = Request.Builder()
                .url(endpoint)
                .header("User-Agent", "ValhallaOS-Loki/1.0")
                .get()
                .build()

            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return@runCatching emptyList()
                val body = response.body?.string() ?: ""
                val items = JSONArray(body)
                
                buildList {
                    for (i in 0 until items.length()) {
                        val item = items.optJSONObject(i) ?: continue
                        // Uses url_resolved first and falls back to url. A station whose stream
                        // address is not https is skipped.
                        val resolvedUrl = item.optString("url_resolved").ifBlank { item.optString("url") }.trim()
                        if (!resolvedUrl.startsWith("https://")) continue
                        
                        val name = item.optString("name").trim()
                        val country = item.optString("countrycode").trim()
                        val codec = item.optString("codec").trim()
                        val bitrate = item.optInt("bitrate", 0)
                        val tags = item.optString("tags")

                        // The description joins country, codec, bitrate and the first 60
                        // characters of tags. Missing values stay visible as blanks or zeros; a
                        // bitrate of 0, for example, shows as "0kbps".
                        add(
                            LokiSearchResult(
                                id = "loki_radio_$i",
                                source = "Radio Directory",
                                title = name,
                                snippet = "$country · ${codec} ${bitrate}kbps · ${tags.take(60)}",
                                url = resolvedUrl,
                                badge = "RADIO"
                            )
                        )
                    }
                }
            }
        }.getOrElse { emptyList() }
    }

    /**
     * Fetches one URL and reports its status, latency, TLS version, selected headers, page title,
     * meta description and up to 12 https links. Request errors never escape: a guard rejection or
     * any exception becomes a result with isReachable false and an error text.
     */
    suspend fun inspectUrl(rawUrl: String): WebInspectResult = withContext(Dispatchers.IO) {
        val cleanUrl = rawUrl.trim()
        // Network Guard: block private / internal targets before any socket opens.
        val guardCheck = NetworkUrlGuard.validateHttpsPublicUrl(cleanUrl)
        // On rejection it returns at once with zero latency and the guard's reason; no lookup or
        // request is made.
        if (guardCheck is NetworkUrlGuard.ValidationResult.Rejected) {
            return@withContext WebInspectResult(
                url = cleanUrl, isReachable = false, httpCode = null, latencyMs = 0L,
                tlsProtocol = null, resolvedIp = null, serverHeader = null, cfRay = null,
                pageTitle = "Blocked by Network Guard", metaDescription = "",
                headersSummary = emptyList(), extractedLinks = emptyList(),
                error = guardCheck.reason
            )
        }
        // Host and IP are worked out before the request so the catch block can still report them.
        // A URL that does not parse leaves both null. The IP comes from its own InetAddress
        // lookup.
        val host = runCatching { URI(cleanUrl).host }.getOrNull()
        val resolvedIp = if (host.isNullOrBlank()) null else runCatching { InetAddress.getByName(host).hostAddress }.getOrNull()
        // execute returns once the status line and headers are read, so latency covers the time up
        // to that point and not the body read below.
        val startedAt = System.nanoTime()
        try {
            val request = Request.Builder()
                .url(cleanUrl)
                .header("User-Agent", "ValhallaOS-LokiInspector/1.0")
                .get()
                .build()
            client.newCall(request).execute().use { response ->
                val latencyMs = (System.nanoTime() - startedAt) / 1_000_000L
                // Read at most 128 KiB of the body without consuming the stream.
                val html = response.body?.source()?.let { source ->
                    source.request(128 * 1024L)
                    // request loads up to 128 KiB into the source's buffer. The clone is read
                    // instead of that buffer, so the body stays unread. If the body is shorter,
                    // buffer.size is smaller and minOf reads only what arrived.
                    val buffer = source.buffer.clone()
                    buffer.readUtf8(minOf(buffer.size, 128 * 1024L))
                } ?: ""
                // Takes the first title element with a lazy match across lines and collapses runs
                // of whitespace to one space. The result is empty when no title exists, and it is
                // replaced by host or url below.
                val title = Regex("<title[^>]*>(.*?)</title>", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
                    .find(html)?.groupValues?.getOrNull(1)?.replace(Regex("\\s+"), " ")?.trim().orEmpty()
                // Finds only meta tags where name appears before content. A tag written
                // content-first is not matched, and the description stays empty.
                val description = Regex(
                    "<meta[^>]+name=[\"']description[\"'][^>]+content=[\"'](.*?)[\"']",
                    setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL)
                ).find(html)?.groupValues?.getOrNull(1)?.trim().orEmpty()
                // Collects https links of 6 to 140 allowed characters from the raw HTML and trims
                // trailing quotes, parentheses, periods and commas. Because trimming happens
                // before distinct, a link with and without a trailing period counts once. Only the
                // first 12 are kept.
                val links = Regex("https://[a-zA-Z0-9._~:/?#\\[\\]@!$&'()*+,;=-]{6,140}")
                    .findAll(html)
                    .map { it.value.trimEnd('"', '\'', ')', '.', ',') }
                    .distinct()
                    .take(12)
                    .toList()
                // Only headers that are present are listed. HSTS is reported as enabled, without
                // its value.
                val headerLines = listOfNotNull(
                    response.header("server")?.let { "server: $it" },
                    response.header("content-type")?.let { "content-type: $it" },
                    response.header("cf-ray")?.let { "cf-ray: $it" },
                    response.header("cache-control")?.let { "cache-control: $it" },
                    if (response.header("strict-transport-security") != null) "hsts: enabled" else null
                )
                // isReachable is true for any status from 100 to 499, so 404 counts as reachable and
                // 503 does not. handshake is null on a plain-text response, which leaves
                // tlsProtocol null.
                return@withContext WebInspectResult(
                    url = cleanUrl,
                    isReachable = response.code in 100..499,
                    httpCode = response.code,
                    latencyMs = latencyMs,
                    tlsProtocol = response.handshake?.tlsVersion?.javaName,
                    resolvedIp = resolvedIp,
                    serverHeader = response.header("server"),
                    cfRay = response.header("cf-ray"),
                    pageTitle = title.ifEmpty { host ?: cleanUrl },
                    metaDescription = description,
                    headersSummary = headerLines,
                    extractedLinks = links
                )
            }
        } catch (e: Exception) {
            // Any exception from the request or the parsing ends here. Latency then runs until the
            // failure, and the error text falls back to the exception's class name when it has no
            // message.
            val latencyMs = (System.nanoTime() - startedAt) / 1_000_000L
            return@withContext WebInspectResult(
                url = cleanUrl,
                isReachable = false,
                httpCode = null,
                latencyMs = latencyMs,
                tlsProtocol = null,
                resolvedIp = resolvedIp,
                serverHeader = null,
                cfRay = null,
                pageTitle = host ?: cleanUrl,
                metaDescription = "",
                headersSummary = emptyList(),
                extractedLinks = emptyList(),
                error = e.localizedMessage ?: e.javaClass.simpleName
            )
        }
    }

}

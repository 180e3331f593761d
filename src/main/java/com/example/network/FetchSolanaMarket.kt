/*
 * Searches a public DEX pair listing for a text query and turns the Solana pairs into at most 25
 * market tokens, one per base mint. The HTTP call runs on the IO dispatcher. Network errors, a
 * non-success status and malformed JSON all surface as a failed Result. Per-pair fields that are
 * missing or unparsable fall back to zero or fixed default text instead of failing the whole
 * search.
 */
package com.example.network

import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun fetchSolanaMarketBody(query: String, service: SolanaRpcService): Result<List<SolanaMarketToken>> = withContext(Dispatchers.IO) {
    runCatching {
        val cleanQuery = query.trim()
        // A blank or whitespace-only query searches for "SOL"; the text is URL-encoded so spaces
        // and symbols survive in the query string.
        val encodedQuery = URLEncoder.encode(cleanQuery.ifEmpty { "SOL" }, "UTF-8")
        val url = "https://api.dexscreener.com/latest/dex/search?q=$encodedQuery"
        val request = Request.Builder()
            .url(url)
            .header("User-Agent", "ValhallaOS-Market/1.0")
            .build()
        service.client.newCall(request).execute().use { response ->
            val body = response.body?.string().orEmpty()
            if (!response.isSuccessful) error("Market HTTP ${response.code}")
            val root = JSONObject(body)
            // A response without a pairs array yields an empty list rather than an error.
            val array = root.optJSONArray("pairs") ?: JSONArray()
            val parsed = mutableListOf<SolanaMarketToken>()
            val uniqueMints = mutableSetOf<String>()

            for (i in 0 until array.length()) {
                val pair = array.optJSONObject(i) ?: continue
                val chainId = pair.optString("chainId")
                if (chainId != "solana") continue

                val baseToken = pair.optJSONObject("baseToken") ?: continue
                val mint = baseToken.optString("address")
                if (mint.isBlank()) continue
                // Only the first pair seen for each base mint is kept, so later pairs for the same
                // token, possibly with a different price or liquidity, are ignored; the result
                // keeps the response order.
                if (uniqueMints.add(mint)) {
                    val priceUsd = pair.optString("priceUsd").toDoubleOrNull() ?: 0.0
                    val change24h = pair.optJSONObject("priceChange")?.optDouble("h24", 0.0) ?: 0.0
                    val volume24h = pair.optJSONObject("volume")?.optDouble("h24", 0.0) ?: 0.0
                    // Market cap falls back to fdv when marketCap is absent, then to 0.0 when both
                    // are missing.
                    val mcap = pair.optDouble("marketCap", pair.optDouble("fdv", 0.0))
                    val liquidity = pair.optJSONObject("liquidity")?.optDouble("usd", 0.0) ?: 0.0
                    val symbol = baseToken.optString("symbol", "TOKEN")
                    val name = baseToken.optString("name", "Solana Asset")
                    val dexId = pair.optString("dexId", "solana")

                    parsed.add(
                        SolanaMarketToken(
                            mint = mint,
                            symbol = symbol,
                            name = name,
                            priceUsd = priceUsd,
                            change24hPct = change24h,
                            volume24hUsd = volume24h,
                            marketCapUsd = mcap,
                            liquidityUsd = liquidity,
                            dexId = dexId
                        )
                    )
                }
                // Once 25 distinct tokens are collected, the loop stops without reading the
                // remaining pairs.
                if (parsed.size >= 25) break
            }
            parsed
        }
    }
}

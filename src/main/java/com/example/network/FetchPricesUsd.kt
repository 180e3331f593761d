/*
 * Looks up USD prices for a list of token mints in one batched request and returns a map from mint
 * to price. Network, HTTP and parse failures are swallowed by runCatching. The caller therefore
 * always receives a map, which may hold only the two fallback entries.
 */
package com.example.network

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

internal suspend fun fetchPricesUsdBody(mints: List<String>, service: SolanaRpcService): Map<String, Double> = withContext(Dispatchers.IO) {
    // Empty input returns here, so the fallback entries below are not added in this case.
    if (mints.isEmpty()) return@withContext emptyMap<String, Double>()
    // Duplicates are removed only from the query string; the loop below still walks the original
    // list, which is harmless because it writes the same key twice.
    val idsString = mints.distinct().joinToString(",")
    val results = mutableMapOf<String, Double>()
    
    runCatching {
        val url = "https://api.jup.ag/price/v2?ids=$idsString"
        val request = Request.Builder()
            .url(url)
            .header("User-Agent", "ValhallaOS-Solana/1.0")
            .build()
            
        service.client.newCall(request).execute().use { response ->
            if (response.isSuccessful) {
                val body = response.body?.string().orEmpty()
                val json = JSONObject(body)
                val dataObj = json.optJSONObject("data")
                if (dataObj != null) {
                    for (mint in mints) {
                        val entry = dataObj.optJSONObject(mint)
                        val priceStr = entry?.optString("price")
                        val price = priceStr?.toDoubleOrNull()
                        // Only positive, parsable prices are stored; mints missing from the
                        // response or priced at zero are left out of the map.
                        if (price != null && price > 0.0) {
                            results[mint] = price
                        }
                    }
                }
            }
        }
    }
    
    // These mints default to a price of 1.0 when no price was returned
    if (!results.containsKey(SolanaKnownMints.USDC_MINT)) {
        // The fallback is written whether the request succeeded or failed, and even when these
        // mints were not among those requested.
        results[SolanaKnownMints.USDC_MINT] = 1.0
    }
    if (!results.containsKey(SolanaKnownMints.USDT_MINT)) {
        results[SolanaKnownMints.USDT_MINT] = 1.0
    }
    
    results
}

/*
 * Requests a swap quote for a human-readable input amount. It converts the amount to the input
 * token's smallest units before the call, then converts the returned output amount back using the
 * output token's decimals. The blocking HTTP call runs on the IO dispatcher. Every failure,
 * whether validation, an HTTP error or a missing field, comes back as a failed Result rather than
 * a thrown exception.
 */
package com.example.network

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject
import kotlin.math.pow

internal suspend fun fetchJupiterQuoteBody(
    uiAmount: Double,
    inDecimals: Int,
    inputMint: String,
    outputMint: String,
    slippageBps: Int,
    service: SolanaRpcService,
    outDecimals: Int
): Result<JupiterSwapQuote> = withContext(Dispatchers.IO) {
    runCatching {
        require(uiAmount > 0.0) { "Enter a positive amount to quote." }
        // Scales by 10^inDecimals and truncates toward zero, so 1.5 with 9 decimals gives
        // 1500000000; tiny amounts that truncate to 0 are raised to 1.
        val raw = (uiAmount * 10.0.pow(inDecimals.toDouble())).toLong().coerceAtLeast(1L)
        val url = "https://lite-api.jup.ag/swap/v1/quote?inputMint=$inputMint&outputMint=$outputMint&amount=$raw&slippageBps=$slippageBps"
        service.client.newCall(
            Request.Builder()
                .url(url)
                .header("User-Agent", "ValhallaOS-Swap/1.0")
                .build()
        ).execute().use { response ->
            val body = response.body?.string().orEmpty()
            // The body is read before the status check so that the error message can include the
            // server's reply.
            if (!response.isSuccessful) error("Quote HTTP ${response.code}: $body")
            val json = JSONObject(body)
            // getString throws if outAmount is absent, which fails the Result; the raw string is
            // kept unchanged for outAmountRaw, while the Double copy only feeds the UI amount
            // (2500000 with 6 decimals becomes 2.5).
            val outAmount = json.getString("outAmount")
            val outRaw = outAmount.toDouble()
            val outUi = outRaw / 10.0.pow(outDecimals.toDouble())
            // A missing or non-numeric price impact becomes 0.0 instead of failing the quote.
            val impact = json.optString("priceImpactPct", "0").toDoubleOrNull() ?: 0.0
            val routeArray = json.optJSONArray("routePlan")
            val routeLabels = buildList {
                if (routeArray != null) {
                    for (index in 0 until routeArray.length()) {
                        val dex = routeArray.optJSONObject(index)
                            ?.optJSONObject("swapInfo")
                            ?.optString("label")
                        // Hops without a swapInfo object or with a blank label are skipped.
                        if (!dex.isNullOrBlank()) add(dex)
                    }
                }
            }
            // routePreview drops repeated labels but keeps first-seen order, so a route A, B, A
            // shows as "A -> B"; an empty route falls back to the fixed text.
            JupiterSwapQuote(
                inputMint = inputMint,
                outputMint = outputMint,
                inAmountRaw = raw.toString(),
                outAmountRaw = outAmount,
                inUiAmount = uiAmount,
                outUiAmount = outUi,
                priceImpactPct = impact,
                routeSummary = routeLabels.distinct().joinToString(" -> ").ifBlank { "ValOS DEX Aggregate" },
                quoteResponseJson = json
            )
        }
    }
}

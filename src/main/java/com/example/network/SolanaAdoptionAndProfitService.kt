/*
 * Builds Solana usage reports and XONK profit snapshots for an audit screen.
 * auditSolanaTradingUsage drives the on-chain path. rpcPost sends each JSON-RPC call,
 * parseOnChainTransaction turns every recent signature into a row with a SOL delta, and
 * fetchMintSupplyAudit and fetchDexPairs add token and market figures; telemetry totals then set a
 * confidence label. probeBackendRevenueEndpoints makes one GET per fixed target with an optional
 * bearer key and records status, preview and any order or revenue figures.
 * computeXonkProfitSnapshot is pure arithmetic over telemetry, ledger and receipts, and takes the
 * larger of overlapping sources. All HTTP shares one client, and the suspend entry points move the
 * blocking calls onto the IO dispatcher.
 */
package com.example.network

import com.example.billing.PlayPackKind
import com.example.billing.XonkPlayApiReceipt
import com.example.crypto.Ed25519Solana
import com.example.data.AppTelemetryEvent
import com.example.data.XonkLedgerRecord
import com.example.data.XonkSessionState
import com.example.security.NetworkUrlGuard
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlin.math.absoluteValue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Adoption and XONK profit auditing.
 * Pulls Solana JSON-RPC, DexScreener pairs, Jupiter pricing, and XONK ledger telemetry.
 */
class SolanaAdoptionAndProfitService {

    /**
     * Every request in this class goes through this one client, so its timeouts and
     * NetworkUrlGuard hooks apply equally to RPC, price, DEX and backend calls; the 22-second call
     * timeout caps the whole exchange even when connect and read each stay within their own
     * limits.
     */
    private val client = OkHttpClient.Builder()
        // SSRF guard on DNS resolution.
        .dns(NetworkUrlGuard.safeDns())
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .callTimeout(22, TimeUnit.SECONDS)
        // SSRF guard on the request URL.
        .addInterceptor(NetworkUrlGuard.okHttpInterceptor())
        // SSRF guard on the established connection.
        .addNetworkInterceptor(NetworkUrlGuard.okHttpNetworkInterceptor())
        .build()
    /**
     * Content type for the JSON-RPC POST bodies built in rpcPost.
     */
    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()

    /** Shared JSON-RPC POST with error bubbling. */
    private fun rpcPost(rpcUrl: String, method: String, params: JSONArray): JSONObject {
        // Every call uses id 1; responses are never matched by id because each POST carries
        // exactly one request.
        val payload = JSONObject()
            .put("jsonrpc", "2.0")
            .put("id", 1)
            .put("method", method)
            .put("params", params)
        val req = Request.Builder()
            .url(rpcUrl)
            .post(payload.toString().toRequestBody(jsonMediaType))
            .build()
        // execute blocks the calling thread, so callers must already be off the main thread; use
        // closes the response on every path, including the throws below.
        client.newCall(req).execute().use { resp ->
            val body = resp.body?.string().orEmpty()
            // A non-2xx status throws with at most 180 characters of the body; callers wrap this
            // in runCatching or try and turn it into null or a fallback.
            if (!resp.isSuccessful) error("RPC HTTP ${resp.code}: ${body.take(180)}")
            // A body that is not JSON makes this constructor throw JSONException, which propagates
            // the same way as the HTTP error.
            val obj = JSONObject(body)
            // JSON-RPC errors arrive with HTTP 200, so the error member is checked as well; an
            // error key holding JSON null counts as success.
            if (obj.has("error") && !obj.isNull("error")) {
                error(obj.getJSONObject("error").optString("message", "Solana RPC error"))
            }
            // The whole envelope is returned, and each caller picks out result itself.
            return obj
        }
    }

    /** Jupiter SOL → USD reference price (best-effort). */
    private fun fetchSolUsdPrice(): Double? {
        // Any exception, including network or parse failures, yields null, so a missing price
        // never aborts an audit.
        return runCatching {
            // The id in this query must match the key read from data below.
            val req = Request.Builder()
                .url("https://api.jup.ag/price/v2?ids=${SolanaKnownMints.WSOL_MINT}")
                .header("User-Agent", "ValhallaOS-ExecAudit/1.0")
                .build()
            client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return null
                // A missing data object returns null from fetchSolUsdPrice directly, because the
                // return passes through the inline use and runCatching.
                val data = JSONObject(resp.body?.string().orEmpty())
                    .optJSONObject("data") ?: return null
                val sol = data.optJSONObject(SolanaKnownMints.WSOL_MINT) ?: return null
                // The price arrives as a string; a missing or non-numeric value gives null.
                sol.optString("price").toDoubleOrNull()
            }
        }.getOrNull()
    }

    /**
     * Full Solana ecosystem audit: inspects recent parsed transactions for [targetAddress],
     * cross-references DexScreener pair stats, SPL mint supply, and XONK usage telemetry.
     */
    suspend fun auditSolanaTradingUsage(
        targetAddress: String,
        targetLabel: String,
        mintOrSearchQuery: String,
        rpcUrl: String,
        telemetryEvents: List<AppTelemetryEvent>
    ): SolanaSystemUsageReport = withContext(Dispatchers.IO) {
        // This label shows only the device-locale clock time; the report's epoch timestamp is
        // taken separately when it is built.
        val generatedAt = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date())
        val onChain = mutableListOf<OnChainRecentSwapTx>()
        val recentTrades = mutableListOf<RecentSolTradeRecord>()
        // Set true only once the signatures call returns; the catch below resets it, but rows
        // already parsed before a failure stay in the lists.
        var rpcReachable = false
        var solBalance: Double? = null
        var liveSolPrice: Double? = null
        var mintSupplyAudit: TokenSupplyAudit? = null
        val dexPairs = mutableListOf<DexPairAdoptionStats>()
        // Overwritten after the network section with the sum of absolute SOL deltas.
        var totalSwapishFees = 0.0

        // A blank or invalid address skips all network work, so the report then holds only
        // telemetry totals and empty lists.
        if (targetAddress.isNotBlank() && Ed25519Solana.isValidSolanaAddress(targetAddress)) {
            // ── Backend: pull recent parsed transactions from RPC ──
            try {
                // Asks for at most 12 signatures at confirmed commitment, so each audit makes up
                // to 12 further getTransaction calls, one per signature.
                val params = JSONArray()
                    .put(targetAddress)
                    .put(JSONObject().put("limit", 12).put("commitment", "confirmed"))
                val sigsResult = rpcPost(rpcUrl, "getSignaturesForAddress", params).opt("result")
                // A result that is not an array, such as null, gives an empty loop instead of an
                // error.
                val sigs = (sigsResult as? JSONArray) ?: JSONArray()
                rpcReachable = true
                // Fetched before the rows, which price each trade with it. Null when the price
                // service fails, and the trades' notional and walletUsdEstimate then stay null.
                liveSolPrice = fetchSolUsdPrice()

                for (i in 0 until sigs.length()) {
                    val sigObj = sigs.optJSONObject(i) ?: continue
                    val signature = sigObj.optString("signature")
                    // A missing or zero blockTime falls back to the current time in seconds, so
                    // those rows appear to have happened now.
                    val blockTime = sigObj.optLong("blockTime").takeIf { it > 0 }
                        ?: (System.currentTimeMillis() / 1000)
                    val status = sigObj.optString("confirmationStatus", "unknown")
                    // Any non-null err marks the transaction as failed; the parsed row stores the
                    // inverse as succeeded.
                    val failed = !sigObj.isNull("err")
                    // Returns null on any error, which drops that signature without stopping the
                    // loop.
                    val parsed = parseOnChainTransaction(rpcUrl, signature, blockTime, !failed, targetAddress)
                    if (parsed != null) {
                        onChain.add(parsed)
                        // Only rows whose kind contains Swap become trade records; transfers and
                        // setup rows appear only in recentTransactions.
                        if (parsed.programLabel.contains("Swap", ignoreCase = true)) {
                            // Side follows the sign of the SOL delta: +0.5 gives BUY with
                            // solAmount 0.5, and −0.2 gives SELL with 0.2; slippage is a fixed 50
                            // bps.
                            recentTrades.add(
                                RecentSolTradeRecord(
                                    signature = signature,
                                    timestampMs = blockTime * 1000,
                                    pair = "${targetLabel.ifBlank { "SYS" }}/MARKET",
                                    solAmount = parsed.targetSolDelta.absoluteValue,
                                    side = if (parsed.targetSolDelta >= 0) "BUY" else "SELL",
                                    status = status,
                                    notionalUsd = liveSolPrice?.let { parsed.targetSolDelta.absoluteValue * it },
                                    slippageBps = 50
                                )
                            )
                        }
                    }
                }

                // Kept in its own runCatching so that a balance failure does not reset
                // rpcReachable; lamports divide by 1e9, so 2_500_000_000 becomes 2.5 SOL.
                solBalance = runCatching {
                    val balResp = rpcPost(rpcUrl, "getBalance",
                        JSONArray().put(targetAddress).put(JSONObject().put("commitment", "confirmed")))
                    balResp.optJSONObject("result")?.optLong("value", 0L)?.div(1_000_000_000.0)
                }.getOrNull()
            } catch (_: Throwable) {
                // The signatures request is in practice the call that throws here, since the later
                // calls trap their own errors.
                rpcReachable = false
            }

            // ── DexScreener swap / liquidity stats ──
            val searchKey = mintOrSearchQuery.ifBlank {
                // Query precedence is mintOrSearchQuery, then targetLabel, then SOL.
                if (targetLabel.isNotBlank()) targetLabel else "SOL"
            }
            // Runs even when RPC failed, so DEX stats can be present with no on-chain data.
            val dexPairsLocal = fetchDexPairs(searchKey)
            dexPairs.addAll(dexPairsLocal)

            // ── SPL mint tokenomics audit ──
            if (Ed25519Solana.isValidSolanaAddress(targetAddress) && targetAddress.length > 40) {
                // Only addresses longer than 40 characters are tried as mints; for a wallet
                // address getTokenSupply fails and mintSupply stays null.
                mintSupplyAudit = fetchMintSupplyAudit(rpcUrl, targetAddress)
            }
        }

        // ── XONK usage telemetry ──
        // Purchases carry the credits they bought as positive deltas too, so they are left out.
        val xonkSpendMicros = telemetryEvents
            .filter { it.xonkMicrosDelta > 0 && !it.eventKind.startsWith("PLAY_") }
            .sumOf { it.xonkMicrosDelta.toLong() }
        // Spend counts positive deltas of the other event kinds, while this sums the deltas of
        // PLAY_XONK_PURCHASE events only; a +300 spend plus a +1000 purchase gives spend 300 and
        // purchases 1000.
        val playTelemetryMicros = telemetryEvents
            .filter { it.eventKind == "PLAY_XONK_PURCHASE" }
            .sumOf { it.xonkMicrosDelta.toLong() }
        // The issued figure in the report is exactly the play-purchase total.
        val xonkIssueMicros = playTelemetryMicros

        // Blend live Dex + telemetry into confidence
        val confidence = when {
            // Branch order matters: CRYPTO-VERIFIED needs RPC, at least one pair and some XONK
            // signal, either positive spend or an event kind starting with XONK.
            rpcReachable && dexPairs.isNotEmpty() &&
                (xonkSpendMicros > 0 || telemetryEvents.any { it.eventKind.startsWith("XONK") }) -> "CRYPTO-VERIFIED"
            // Either live source alone downgrades the result to PARTIAL.
            rpcReachable || dexPairs.isNotEmpty() -> "PARTIAL"
            // Reached only when both sources failed; a blank or valid address still yields
            // PARTIAL, so UNVERIFIED means a non-blank address that fails validation.
            targetAddress.isBlank() || Ed25519Solana.isValidSolanaAddress(targetAddress) -> "PARTIAL"
            else -> "UNVERIFIED"
        }

        // Volume is the sum of absolute deltas of the swap trade rows only.
        val tradeVolumeSol = recentTrades.sumOf { it.solAmount }
        // Counts the same rows that were turned into trade records.
        val recentSwapCount = onChain.count { it.programLabel.contains("Swap", ignoreCase = true) }
        // Sums the absolute SOL deltas of every row, swap or not, so deltas of −0.3 and +0.1 give
        // 0.4.
        totalSwapishFees = onChain.sumOf { abs(it.targetSolDelta) }

        // The epoch timestamp is taken here, after all network work has finished, so it can be
        // later than the clock label.
        SolanaSystemUsageReport(
            generatedAtEpochMs = System.currentTimeMillis(),
            generatedAtLabel = generatedAt,
            targetAddress = targetAddress,
            targetLabel = targetLabel,
            recentTransactions = onChain,
            recentSolTrades = recentTrades,
            dexStats = dexPairs,
            mintSupply = mintSupplyAudit,
            totalRecentInteractions = onChain.size,
            tradeVolumeSol = tradeVolumeSol,
            swapFeeEstimateSol = totalSwapishFees,
            walletSolBalance = solBalance,
            walletUsdEstimate = liveSolPrice?.let { solBalance?.times(it) },
            xonkSpentMicrosTelemetry = xonkSpendMicros,
            xonkIssuedMicrosTelemetry = xonkIssueMicros,
            usageConfidence = confidence,
            auditNotes = buildList {
                // Notes are added in a fixed order, each independent of the others.
                if (!rpcReachable) add("RPC ping failed — balances/transactions may be offline.")
                if (dexPairs.isEmpty()) add("No live DEX pairs cached for query.")
                if (xonkSpendMicros == 0L) add("No local XONK spend telemetry recorded yet.")
                // Reports swaps against all parsed rows, for example "3 swap-style instructions in
                // recent 12 interactions".
                if (recentSwapCount > 0) add("Detected $recentSwapCount swap-style instructions in recent ${onChain.size} interactions.")
            }
        )
    }

    /** Parse a single signature into an interaction log row + net SOL delta. */
    private fun parseOnChainTransaction(
        rpcUrl: String,
        signature: String,
        blockTimeSec: Long,
        succeeded: Boolean,
        watchedAddress: String
    ): OnChainRecentSwapTx? {
        // Any exception, including RPC errors, yields null for this signature.
        return runCatching {
            // jsonParsed returns account keys as objects with a pubkey field, and
            // maxSupportedTransactionVersion 0 lets the RPC return versioned transactions instead
            // of an error.
            val params = JSONArray()
                .put(signature)
                .put(JSONObject().put("encoding", "jsonParsed").put("maxSupportedTransactionVersion", 0))
            // A null result, as for a transaction the node cannot return, returns null from the
            // whole function.
            val result = rpcPost(rpcUrl, "getTransaction", params).optJSONObject("result") ?: return null
            val meta = result.optJSONObject("meta")
            val tx = result.optJSONObject("transaction")
            val message = tx?.optJSONObject("message")
            val accountKeysArr = message?.optJSONArray("accountKeys")
            var feePayer = ""
            var watchedIdx = -1
            if (accountKeysArr != null) {
                for (i in 0 until accountKeysArr.length()) {
                    val ak = accountKeysArr.opt(i)
                    // Handles both the parsed object form and plain string keys; anything else
                    // becomes empty and never matches.
                    val pk = when (ak) {
                        is JSONObject -> ak.optString("pubkey")
                        is String -> ak
                        else -> ""
                    }
                    // The first account key is the fee payer.
                    if (i == 0) feePayer = pk
                    // watchedIdx stays −1 when the address is not among the listed keys, which
                    // leaves the delta at zero.
                    if (pk == watchedAddress) watchedIdx = i
                }
            }
            // SOL delta from pre/post balances when we can align watched address
            var solDelta = 0.0
            if (meta != null && watchedIdx >= 0) {
                // Pre and post balance arrays are indexed in the same order as accountKeys, so the
                // same index picks the watched account.
                val pre = meta.optJSONArray("preBalances")?.optLong(watchedIdx, 0L) ?: 0L
                val post = meta.optJSONArray("postBalances")?.optLong(watchedIdx, 0L) ?: 0L
                // Lamports to SOL: a pre of 1_000_000_000 and a post of 750_000_000 give −0.25.
                solDelta = (post - pre) / 1_000_000_000.0
            }
            // The log array is rendered as one JSON string so that substring checks span every log
            // line at once.
            val logs = meta?.optJSONArray("logMessages")?.toString().orEmpty()
            // The first matching branch wins, so a transaction whose logs carry both a swap marker
            // and a transfer is labelled a swap; the broad Create check comes last before the
            // default.
            val kind = when {
                logs.contains("JUP6", ignoreCase = true) ||
                    logs.contains("Jupiter", ignoreCase = true) -> "DEX Aggregator Swap"
                logs.contains("Raydium", ignoreCase = true) ||
                    logs.contains("675kPX9", ignoreCase = true) -> "AMM Pool Swap"
                logs.contains("Orca", ignoreCase = true) ||
                    logs.contains("whirLbMi", ignoreCase = true) -> "Whirlpool AMM Swap"
                // The transfer and setup checks are case-sensitive, unlike the swap checks above.
                logs.contains("TransferChecked") -> "SPL / SOL Transfer"
                logs.contains("Instruction: Transfer") -> "SPL / SOL Transfer"
                logs.contains("InitializeAccount") -> "Account / ATA Setup"
                logs.contains("Create") -> "Account / ATA Setup"
                else -> "Solana Tx"
            }
            // succeeded comes from the signature list's err field, not from meta.
            OnChainRecentSwapTx(
                signature = signature,
                blockTimeSec = blockTimeSec,
                feePayer = feePayer,
                programLabel = kind,
                succeeded = succeeded,
                targetSolDelta = solDelta
            )
        }.getOrNull()
    }

    /**
     * Returns null if getTokenSupply fails or lacks result.value; a failed largest-accounts call
     * only empties the holder figures.
     */
    private fun fetchMintSupplyAudit(rpcUrl: String, mint: String): TokenSupplyAudit? {
        return runCatching {
            val params = JSONArray().put(mint)
            val supply = rpcPost(rpcUrl, "getTokenSupply", params).getJSONObject("result").getJSONObject("value")
            // uiAmount is already scaled by the decimals; decimals default to 6 when absent.
            val total = supply.optDouble("uiAmount", 0.0)
            val dec = supply.optInt("decimals", 6)
            // The holder count is the number of accounts the largest-accounts call returns, not
            // the number of all holders.
            val holders = try {
                val lresp = rpcPost(rpcUrl, "getTokenLargestAccounts", JSONArray().put(mint))
                lresp.getJSONObject("result").optJSONArray("value") ?: JSONArray()
            } catch (_: Throwable) { JSONArray() }
            // Index 0 is taken as the top holder, which relies on the RPC returning accounts
            // largest first.
            val topAmt = if (holders.length() > 0) {
                holders.getJSONObject(0).optDouble("uiAmount", 0.0)
            } else 0.0
            TokenSupplyAudit(mint, total, dec, holders.length(), topAmt)
        }.getOrNull()
    }

    /**
     * Yields an empty list for a blank query, a non-2xx status or any exception.
     */
    private fun fetchDexPairs(tokenOrQuery: String): List<DexPairAdoptionStats> = runCatching {
        if (tokenOrQuery.isBlank()) return@runCatching emptyList<DexPairAdoptionStats>()
        // A valid address queries the token endpoint; any other text is URL-encoded and sent as a
        // search.
        val url = if (Ed25519Solana.isValidSolanaAddress(tokenOrQuery)) {
            "https://api.dexscreener.com/latest/dex/tokens/$tokenOrQuery"
        } else {
            "https://api.dexscreener.com/latest/dex/search?q=${URLEncoder.encode(tokenOrQuery, "UTF-8")}"
        }
        val req = Request.Builder().url(url).header("User-Agent", "ValhallaOS-ExecAudit/1.0").build()
        client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) return emptyList()
            val root = JSONObject(resp.body?.string().orEmpty())
            val pairs = root.optJSONArray("pairs") ?: JSONArray()
            buildList {
                // Only the first eight entries are examined and non-solana chains are skipped, so
                // the result can hold fewer than eight pairs, or none.
                for (i in 0 until minOf(pairs.length(), 8)) {
                    val p = pairs.optJSONObject(i) ?: continue
                    if (p.optString("chainId") != "solana") continue
                    val base = p.optJSONObject("baseToken") ?: continue
                    // Both h24 counts come from the h24 object, and the h1 counts from the h1
                    // object.
                    val h24 = p.optJSONObject("txns")?.optJSONObject("h24")
                    val h1 = p.optJSONObject("txns")?.optJSONObject("h1")
                    add(
                        DexPairAdoptionStats(
                            pairAddress = p.optString("pairAddress"),
                            dexId = p.optString("dexId", "solana"),
                            symbol = base.optString("symbol", "TOKEN"),
                            priceUsd = p.optString("priceUsd").toDoubleOrNull() ?: 0.0,
                            buys24h = h24?.optInt("buys", 0) ?: 0,
                            sells24h = h24?.optInt("sells", 0) ?: 0,
                            buys1h = h1?.optInt("buys", 0) ?: 0,
                            sells1h = h1?.optInt("sells", 0) ?: 0,
                            volume24hUsd = p.optJSONObject("volume")?.optDouble("h24", 0.0) ?: 0.0,
                            liquidityUsd = p.optJSONObject("liquidity")?.optDouble("usd", 0.0) ?: 0.0,
                            fdvUsd = p.optDouble("fdv", 0.0)
                        )
                    )
                }
            }
        }
    }.getOrDefault(emptyList())

    /**
     * Probe backend order/revenue endpoints using optional admin secrets.
     * Returns best-effort reachability + truncated body previews for revenue hints.
     */
    suspend fun probeBackendRevenueEndpoints(
        xonkAdminKey: String,
        gatewayAdminKey: String,
        cloudflareToken: String
    ): List<RemoteBackendRevenueProbe> = withContext(Dispatchers.IO) {
        // Four fixed targets, probed in this order; authed records only whether a key was
        // supplied, not whether the server accepted it.
        val targets = listOf(
            RemoteBackendRevenueProbe(
                endpointName = "XONK Worker orders",
                url = "https://xonk-worker.example/api/orders?limit=25",
                reachable = false,
                httpStatus = null,
                bodySummary = "",
                grossUsdCents = null,
                orderCount = null,
                hasAdminKeyInjected = xonkAdminKey.isNotBlank()
            ),
            RemoteBackendRevenueProbe(
                endpointName = "Gateway /api/orders",
                url = "https://gateway.example/api/orders?limit=25",
                reachable = false,
                httpStatus = null,
                bodySummary = "",
                grossUsdCents = null,
                orderCount = null,
                hasAdminKeyInjected = gatewayAdminKey.isNotBlank()
            ),
            RemoteBackendRevenueProbe(
                endpointName = "Gateway /api/revenue",
                url = "https://gateway.example/api/revenue",
                reachable = false,
                httpStatus = null,
                bodySummary = "",
                grossUsdCents = null,
                orderCount = null,
                hasAdminKeyInjected = gatewayAdminKey.isNotBlank()
            ),
            RemoteBackendRevenueProbe(
                endpointName = "Cloudflare token verify",
                url = "https://api.cloudflare.com/client/v4/user/tokens/verify",
                reachable = false,
                httpStatus = null,
                bodySummary = "",
                grossUsdCents = null,
                orderCount = null,
                hasAdminKeyInjected = cloudflareToken.isNotBlank()
            )
        )
        val out = mutableListOf<RemoteBackendRevenueProbe>()
        // Targets are probed one after another, so the total time can reach four call timeouts.
        for (t in targets) {
            val cf = t.url.startsWith("https://api.cloudflare.com/")
            // With a blank key no Authorization header is added, and the request goes out
            // unauthenticated.
            val req = Request.Builder().url(t.url).apply {
                when {
                    t.endpointName.contains("XONK") && xonkAdminKey.isNotBlank() ->
                        header("Authorization", "Bearer $xonkAdminKey")
                    t.endpointName.contains("Gateway") && gatewayAdminKey.isNotBlank() ->
                        header("Authorization", "Bearer $gatewayAdminKey")
                    cf && cloudflareToken.isNotBlank() ->
                        header("Authorization", "Bearer $cloudflareToken")
                }
            }.build()
            // && binds tighter than ||, so the preview shows for XONK Worker with the XONK key,
            // Gateway orders with the gateway key, or Cloudflare with a token; the Gateway revenue
            // preview is always hidden.
            val plausible = (t.endpointName.contains("XONK Worker") || t.endpointName.contains("Gateway /api/orders")) &&
                (if (t.endpointName.contains("XONK")) xonkAdminKey.isNotBlank() else gatewayAdminKey.isNotBlank()) ||
                t.endpointName.contains("Cloudflare", ignoreCase = true) && cloudflareToken.isNotBlank()
            // A transport failure gives reachable false, httpStatus −1 and up to 120 characters of
            // the exception message, while gross and orders keep the template's nulls.
            val result = runCatching {
                client.newCall(req).execute().use { resp ->
                    val bodyText = resp.body?.string().orEmpty()
                    // Whitespace runs collapse to single spaces before truncating to 160
                    // characters.
                    val preview = bodyText.replace(Regex("\\s+"), " ").take(160)
                    var gross: Long? = null
                    var orders: Int? = null
                    // Non-JSON bodies leave both figures null, and parse errors are swallowed
                    // here.
                    runCatching {
                        val parsed = JSONObject(bodyText)
                        val arr = parsed.optJSONArray("orders")
                        // The length of an orders array takes priority; otherwise a non-negative
                        // orders_count is used, so orders_count 7 with no array gives 7.
                        orders = arr?.length() ?: parsed.optInt("orders_count", -1).takeIf { it >= 0 }
                        gross = parsed.optLong("total_usd_cents", -1).takeIf { it >= 0 }
                    }
                    // Any status below 500 counts as reachable, so 401 or 404 still yields true.
                    t.copy(
                        reachable = resp.code < 500,
                        httpStatus = resp.code,
                        bodySummary = if (plausible) preview else "[hidden — add secret / check token]",
                        grossUsdCents = gross,
                        orderCount = orders
                    )
                }
            }.getOrElse { e: Throwable ->
                t.copy(
                    reachable = false,
                    httpStatus = -1,
                    bodySummary = (e.localizedMessage ?: "offline").take(120)
                )
            }
            out.add(result)
        }
        out
    }

    /**
     * Aggregate XONK $ profit using local telemetry, ledger, receipts, the SOL wallet snapshot,
     * and any configured remote backend probes. The store fee tier (0–30%) is deducted from
     * gross revenue before the estimated cost of consumed credits.
     */
    fun computeXonkProfitSnapshot(
        playFeeTierPct: Int,
        localXonkSession: XonkSessionState,
        ledgerRecord: XonkLedgerRecord?,
        localReceipts: List<XonkPlayApiReceipt>,
        telemetryEvents: List<AppTelemetryEvent>,
        solanaPortfolio: SolanaPortfolioSnapshot?,
        backendProbes: List<RemoteBackendRevenueProbe>
    ): XonkProfitAuditSnapshot {
        // Out-of-range tiers are clamped: 45 becomes 30 and −5 becomes 0.
        val tierPct = playFeeTierPct.coerceIn(0, 30)
        val feeRate = tierPct / 100.0
        val playTelemetry = telemetryEvents.filter {
            it.eventKind == "PLAY_XONK_PURCHASE" || it.eventKind == "PLAY_SOL_PURCHASE"
        }
        // Cents are converted to dollars, so 1250 cents becomes 12.50.
        val grossTelemetryUsd = playTelemetry.sumOf { it.usdCents } / 100.0
        val grossTelemetryFromLedger = (ledgerRecord?.totalPlayUsdCents ?: 0L) / 100.0
        // Receipts are priced from a fixed SKU table, and unknown SKUs count as zero.
        val grossFromReceipts = localReceipts.sumOf {
            when (it.skuId) {
                "valos_xonk_credits_500k" -> 0.99
                "valos_xonk_credits_5m" -> 4.99
                "valos_xonk_credits_25m" -> 19.99
                "valos_sol_network_starter" -> 9.99
                "valos_sol_network_treasury" -> 49.99
                "valos_space_pro_boost" -> 2.99
                else -> 0.0
            }
        }
        // Takes the largest of the three gross figures instead of summing them, so overlapping
        // sources are not double counted; 12.50, 10.00 and 14.97 give 14.97.
        val effectiveGross = maxOf(
            grossTelemetryUsd,
            grossTelemetryFromLedger,
            grossFromReceipts
        )
        // At tier 15 with a gross of 14.97, fees are 2.2455 and net is 12.7245.
        val playFees = effectiveGross * feeRate
        val playStoreNet = (effectiveGross - playFees).coerceAtLeast(0.0)

        // Uses the same rule as the audit's spend total: positive deltas, purchases left out.
        val spentTelemetry = telemetryEvents.filter { it.xonkMicrosDelta > 0 && !it.eventKind.startsWith("PLAY_") }.sumOf { it.xonkMicrosDelta.toLong() }
        val spentLedger = (ledgerRecord?.spentMicrosToday ?: 0).toLong()
        val spentLocal = localXonkSession.spentMicrosToday.toLong()
        // The largest of the local, ledger and telemetry spend figures is used.
        val spentMicros = maxOf(spentLocal, spentLedger, spentTelemetry)

        val creditedMicros = maxOf(
            localReceipts.sumOf { it.microsCredited.toLong() },
            ledgerRecord?.totalMicrosCredited ?: 0L,
            playTelemetry.sumOf { it.xonkMicrosDelta.toLong() }
        )
        // Clamped so that overspending shows zero unspent: 5_000_000 credited and 6_000_000 spent
        // give 0.
        val xonkUnspent = (creditedMicros - spentMicros).coerceAtLeast(0)

        // One million micros count as one dollar, so 2_500_000 spent micros give 2.50.
        val usageUsd = spentMicros / 1_000_000.0
        val xonkLiabilityUsd = xonkUnspent / 1_000_000.0
        // Cost is estimated at 20% of usage value, so 2.50 gives 0.50.
        val cogs = usageUsd * 0.20
        // Store net minus that cost, so 12.7245 − 0.50 = 12.2245; this can go negative.
        val netProfitUsd = playStoreNet - cogs

        // Each order count is the larger of the matching telemetry events and the matching
        // receipts.
        val orders = playTelemetry.count { it.eventKind == "PLAY_XONK_PURCHASE" }
            .let { maxOf(it, localReceipts.count { r -> r.kind == PlayPackKind.XONK_CREDIT }) }
        val solOrders = playTelemetry.count { it.eventKind == "PLAY_SOL_PURCHASE" }
            .let { maxOf(it, localReceipts.count { r -> r.kind == PlayPackKind.SOL_TOPUP }) }
        // Milli amounts are divided by 1000 to get SOL, and the largest of the three sources wins.
        val solOrdered = maxOf(
            playTelemetry.sumOf { it.solAmountMilli } / 1000.0,
            (ledgerRecord?.totalSolMilli ?: 0L) / 1000.0,
            localReceipts.sumOf { it.solAmountCredited }
        )

        // firestoreTelemetryUsersCount counts distinct non-blank user ids, and
        // firestoreTotalMicrosSpent reports the telemetry spend alone rather than the combined
        // maximum.
        return XonkProfitAuditSnapshot(
            auditedAtLabel = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date()),
            playFeeTierPct = tierPct,
            playGrossUsd = effectiveGross,
            playEstimatedFeeUsd = playFees,
            playNetAfterStoreUsd = playStoreNet,
            playCreditOrdersCount = orders,
            playSolOrdersCount = solOrders,
            totalPlaySolOrdered = solOrdered,
            totalXonkMicrosIssued = creditedMicros,
            totalXonkMicrosConsumed = spentMicros,
            unspentXonkMicrosLiability = xonkUnspent,
            realizedUsageValueUsd = usageUsd,
            unspentDeferredLiabilityUsd = xonkLiabilityUsd,
            estimatedUnitApiCogsUsd = cogs,
            netEstimatedOperatingProfitUsd = netProfitUsd,
            firestoreTelemetryUsersCount = telemetryEvents.map { it.userId }.filter { it.isNotBlank() }.distinct().size,
            firestoreTotalMicrosSpent = spentTelemetry,
            firestorePlayUsdGross = grossTelemetryUsd,
            onChainTreasurySol = solanaPortfolio?.solBalance,
            onChainTreasuryUsd = solanaPortfolio?.totalUsdEstimate,
            backendProbes = backendProbes
        )
    }
}

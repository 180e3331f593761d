/*
 * Talks to a Solana JSON-RPC node through one shared OkHttp client, whose DNS and interceptors
 * come from NetworkUrlGuard, and builds wallet views and transfers from the replies. Every public
 * suspend function moves to Dispatchers.IO and returns a Result, so network and parse exceptions
 * become failures instead of throws. RPC traffic funnels through rpcPost, which turns HTTP errors
 * and JSON-RPC error objects into exceptions. Portfolio loading reads the balance first, then
 * gathers network stats, token accounts and recent signatures best-effort, and prices everything
 * last. Transfers and swaps obtain a transaction, sign it on device with the 32-byte seed through
 * Ed25519Solana, and broadcast it with sendTransaction.
 */
package com.example.network

import android.util.Base64
import com.example.crypto.Ed25519Solana
import com.example.security.NetworkUrlGuard
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Non-custodial Solana JSON-RPC service with local transaction signing.
 */
class SolanaRpcService {
    // Guarded DNS resolution and request interceptors from NetworkUrlGuard.
    internal val client = OkHttpClient.Builder()
        .dns(NetworkUrlGuard.safeDns())
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .callTimeout(20, TimeUnit.SECONDS)
        .addInterceptor(NetworkUrlGuard.okHttpInterceptor())
        .addNetworkInterceptor(NetworkUrlGuard.okHttpNetworkInterceptor())
        .build()

    /**
     * Shared by rpcPost and the swap request, so every POST body is labelled as JSON in UTF-8.
     */
    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()

    fun resolveRpcUrl(cluster: SolanaCluster, customRpcUrl: String?): String {
        val custom = customRpcUrl?.trim().orEmpty()
        return if (custom.startsWith("https://") && NetworkUrlGuard.isSafeWebNavigationUrl(custom)) custom else cluster.rpcUrl
    }

    /**
     * Blocking call that must run off the main thread, as every shown caller does via
     * Dispatchers.IO. Each request is its own HTTP exchange, so the fixed id 1 never has to be
     * matched against other replies. The whole envelope is returned, and callers read "result"
     * themselves.
     */
    internal fun rpcPost(rpcUrl: String, method: String, params: JSONArray): JSONObject {
        val payload = JSONObject()
            .put("jsonrpc", "2.0")
            .put("id", 1)
            .put("method", method)
            .put("params", params)
        val request = Request.Builder()
            .url(rpcUrl)
            .post(payload.toString().toRequestBody(jsonMediaType))
            .build()
        // use closes the response on every path, including the error() throws below.
        client.newCall(request).execute().use { resp ->
            val raw = resp.body?.string().orEmpty()
            // A non-2xx status throws IllegalStateException carrying the raw body, which becomes
            // the failure message of the caller's Result.
            if (!resp.isSuccessful) error("Solana RPC HTTP ${resp.code}: $raw")
            // A body that is not JSON throws JSONException here.
            val json = JSONObject(raw)
            // An "error" key holding JSON null counts as success. Only a real error object throws,
            // with its message or a generic text.
            if (json.has("error") && !json.isNull("error")) {
                val err = json.getJSONObject("error")
                error(err.optString("message", "Solana RPC error"))
            }
            return json
        }
    }

    /**
     * Fetch USD prices for the given mints.
     */
    suspend fun fetchPricesUsd(mints: List<String>): Map<String, Double> =
        withContext(Dispatchers.IO) { fetchPricesUsdBody(mints, this@SolanaRpcService) }

    /**
     * Query wallet SOL, SPL tokens, network stats, and transactions.
     */
    suspend fun fetchPortfolio(
        address: String,
        cluster: SolanaCluster,
        customRpcUrl: String? = null
    ): Result<SolanaPortfolioSnapshot> = withContext(Dispatchers.IO) {
        // Failures outside the inner runCatching blocks, such as the balance query, fail the whole
        // snapshot. The stats, token and signature sections below swallow their own errors and
        // just leave their data empty or partial.
        runCatching {
            val rpcUrl = resolveRpcUrl(cluster, customRpcUrl)
            val started = System.currentTimeMillis()

            // 1) SOL Balance
            val balResp = rpcPost(rpcUrl, "getBalance", JSONArray().put(address))
            // Converts lamports to SOL, so 1_500_000_000 lamports becomes 1.5. A missing value
            // reads as 0.
            val lamports = balResp.getJSONObject("result").optLong("value", 0L)
            val solBalance = lamports.toDouble() / 1_000_000_000.0
            // Latency covers only the getBalance round trip, because the later calls happen after
            // this reading. The 1 ms floor keeps a zero from showing.
            val latency = (System.currentTimeMillis() - started).coerceAtLeast(1L)

            // 2) Network Stats (epoch and TPS)
            var epoch = 0L
            var slot = 0L
            var tps: Int? = null
            // If getEpochInfo succeeds but the sample call fails, epoch and slot keep their values
            // while tps stays null. Errors here are dropped.
            runCatching {
                val epochResp = rpcPost(rpcUrl, "getEpochInfo", JSONArray())
                val epochInfo = epochResp.getJSONObject("result")
                epoch = epochInfo.optLong("epoch", 0L)
                slot = epochInfo.optLong("absoluteSlot", 0L)

                val perfResp = rpcPost(rpcUrl, "getRecentPerformanceSamples", JSONArray().put(1))
                val samples = perfResp.optJSONArray("result")
                if (samples != null && samples.length() > 0) {
                    val s = samples.getJSONObject(0)
                    val txs = s.optLong("numTransactions", 0L)
                    // This is integer division: 3000 transactions over 60 s gives a tps of 50. A
                    // missing period defaults to 60, and a zero period is clamped to 1 so the
                    // division cannot fail.
                    val secs = s.optLong("samplePeriodSecs", 60L).coerceAtLeast(1L)
                    tps = (txs / secs).toInt()
                }
            }

            // 3) SPL token accounts (both Legacy Token Program and Token-2022)
            val splTokens = mutableListOf<SplTokenAsset>()
            val programIds = listOf(
                "TokenkegQfeZyiNwAJbNbGKPFXCWuBvf9Ss623VQ5DA",
                "TokenzQdBNbLqP5VEhdkAS6EPFLC1PHnBqCXEpPxuEb"
            )
            // Each program is queried separately. A failure on one keeps the tokens from the
            // other, and a failure partway through keeps the accounts added before it.
            for (programId in programIds) {
                runCatching {
                    val tParams = JSONArray()
                        .put(address)
                        .put(JSONObject().put("programId", programId))
                        .put(JSONObject().put("encoding", "jsonParsed"))

                    val tokResp = rpcPost(rpcUrl, "getTokenAccountsByOwner", tParams)
                    // The jsonParsed encoding is what provides account.data.parsed.info below.
                    // Entries missing any level of that path are skipped by continue.
                    val values = tokResp.getJSONObject("result").optJSONArray("value") ?: JSONArray()

                    for (i in 0 until values.length()) {
                        val item = values.getJSONObject(i)
                        val accountInfo = item.optJSONObject("account") ?: continue
                        val data = accountInfo.optJSONObject("data") ?: continue
                        val parsed = data.optJSONObject("parsed") ?: continue
                        val info = parsed.optJSONObject("info") ?: continue

                        val mint = info.optString("mint")
                        val tokenAmount = info.optJSONObject("tokenAmount") ?: continue
                        val uiAmount = tokenAmount.optDouble("uiAmount", 0.0)
                        // Missing decimals fall back to 6, and a missing uiAmount falls back to
                        // 0.0.
                        val decimals = tokenAmount.optInt("decimals", 6)

                        // Use known metadata or assign fallback
                        val known = SolanaKnownMints.mintSymbols[mint]
                        // The table entry's nested first.first and first.second supply the symbol
                        // and name. Unknown mints get a label from the first four and last three
                        // characters, so "abcdefghij" becomes "abcd..hij".
                        val symbol = known?.first?.first ?: (mint.take(4) + ".." + mint.takeLast(3))
                        val name = known?.first?.second ?: "SPL Token"

                        splTokens.add(
                            SplTokenAsset(
                                mint = mint,
                                symbol = symbol,
                                name = name,
                                decimals = decimals,
                                uiAmount = uiAmount,
                                usdPrice = null
                            )
                        )
                    }
                }
            }

            // 4) Recent transactions signatures
            val transactions = mutableListOf<SolanaTxSignature>()
            // If this call fails, the transaction list stays empty. If it fails partway, the list
            // holds only the entries added so far.
            runCatching {
                val sigParams = JSONArray()
                    .put(address)
                    .put(JSONObject().put("limit", 12)) // Fetch up to 12 recent signatures

                val sigResp = rpcPost(rpcUrl, "getSignaturesForAddress", sigParams)
                val sigArray = sigResp.optJSONArray("result") ?: JSONArray()

                for (i in 0 until sigArray.length()) {
                    val s = sigArray.optJSONObject(i) ?: continue
                    val signature = s.optString("signature")
                    // A non-null err on the signature entry marks a transaction that failed on
                    // chain.
                    val hasErr = s.has("err") && !s.isNull("err")

                    // For the most recent 5 transactions, fetch details to extract type and net change
                    var txType = "On-Chain Interaction"
                    var netSolChange: Double? = null

                    // Only the first five entries, in returned order, get a getTransaction lookup,
                    // which bounds the extra calls to five. The rest keep the default label and a
                    // null net change.
                    if (i < 5 && signature.isNotBlank()) {
                        runCatching {
                            val txParams = JSONArray()
                                .put(signature)
                                .put(JSONObject().put("encoding", "jsonParsed").put("maxSupportedTransactionVersion", 0))
                            val txResp = rpcPost(rpcUrl, "getTransaction", txParams)
                            val txResult = txResp.optJSONObject("result")
                            if (txResult != null) {
                                val meta = txResult.optJSONObject("meta")
                                val message = txResult.optJSONObject("transaction")?.optJSONObject("message")
                                val accKeys = message?.optJSONArray("accountKeys")

                                var ourIndex = -1
                                if (accKeys != null) {
                                    // With jsonParsed, keys arrive as objects with a pubkey field,
                                    // and plain strings are handled too. The first match wins.
                                    // With no match, ourIndex stays -1 and the net change stays
                                    // null.
                                    for (idx in 0 until accKeys.length()) {
                                        val key = accKeys.opt(idx)
                                        val pubKey = when (key) {
                                            is JSONObject -> key.optString("pubkey")
                                            is String -> key
                                            else -> ""
                                        }
                                        if (pubKey == address) {
                                            ourIndex = idx
                                            break
                                        }
                                    }
                                }

                                if (meta != null && ourIndex >= 0) {
                                    val preBalances = meta.optJSONArray("preBalances")
                                    val pre = preBalances?.optLong(ourIndex, 0L) ?: 0L
                                    val postBalances = meta.optJSONArray("postBalances")
                                    val post = postBalances?.optLong(ourIndex, 0L) ?: 0L
                                    // The net change comes from the wallet's own pre and post
                                    // lamports: pre 2_000_000_000 and post 1_499_995_000 give
                                    // -0.500005. Missing entries read as 0.
                                    netSolChange = (post - pre) / 1_000_000_000.0
                                }

                                // Parse log messages to guess operation type
                                val logMessages = meta?.optJSONArray("logMessages")?.toString() ?: ""
                                // The order of branches settles overlaps, so swap markers beat the
                                // transfer checks. A transfer counts as sent only below -0.0001
                                // SOL, so a change of just a 0.000005 fee falls through. A null
                                // net change counts as 0 and matches neither transfer branch.
                                txType = when {
                                    logMessages.contains("JUP") -> "DEX Aggregator Swap"
                                    logMessages.contains("Jupiter", ignoreCase = true) -> "DEX Aggregator Swap"
                                    logMessages.contains("Raydium", ignoreCase = true) -> "AMM Pool Swap"
                                    logMessages.contains("Transfer") && (netSolChange ?: 0.0) < -0.0001 -> "Sent SOL"
                                    logMessages.contains("Transfer") && (netSolChange ?: 0.0) > 0.0 -> "Received SOL"
                                    logMessages.contains("Token") -> "SPL Token Action"
                                    else -> "App Interaction"
                                }
                            }
                        }
                    }

                    transactions.add(
                        SolanaTxSignature(
                            signature = signature,
                            slot = s.optLong("slot", 0L),
                            confirmationStatus = s.optString("confirmationStatus", "confirmed"),
                            hasError = hasErr,
                            blockTimeSec = s.optLong("blockTime", 0L),
                            actionLabel = txType,
                            solDelta = netSolChange
                        )
                    )
                }
            }

            // 5) Prices
            val mintsToPrice = listOf(SolanaKnownMints.WSOL_MINT) + splTokens.map { it.mint }
            val prices = fetchPricesUsd(mintsToPrice)
            val nativeSolPrice = prices[SolanaKnownMints.WSOL_MINT]

            // Assign prices
            val enrichedTokens = splTokens.map { it.copy(usdPrice = prices[it.mint]) }

            SolanaPortfolioSnapshot(
                address = address,
                cluster = cluster,
                effectiveRpcUrl = rpcUrl,
                solBalance = solBalance,
                solUsdPrice = nativeSolPrice,
                splTokens = enrichedTokens,
                recentTxs = transactions,
                networkStats = SolanaNetworkStats(epoch, slot, tps, latency)
            )
        }
    }


    /**
     * Fetch Solana market token data for the given query.
     */
    suspend fun fetchSolanaMarket(query: String = "SOL"): Result<List<SolanaMarketToken>> =
        withContext(Dispatchers.IO) { fetchSolanaMarketBody(query, this@SolanaRpcService) }

    /**
     * Request Devnet Faucet airdrop for Devnet wallet.
     */
    suspend fun requestDevnetAirdrop(
        address: String,
        solAmount: Double = 1.0,
        cluster: SolanaCluster = SolanaCluster.DEVNET
    ): Result<String> = withContext(Dispatchers.IO) {
        requestDevnetAirdropBody(cluster, solAmount, this@SolanaRpcService, address)
    }

    /**
     * Build, sign locally with Ed25519, and broadcast a signed Solana transfer transaction via JSON-RPC.
     * Private key never leaves the device.
     */
    suspend fun sendSolTransfer(
        seed32: ByteArray,
        recipientAddress: String,
        solAmount: Double,
        cluster: SolanaCluster,
        customRpcUrl: String? = null
    ): Result<String> = withContext(Dispatchers.IO) {
        runCatching {
            val rpcUrl = resolveRpcUrl(cluster, customRpcUrl)
            // toLong truncates, so 1.5 becomes 1_500_000_000. Zero, a negative amount or anything
            // below one lamport gives 0 or less, require throws, and the Result fails.
            val lamports = (solAmount * 1_000_000_000).toLong()
            require(lamports > 0L) { "Amount must be greater than 0 SOL." }

            // 1) Get latest blockhash (Finalized)
            val latestParams = JSONArray().put(JSONObject().put("commitment", "finalized"))
            // getString throws if the reply lacks a blockhash, so the transfer fails before
            // anything is signed.
            val latestResp = rpcPost(rpcUrl, "getLatestBlockhash", latestParams)
            val blockhash = latestResp.getJSONObject("result")
                .getJSONObject("value")
                .getString("blockhash")

            // 2) Build & sign transaction locally
            val signedBytes = Ed25519Solana.buildSignedSolTransferTx(
                seed32 = seed32,
                recipientAddress = recipientAddress,
                lamports = lamports,
                blockhash = blockhash
            )
            // NO_WRAP keeps the string free of line breaks inside the JSON parameter.
            val base64Tx = Base64.encodeToString(signedBytes, Base64.NO_WRAP)

            // 3) Broadcast via sendTransaction
            val txParams = JSONArray()
                .put(base64Tx)
                .put(JSONObject().put("encoding", "base64").put("preflightCommitment", "confirmed"))

            // The encoding option must match the base64 form built above. Preflight simulation
            // runs at confirmed commitment, and a rejection surfaces through rpcPost as an error.
            val sendResp = rpcPost(rpcUrl, "sendTransaction", txParams)
            // The result is the transaction signature string. If it is missing, JSONException
            // turns this into a failed Result.
            sendResp.getString("result")
        }
    }

    /**
     * Jupiter Swap: Fetch Quote from the Jupiter API.
     */
    suspend fun fetchJupiterQuote(
        inputMint: String,
        outputMint: String,
        uiAmount: Double,
        inDecimals: Int,
        outDecimals: Int,
        slippageBps: Int = 50 // 0.5% slippage
    ): Result<JupiterSwapQuote> = withContext(Dispatchers.IO) {
        fetchJupiterQuoteBody(uiAmount, inDecimals, inputMint, outputMint, slippageBps, this@SolanaRpcService, outDecimals)
    }

    /**
     * Jupiter Swap: Build, decode, locally sign, and broadcast swap transaction.
     */
    suspend fun executeJupiterSwap(
        seed32: ByteArray,
        userPublicKey: String,
        quote: JupiterSwapQuote,
        customRpcUrl: String? = null
    ): Result<String> = withContext(Dispatchers.IO) {
        runCatching {
            // This always resolves against the MAINNET default unless a custom URL passes the
            // guard, whatever cluster the wallet otherwise uses.
            val rpcUrl = resolveRpcUrl(SolanaCluster.MAINNET, customRpcUrl)

            // 1) Request Swap Transaction from Jupiter
            val configJson = JSONObject()
                .put("quoteResponse", quote.quoteResponseJson)
                .put("userPublicKey", userPublicKey)
                .put("wrapAndUnwrapSol", true)
                .put("dynamicComputeUnitLimit", true)

            // Sent with the client directly rather than rpcPost because the reply is not a
            // JSON-RPC envelope. Only swapTransaction is read from it.
            val req = Request.Builder()
                .url("https://lite-api.jup.ag/swap/v1/swap")
                .post(configJson.toString().toRequestBody(jsonMediaType))
                .build()

            val swapTxBase64 = client.newCall(req).execute().use { resp ->
                val body = resp.body?.string().orEmpty()
                // A non-2xx status fails the swap with the body text before any signing happens.
                if (!resp.isSuccessful) error("Swap Build HTTP ${resp.code}: $body")
                JSONObject(body).getString("swapTransaction")
            }

            // 2) Decode and Ed25519 sign offline
            val unsignedTx = Base64.decode(swapTxBase64, Base64.DEFAULT)
            // Signing happens on device over the received bytes. seed32 is passed only to
            // Ed25519Solana and never into a request body.
            val signedBytes = Ed25519Solana.signSerializedSolanaTransaction(seed32, unsignedTx)
            val signedBase64 = Base64.encodeToString(signedBytes, Base64.NO_WRAP)

            // 3) Broadcast using sendTransaction
            val txParams = JSONArray()
                .put(signedBase64)
                .put(JSONObject().put("encoding", "base64").put("skipPreflight", false))

            val sendResp = rpcPost(rpcUrl, "sendTransaction", txParams)
            sendResp.getString("result")
        }
    }
}

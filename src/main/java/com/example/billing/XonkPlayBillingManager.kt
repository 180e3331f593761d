/*
 * Sells in-app credit and SOL top-up packs through Google Play Billing, then checks each purchase
 * with a remote endpoint before crediting it. The flow is: startConnection readies the
 * BillingClient, then queries the catalog and any unclaimed purchases. launchPurchase opens
 * checkout for a pack whose ProductDetails is already cached. Finished purchases arrive at
 * handlePurchase from the listener or the query, are posted over HTTP, consumed, and recorded in
 * uiState before onCreditPurchaseSettled fires. A set of purchase tokens is shared across these
 * paths so one purchase is handled once per attempt.
 */
package com.example.billing

import android.app.Activity
import android.content.Context
import android.util.Log
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.example.crypto.PostQuantumCrypto
import com.example.security.NetworkUrlGuard
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class XonkPlayBillingManager(
    context: Context,
    private val onCreditPurchaseSettled: (XonkPlayCreditPack, XonkPlayApiReceipt) -> Unit,
    private val onStatusMessage: (String) -> Unit
) {
    /**
     * The application context outlives any Activity, so the BillingClient and the packageName
     * lookup do not hold a screen.
     */
    private val appContext = context.applicationContext
    /**
     * SupervisorJob lets one failed receipt coroutine end without cancelling the others. IO suits
     * the blocking execute() call in dispatchPlayReceiptToValosApi.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * DNS, application and network traffic all pass through NetworkUrlGuard's hooks. callTimeout
     * caps a whole dispatch at 15 s even when connect (8 s) and read (12 s) would allow longer,
     * and a timeout ends as a (false, null) result.
     */
    private val httpClient = OkHttpClient.Builder()
        .dns(NetworkUrlGuard.safeDns())
        .addInterceptor(NetworkUrlGuard.okHttpInterceptor())
        .addNetworkInterceptor(NetworkUrlGuard.okHttpNetworkInterceptor())
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(12, TimeUnit.SECONDS)
        .callTimeout(15, TimeUnit.SECONDS)
        .build()

    /**
     * These defaults stay in effect until bindOperatorContext runs. They are read when a receipt
     * is dispatched and hashed, not when checkout is launched.
     */
    private var currentMicroNodeId: String = "micronode_local"
    private var currentUserEmail: String = ""
    private var currentSolanaAddress: String = ""

    /**
     * Only the catalog query fills this map, and launchPurchase refuses any pack whose skuId is
     * missing from it.
     */
    private val productDetailsMap = mutableMapOf<String, ProductDetails>()
    /**
     * Holds tokens that are in flight or settled. A token is removed when verification or
     * consumption fails, so a later query can claim it again.
     */
    private val processedTokens = mutableSetOf<String>()

    /**
     * Only this class writes the mutable flow, and outside code sees only the read-only uiState.
     */
    private val _uiState = MutableStateFlow(PlayBillingUiState())
    val uiState: StateFlow<PlayBillingUiState> = _uiState.asStateFlow()

    // ─── XONK API → Google Play Console In-App Product Mapping ──────────────────
    companion object {
        // This list is both the set of product IDs queried from Play and the lookup table for
        // purchases. A purchase whose SKU is not listed here is ignored.
        val DEFAULT_PACKS = listOf(
            XonkPlayCreditPack(
                skuId = "valos_xonk_credits_500k",
                kind = PlayPackKind.XONK_CREDIT,
                title = "XONK Spark Pack",
                subtitle = "$0.50 in XONK API credits · ~4,000 Odin / Bot calls",
                xonkMicrosGranted = 500_000,
                displayAmountLabel = "+500,000µ ($0.50)",
                suggestedUsdLabel = "$0.99 Play",
                apiTierBadge = "XONK API"
            ),
            XonkPlayCreditPack(
                skuId = "valos_xonk_credits_5m",
                kind = PlayPackKind.XONK_CREDIT,
                title = "Citadel Operator Pack",
                subtitle = "$5.00 in XONK API credits · Odin + DEX Swap + Space",
                xonkMicrosGranted = 5_000_000,
                displayAmountLabel = "+5,000,000µ ($5.00)",
                suggestedUsdLabel = "$4.99 Play",
                apiTierBadge = "XONK PRO"
            ),
            XonkPlayCreditPack(
                skuId = "valos_xonk_credits_25m",
                kind = PlayPackKind.XONK_CREDIT,
                title = "Sovereign Fleet Pack",
                subtitle = "$25.00 in XONK API credits · Full Hive & Bot Fleet",
                xonkMicrosGranted = 25_000_000,
                displayAmountLabel = "+25,000,000µ ($25.00)",
                suggestedUsdLabel = "$19.99 Play",
                apiTierBadge = "FLEET"
            ),
            XonkPlayCreditPack(
                skuId = "valos_space_pro_boost",
                kind = PlayPackKind.XONK_CREDIT,
                title = "spatial.orbitpay.example Car & AI Boost",
                subtitle = "3.0M XONK + Space Spatial API Priority Key",
                xonkMicrosGranted = 3_000_000,
                displayAmountLabel = "+3,000,000µ + SPACE",
                suggestedUsdLabel = "$2.99 Play",
                apiTierBadge = "SPACE CAR"
            ),
            XonkPlayCreditPack(
                skuId = "valos_sol_network_starter",
                kind = PlayPackKind.SOL_TOPUP,
                title = "ValOS Network SOL Starter",
                subtitle = "Pay in-app via Play Store -> settled in SOL to your active vault + 250kµ XONK",
                xonkMicrosGranted = 250_000,
                estimatedSolAmount = 0.05,
                displayAmountLabel = "~0.05 SOL + 250kµ",
                suggestedUsdLabel = "$9.99 Play",
                apiTierBadge = "BUY SOL"
            ),
            XonkPlayCreditPack(
                skuId = "valos_sol_network_treasury",
                kind = PlayPackKind.SOL_TOPUP,
                title = "ValOS Network SOL Treasury",
                subtitle = "Pay in-app via Play Store -> routed via settle.orbitpay.example + 1.5Mµ XONK",
                xonkMicrosGranted = 1_500_000,
                estimatedSolAmount = 0.25,
                displayAmountLabel = "~0.25 SOL + 1.5Mµ",
                suggestedUsdLabel = "$49.99 Play",
                apiTierBadge = "SOL PRO"
            )
        )
    }

    /**
     * Receives results of checkouts started by launchPurchase. Every branch clears isPurchasing so
     * the UI never stays stuck in checkout.
     */
    private val purchasesUpdatedListener = PurchasesUpdatedListener { billingResult, purchases ->
        when (billingResult.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                _uiState.value = _uiState.value.copy(isPurchasing = false, errorMessage = null)
                // A null purchase list on OK is skipped without error.
                purchases?.forEach { handlePurchase(it) }
            }
            BillingClient.BillingResponseCode.USER_CANCELED -> {
                _uiState.value = _uiState.value.copy(isPurchasing = false, errorMessage = null)
                onStatusMessage("Google Play checkout cancelled.")
            }
            else -> {
                // A blank debug message falls back to the response code, for example "Google Play
                // Billing: code 7".
                val msg = "Google Play Billing: " + (billingResult.debugMessage.ifBlank { "code ${billingResult.responseCode}" })
                _uiState.value = _uiState.value.copy(isPurchasing = false, errorMessage = msg)
                onStatusMessage(msg)
            }
        }
    }

    /**
     * Pending purchases are enabled for one-time products, so delayed payments reach
     * handlePurchase in the PENDING state before they complete.
     */
    private val billingClient = BillingClient.newBuilder(appContext)
        .setListener(purchasesUpdatedListener)
        .enablePendingPurchases(
            PendingPurchasesParams.newBuilder()
                .enableOneTimeProducts()
                .build()
        )
        .build()

    /**
     * Sets the identity sent with receipts and mixed into receipt hashes. Call it before purchases
     * settle so those values are correct.
     */
    fun bindOperatorContext(
        microNodeId: String,
        userEmail: String,
        solanaAddress: String = ""
    ) {
        // A blank node id resets to "micronode_local". A blank Solana address leaves the
        // previously bound address in place rather than clearing it.
        currentMicroNodeId = microNodeId.ifBlank { "micronode_local" }
        currentUserEmail = userEmail
        if (solanaAddress.isNotBlank()) {
            currentSolanaAddress = solanaAddress
        }
    }

    /**
     * When the client is already ready, this only refreshes the catalog and pending purchases, so
     * it can be called again as a reconnect action.
     */
    fun startConnection() {
        if (billingClient.isReady) {
            queryCatalogAndPendingPurchases()
            return
        }
        _uiState.value = _uiState.value.copy(
            isConnecting = true,
            statusMessage = "Connecting to Google Play Store…"
        )
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    _uiState.value = _uiState.value.copy(
                        isReady = true,
                        isConnecting = false,
                        statusMessage = "Google Play Store Billing Ready · API Bridge Armed",
                        errorMessage = null
                    )
                    // The catalog and purchase queries run only after setup reports OK, because
                    // the client cannot serve them before then.
                    queryCatalogAndPendingPurchases()
                } else {
                    _uiState.value = _uiState.value.copy(
                        isReady = false,
                        isConnecting = false,
                        statusMessage = "Play Store unavailable (code ${billingResult.responseCode})",
                        errorMessage = billingResult.debugMessage.ifBlank { "Billing setup code ${billingResult.responseCode}" }
                    )
                }
            }

            // Nothing reconnects here. The next launchPurchase or a manual startConnection call
            // starts a new connection.
            override fun onBillingServiceDisconnected() {
                _uiState.value = _uiState.value.copy(
                    isReady = false,
                    isConnecting = false,
                    statusMessage = "Play Store disconnected — tap Reconnect"
                )
            }
        })
    }

    /**
     * Runs two independent async queries whose callbacks may arrive in either order.
     */
    private fun queryCatalogAndPendingPurchases() {
        // Query available SKUs
        val productList = DEFAULT_PACKS.map { pack ->
            QueryProductDetailsParams.Product.newBuilder()
                .setProductId(pack.skuId)
                .setProductType(BillingClient.ProductType.INAPP)
                .build()
        }
        val queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
            .setProductList(productList)
            .build()
        // On a non-OK result the state is left unchanged. On OK, priceMap and skuSet are replaced
        // wholesale, while productDetailsMap entries are only added or overwritten, never removed.
        billingClient.queryProductDetailsAsync(queryProductDetailsParams) { result, detailsList ->
            if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                val formattedPrices = mutableMapOf<String, String>()
                val bound = mutableSetOf<String>()
                detailsList.forEach { detail ->
                    productDetailsMap[detail.productId] = detail
                    bound += detail.productId
                    val offer = detail.oneTimePurchaseOfferDetails
                    if (offer != null) {
                        // A price is shown only for products that have a one-time offer, and a
                        // product without one is still counted in bound.
                        offer.formattedPrice?.let { formattedPrices[detail.productId] = it }
                    }
                }
                // For example, if Play returns details for three of the six packs, the status
                // reads "Google Play Ready · 3 live SKU(s) bound".
                _uiState.value = _uiState.value.copy(
                    statusMessage = if (bound.isNotEmpty()) {
                        "Google Play Ready · ${bound.size} live SKU(s) bound"
                    } else {
                        "Google Play Ready · Upload APK & enable SKUs in Play Console to activate live charges"
                    },
                    priceMap = formattedPrices,
                    skuSet = bound
                )
            }
        }

        // Claim any pending purchases
        billingClient.queryPurchasesAsync(
            QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build()
        ) { result, purchases ->
            if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                // Unconsumed purchases, including ones whose earlier verification failed, go
                // through the same handlePurchase path. The token set stops a purchase from being
                // dispatched twice when the listener and this query both deliver it.
                purchases.forEach { handlePurchase(it) }
            }
        }
    }

    /**
     * A null Activity ends the call with only a status message, because the billing flow needs a
     * visible screen.
     */
    fun launchPurchase(activity: Activity?, pack: XonkPlayCreditPack) {
        val act = activity
        if (act == null) {
            onStatusMessage("Open on phone screen to launch Google Play checkout.")
            return
        }
        // When the client is not ready, this starts a connection and returns, so the user must tap
        // again once the connection is ready.
        if (!billingClient.isReady) {
            startConnection()
            onStatusMessage("Connecting to Google Play Billing… try again in a moment.")
            return
        }
        // Details exist only for products the catalog query returned, so an unpublished SKU stops
        // here.
        val details = productDetailsMap[pack.skuId]
        if (details == null) {
            val msg = "SKU '${pack.skuId}' not yet published on this Play Console track. API verification endpoint ready at verify.orbitpay.example."
            _uiState.value = _uiState.value.copy(errorMessage = msg)
            onStatusMessage(msg)
            return
        }

        _uiState.value = _uiState.value.copy(isPurchasing = true, errorMessage = null)
        val productParams = BillingFlowParams.ProductDetailsParams.newBuilder()
            .setProductDetails(details)
            .build()
        // The account id is the sha3_256Hex digest of the node id and the SKU, cut to its first 36
        // characters.
        val obfuscatedAccount = PostQuantumCrypto.sha3_256Hex("$currentMicroNodeId:${pack.skuId}").take(36)
        val billingFlowParams = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(listOf(productParams))
            .setObfuscatedAccountId(obfuscatedAccount)
            .build()
        // The result reports only whether checkout opened. The purchase outcome arrives later
        // through purchasesUpdatedListener.
        val result = billingClient.launchBillingFlow(act, billingFlowParams)
        if (result.responseCode != BillingClient.BillingResponseCode.OK) {
            _uiState.value = _uiState.value.copy(
                isPurchasing = false,
                errorMessage = "Play checkout error (${result.responseCode}): ${result.debugMessage}"
            )
        }
    }

    /**
     * Runs for both fresh and restored purchases. States other than PURCHASED and PENDING are
     * dropped without a message.
     */
    private fun handlePurchase(purchase: Purchase) {
        if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED) {
            if (purchase.purchaseState == Purchase.PurchaseState.PENDING) {
                onStatusMessage("Google Play payment pending confirmation. Credits arrive automatically once settled.")
            }
            return
        }
        val token = purchase.purchaseToken
        // Adding the token fails when it is already present, so a second delivery of the same
        // purchase returns here.
        if (!processedTokens.add(token)) return // replay protection
        // Only the first product of a purchase is looked at.
        val sku = purchase.products.firstOrNull() ?: return
        val pack = DEFAULT_PACKS.firstOrNull { it.skuId == sku } ?: return

        // With no order id, a token starting "abcdefghijXYZ" gives "GP-abcdefghij".
        val orderId = purchase.orderId ?: "GP-${token.take(10)}"

        // The network call runs on IO. Consumption and state updates then move to Main.
        scope.launch {
            val apiResult = dispatchPlayReceiptToValosApi(purchase, pack, orderId)
            withContext(Dispatchers.Main) {
                // On failure the purchase is not consumed, so Play still reports it and the next
                // queryCatalogAndPendingPurchases call sends it here again.
                if (!apiResult.first) {
                    // Leave the purchase unconsumed so it is claimed again on the next catalog query
                    processedTokens.remove(token)
                    onStatusMessage("Play purchase could not be verified yet (code ${apiResult.second ?: "n/a"}). It will be retried automatically.")
                    return@withContext
                }
                // Consume so user can re-buy later
                val consumeParams = ConsumeParams.newBuilder().setPurchaseToken(token).build()
                // Consumption happens only after the endpoint accepts the receipt, so the pack can
                // be bought again only once it has been verified.
                billingClient.consumeAsync(consumeParams) { consumeResult, _ ->
                    if (consumeResult.responseCode == BillingClient.BillingResponseCode.OK) {
                        val nowMs = System.currentTimeMillis()
                        // The label holds time of day only, with no date.
                        val stamp = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date(nowMs))
                        // The hash binds the order, SKU, node, destination address and purchase
                        // time, so a change in any of them gives a different receiptHash.
                        val hash = PostQuantumCrypto.sha3_256Hex(
                            "$orderId:${pack.skuId}:${currentMicroNodeId}:${currentSolanaAddress}:${purchase.purchaseTime}"
                        )
                        val receipt = XonkPlayApiReceipt(
                            id = UUID.randomUUID().toString(),
                            skuId = pack.skuId,
                            kind = pack.kind,
                            playOrderId = orderId,
                            microsCredited = pack.xonkMicrosGranted,
                            solAmountCredited = pack.estimatedSolAmount,
                            destinationSolanaAddress = currentSolanaAddress,
                            apiVerified = apiResult.first,
                            apiHttpCode = apiResult.second,
                            receiptHash = hash,
                            timestampLabel = stamp
                        )
                        // Totals add up across purchases. For example, 500,000 credited plus a
                        // 5,000,000 pack gives 5,500,000. The newest receipt goes first and the
                        // list keeps 20, so a 21st drops the oldest.
                        val current = _uiState.value
                        _uiState.value = current.copy(
                            totalPlayMicrosCredited = current.totalPlayMicrosCredited + pack.xonkMicrosGranted,
                            totalSolOrderedViaPlay = current.totalSolOrderedViaPlay + pack.estimatedSolAmount,
                            apiReceipts = (listOf(receipt) + current.apiReceipts).take(20)
                        )
                        // This is the only place the caller learns of a settled purchase, after
                        // both verification and consumption succeed.
                        onCreditPurchaseSettled(pack, receipt)
                    } else {
                        // The endpoint has already accepted this receipt, so a retry will post the
                        // same order again before trying to consume it.
                        processedTokens.remove(token)
                        onStatusMessage("Play purchase consumption failed (code ${consumeResult.responseCode}).")
                    }
                }
            }
        }
    }

    /**
     * Blocks on the network, so it must run off the main thread. It returns (accepted, HTTP code),
     * where the code is null when no response arrived.
     */
    private fun dispatchPlayReceiptToValosApi(
        purchase: Purchase,
        pack: XonkPlayCreditPack,
        orderId: String
    ): Pair<Boolean, Int?> {
        return try {
            // SOL top-ups go to a settlement endpoint, and credit packs go to a verification
            // endpoint.
            val endpoint = if (pack.kind == PlayPackKind.SOL_TOPUP) {
                "https://settle.orbitpay.example/api/v1/onramp/google-play/settle"
            } else {
                "https://verify.orbitpay.example/api/v1/billing/google-play/verify"
            }
            // The body carries the raw token and its digest, the pack's granted amounts, the bound
            // node and address, and the first 24 characters of the email's digest.
            val json = JSONObject()
                .put("platform", "google_play")
                .put("packageName", appContext.packageName)
                .put("productId", pack.skuId)
                .put("kind", pack.kind.name)
                .put("orderId", orderId)
                .put("purchaseTokenDigest", PostQuantumCrypto.sha3_256Hex(purchase.purchaseToken))
                .put("purchaseToken", purchase.purchaseToken)
                .put("xonkMicros", pack.xonkMicrosGranted)
                .put("estimatedSolAmount", pack.estimatedSolAmount)
                .put("destinationSolanaAddress", currentSolanaAddress)
                .put("microNodeId", currentMicroNodeId)
                .put("operatorEmailHash", PostQuantumCrypto.sha3_256Hex(currentUserEmail).take(24))
                .put("purchaseTimeMs", purchase.purchaseTime)
                .toString()
            // The node id travels both in a header and in the body.
            val request = Request.Builder()
                .url(endpoint)
                .header("User-Agent", "ValhallaOS-PlayBilling/2.0")
                .header("X-ValOS-MicroNode", currentMicroNodeId)
                .post(json.toRequestBody("application/json; charset=utf-8".toMediaType()))
                .build()
            // use closes the response body. isSuccessful is true only for 2xx codes, and any other
            // code is still returned for the status message.
            httpClient.newCall(request).execute().use { response ->
                Pair(response.isSuccessful, response.code)
            }
        } catch (e: Exception) {
            // Any exception, including a timeout or a block by NetworkUrlGuard, becomes (false,
            // null), which handlePurchase shows as "code n/a".
            Log.w("XonkPlayBilling", "Play API bridge dispatch failed", e)
            Pair(false, null)
        }
    }

    /**
     * runCatching keeps an endConnection failure from stopping the scope cancel. Once the scope is
     * cancelled, pending dispatches do not go on to consume or credit their purchases.
     */
    fun release() {
        runCatching { billingClient.endConnection() }
        scope.cancel()
    }
}

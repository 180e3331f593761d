/*
 * Test helper: a Play BillingClient that is connected and consumes every purchase it is asked to,
 * recording the tokens, so a test can carry a purchase it set to paid through verification,
 * consumption and credit. Nothing else of the client is served.
 */
package com.example.testing

import android.app.Activity
import com.android.billingclient.api.*

class FakePlayBillingClient : BillingClient() {
    // Tokens are kept in call order. A token consumed twice appears twice.
    val consumedTokens = mutableListOf<String>()

    // The listener runs with OK and the same token before consumeAsync returns. A test can check
    // consumedTokens right after the call, with no waiting.
    override fun consumeAsync(params: ConsumeParams, listener: ConsumeResponseListener) {
        consumedTokens += params.purchaseToken
        listener.onConsumeResponse(BillingResult.newBuilder().setResponseCode(BillingResponseCode.OK).build(), params.purchaseToken)
    }

    // The client always reports that it is connected and ready, so code that checks readiness goes
    // straight on.
    override fun isReady() = true
    override fun endConnection() = Unit
    override fun getConnectionState() = ConnectionState.CONNECTED

    // Returning Nothing lets this one helper serve as the body of overrides with any return type.
    private fun no(): Nothing = throw UnsupportedOperationException()
    // Each remaining call throws UnsupportedOperationException. A test that reaches one fails at
    // once instead of waiting on a listener that is never called.
    override fun isFeatureSupported(feature: String): BillingResult = no()
    override fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult = no()
    override fun showAlternativeBillingOnlyInformationDialog(a: Activity, l: AlternativeBillingOnlyInformationDialogListener): BillingResult = no()
    override fun showExternalOfferInformationDialog(a: Activity, l: ExternalOfferInformationDialogListener): BillingResult = no()
    override fun showInAppMessages(a: Activity, p: InAppMessageParams, l: InAppMessageResponseListener): BillingResult = no()
    override fun acknowledgePurchase(p: AcknowledgePurchaseParams, l: AcknowledgePurchaseResponseListener) = no()
    override fun createAlternativeBillingOnlyReportingDetailsAsync(l: AlternativeBillingOnlyReportingDetailsListener) = no()
    override fun createExternalOfferReportingDetailsAsync(l: ExternalOfferReportingDetailsListener) = no()
    override fun getBillingConfigAsync(p: GetBillingConfigParams, l: BillingConfigResponseListener) = no()
    override fun isAlternativeBillingOnlyAvailableAsync(l: AlternativeBillingOnlyAvailabilityListener) = no()
    override fun isExternalOfferAvailableAsync(l: ExternalOfferAvailabilityListener) = no()
    override fun queryProductDetailsAsync(p: QueryProductDetailsParams, l: ProductDetailsResponseListener) = no()
    override fun queryPurchaseHistoryAsync(p: QueryPurchaseHistoryParams, l: PurchaseHistoryResponseListener) = no()
    override fun queryPurchaseHistoryAsync(type: String, l: PurchaseHistoryResponseListener) = no()
    override fun queryPurchasesAsync(p: QueryPurchasesParams, l: PurchasesResponseListener) = no()
    override fun queryPurchasesAsync(type: String, l: PurchasesResponseListener) = no()
    override fun querySkuDetailsAsync(p: SkuDetailsParams, l: SkuDetailsResponseListener) = no()
    // startConnection throws too. Only flows that see isReady as true and never connect can run
    // against this client.
    override fun startConnection(l: BillingClientStateListener) = no()
}

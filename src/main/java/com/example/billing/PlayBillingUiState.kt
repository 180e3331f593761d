/*
 * Immutable state of the Play billing bridge: connection and checkout flags, status and error
 * text, the live prices and SKUs the catalog query returned, running totals and recent receipts.
 * The defaults describe a manager that has not connected yet.
 */
package com.example.billing

data class PlayBillingUiState(
    val isConnecting: Boolean = false,
    val isReady: Boolean = false,
    val isPurchasing: Boolean = false,
    val statusMessage: String = "Google Play Billing not connected",
    val errorMessage: String? = null,
    /** Formatted Play price by SKU id, only for products with a one-time offer. */
    val priceMap: Map<String, String> = emptyMap(),
    /** SKU ids Play returned details for; only these can be bought. */
    val skuSet: Set<String> = emptySet(),
    val totalPlayMicrosCredited: Long = 0L,
    val totalSolOrderedViaPlay: Double = 0.0,
    /** Newest first, at most 20. */
    val apiReceipts: List<XonkPlayApiReceipt> = emptyList(),
)

/*
 * Immutable record of one Play purchase that the endpoint accepted and Play consumed: the pack,
 * the order, what was credited, where SOL goes, and a SHA3 hash binding them.
 */
package com.example.billing

data class XonkPlayApiReceipt(
    val id: String,
    val skuId: String,
    val kind: PlayPackKind,
    val playOrderId: String,
    /** Credit micros granted by the pack's own table entry. */
    val microsCredited: Int,
    /** SOL ordered for a SOL_TOPUP pack; 0.0 for credit packs. */
    val solAmountCredited: Double,
    val destinationSolanaAddress: String,
    val apiVerified: Boolean,
    /** HTTP status the endpoint answered with; null when no response arrived. */
    val apiHttpCode: Int?,
    val receiptHash: String,
    val timestampLabel: String,
)

/*
 * Immutable value for one purchasable credit pack; as a data class it compares by field values and
 * supports copy with changed fields.
 */
package com.example.billing

data class XonkPlayCreditPack(
    val skuId: String,
    val kind: PlayPackKind = PlayPackKind.XONK_CREDIT,
    val title: String,
    val subtitle: String,
    val xonkMicrosGranted: Int,
    val estimatedSolAmount: Double = 0.0,
    val displayAmountLabel: String,
    val suggestedUsdLabel: String,
    val apiTierBadge: String
)

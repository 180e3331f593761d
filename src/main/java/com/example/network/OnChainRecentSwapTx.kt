/*
 * Holds one recent swap transaction, with block time in seconds and the target's SOL change.
 */
package com.example.network

data class OnChainRecentSwapTx(
    val signature: String,
    val blockTimeSec: Long,
    val feePayer: String,
    val programLabel: String,
    val succeeded: Boolean,
    val targetSolDelta: Double,
)

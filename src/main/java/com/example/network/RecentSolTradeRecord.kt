/*
 * One swap the adoption audit found among a watched address's recent transactions: its side and
 * SOL size from the address's balance change, and its USD notional when a SOL price was known.
 */
package com.example.network

data class RecentSolTradeRecord(
    val signature: String,
    val timestampMs: Long,
    val pair: String,
    val solAmount: Double,
    /** BUY when the address's SOL rose, SELL when it fell. */
    val side: String,
    /** The signature's confirmation status. */
    val status: String,
    val notionalUsd: Double?,
    val slippageBps: Int,
)

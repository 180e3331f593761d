/*
 * Holds a transaction signature's slot, status and error flag, with optional time, label and SOL
 * change.
 */
package com.example.network

data class SolanaTxSignature(
    val signature: String,
    val slot: Long,
    val confirmationStatus: String,
    val hasError: Boolean,
    val blockTimeSec: Long = 0L,
    val actionLabel: String = "On-Chain Interaction",
    val solDelta: Double? = null
)

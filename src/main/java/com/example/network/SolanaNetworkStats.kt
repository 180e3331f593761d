package com.example.network

// ======== SOLANA ON-CHAIN DATA MODELS ========

data class SolanaNetworkStats(
    val epoch: Long = 0,
    val currentSlot: Long = 0,
    val tps: Int? = null,
    val rpcLatencyMs: Long = 0
)

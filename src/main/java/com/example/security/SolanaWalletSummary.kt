package com.example.security

/** Public address + label; no secrets. */
data class SolanaWalletSummary(
    val address: String,
    val label: String,
)

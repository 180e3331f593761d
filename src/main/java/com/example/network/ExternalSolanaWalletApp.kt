/*
 * Immutable description of a Solana wallet app, including whether it is installed.
 */
package com.example.network

data class ExternalSolanaWalletApp(
    val id: String,
    val name: String,
    val packageName: String,
    val deepLinkScheme: String,
    val isInstalled: Boolean,
)

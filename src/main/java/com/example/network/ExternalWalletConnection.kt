/*
 * Immutable record of a connected external wallet: its name, public address and connector mode.
 */
package com.example.network

data class ExternalWalletConnection(
    val walletName: String,
    val publicAddress: String,
    val connectorMode: String,
)

/*
 * Lists the three Solana clusters, each with a display label and its public RPC endpoint URL.
 */
package com.example.network

enum class SolanaCluster(val label: String, val rpcUrl: String) {
    MAINNET("Mainnet-Beta", "https://api.mainnet-beta.solana.com"),
    DEVNET("Devnet", "https://api.devnet.solana.com"),
    TESTNET("Testnet", "https://api.testnet.solana.com")
}

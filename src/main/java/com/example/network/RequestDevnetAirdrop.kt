/*
 * Converts SOL to lamports and posts a requestAirdrop call, never to mainnet; any thrown error,
 * including a missing result field, becomes a failed Result.
 */
package com.example.network

import org.json.JSONArray

/** Requests an airdrop of [solAmount] SOL to [address]; mainnet requests are sent to devnet instead. */
internal suspend fun requestDevnetAirdropBody(
    cluster: SolanaCluster,
    solAmount: Double,
    service: SolanaRpcService,
    address: String
): Result<String> = runCatching {
    val safeCluster = if (cluster == SolanaCluster.MAINNET) SolanaCluster.DEVNET else cluster
    // Example: 0.5 SOL gives 500000000 lamports; fractions of a lamport are truncated.
    val lamports = (solAmount * 1_000_000_000).toLong()
    val raw = service.rpcPost(
        safeCluster.rpcUrl,
        "requestAirdrop",
        JSONArray().put(address).put(lamports)
    )
    raw.getString("result")
}

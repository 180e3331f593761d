/*
 * Opens a transaction's Solscan page in an external viewer when the action is invoked, adding a
 * cluster query for devnet and testnet.
 */
package com.example.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.compose.foundation.lazy.LazyItemScope

import com.example.network.SolanaCluster
import com.example.network.SolanaTxSignature
import com.example.security.NetworkUrlGuard

class ExplorerClickAction(
    private val cluster: SolanaCluster,
    private val tx: SolanaTxSignature,
    private val scope: LazyItemScope,
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        val clusterParam = when (cluster) {
            // Mainnet adds no parameter, so the URL ends right after the signature.
            SolanaCluster.MAINNET -> ""
            SolanaCluster.DEVNET -> "?cluster=devnet"
            SolanaCluster.TESTNET -> "?cluster=testnet"
        }
        val cleanSig = tx.signature.trim()
        // The trimmed signature must pass the base58 check before it goes into the URL. If it
        // fails, the click does nothing.
        if (NetworkUrlGuard.isValidSolanaBase58Signature(cleanSig)) {
            // runCatching swallows any exception that startActivity throws.
            runCatching {
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://solscan.io/tx/$cleanSig$clusterParam")))
            }
        }
    }
}

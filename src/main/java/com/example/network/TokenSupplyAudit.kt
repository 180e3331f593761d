/*
 * Holds one mint's supply, decimals and largest-holder figures as an immutable value.
 */
package com.example.network

data class TokenSupplyAudit(
    val mint: String,
    val totalUiSupply: Double,
    val decimals: Int,
    val largestHolderAccounts: Int,
    val topHolderUiAmount: Double
)

/*
 * Holds one audit check result; remediationAction stays null when no follow-up applies.
 */
package com.example.security

data class OdinDefenseFinding(
    val id: String,
    val category: String,
    val title: String,
    val detail: String,
    val severity: DefenseSeverity,
    val remediationAction: String? = null
)

/*
 * Pairs an address string with a display name; data-class equality compares both fields.
 */
package com.example.security

data class SolanaContact(
    val address: String,
    val name: String,
)

/*
 * Encrypted seed for one address, with its salt, IV and KDF iteration count.
 */
package com.example.security

data class EncryptedSolanaCloudBackup(
    val address: String,
    val label: String,
    val encryptedSeedB64: String,
    val saltB64: String,
    val ivB64: String,
    val kdfIterations: Int = 120_000
)

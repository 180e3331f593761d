/*
 * Firestore document model for one user's Solana wallet backup, holding the seed in Base64-encoded
 * encrypted form together with the salt, IV and iteration count needed to derive the key again.
 */
package com.example.data

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.ServerTimestamp

/**
 * Every property has a default, so Firestore can build the class through a no-argument
 * constructor. Unknown stored fields are ignored, id is filled from the document ID, and null
 * timestamps get server time on write.
 */
@IgnoreExtraProperties
data class SolanaWalletBackup(
    @DocumentId
    val id: String = "",
    val userId: String = "",
    val address: String = "",
    val label: String = "Valhalla Treasury",
    val encryptedSeedB64: String = "",
    val saltB64: String = "",
    val ivB64: String = "",
    val kdfIterations: Int = 120000,
    @ServerTimestamp
    val createdAt: Timestamp? = null,
    @ServerTimestamp
    val updatedAt: Timestamp? = null
)

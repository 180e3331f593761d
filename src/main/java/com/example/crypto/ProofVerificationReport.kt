/*
 * Result of a proof check: a validity flag, two root hashes and a text summary.
 */
package com.example.crypto

data class ProofVerificationReport(
    val valid: Boolean,
    val rootHash: String,
    val pqRootHash: String,
    val summary: String,
)

/*
 * Decides whether an account belongs to the single owner by hashing its email and comparing the
 * result with a stored digest, so the plain address never appears in the code.
 */
package com.example.security

import java.security.MessageDigest

object ExecutiveAccess {

    // SHA-256 hex digest of the owner's normalized email.
    private const val OWNER_EMAIL_SHA256 =
        "32fc3ba400cab0c72ca3c59221f3773c1d226f949eaa9cbd9be914c93d8c6570"

    /**
     * Returns true only when the email is verified and its trimmed, lowercased
     * SHA-256 digest matches the owner's.
     */
    fun isVerifiedOwner(email: String?, isEmailVerified: Boolean = true): Boolean {
        if (!isEmailVerified) return false
        // Case and surrounding spaces do not change the hash, and a null email becomes empty and
        // is rejected.
        val normalized = email?.trim()?.lowercase().orEmpty()
        if (normalized.isEmpty()) return false
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(normalized.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
        return MessageDigest.isEqual(
            digest.toByteArray(Charsets.US_ASCII),
            OWNER_EMAIL_SHA256.toByteArray(Charsets.US_ASCII)
        )
    }
}

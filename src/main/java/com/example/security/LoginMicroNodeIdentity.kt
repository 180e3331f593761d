/*
 * The per-login micro-node identity: every signed-in user gets a deterministic node id derived
 * from a SHA-256 hash of their uid, the same on every device and every sign-in.
 */
package com.example.security

import java.security.MessageDigest

data class LoginMicroNodeIdentity(val nodeId: String) {
    companion object {
        /** The identity of the given uid; a blank uid (signed out) has the node id "mn-offline". */
        fun forUid(uid: String): LoginMicroNodeIdentity {
            if (uid.isBlank()) return LoginMicroNodeIdentity("mn-offline")
            val hash = MessageDigest.getInstance("SHA-256").digest(uid.toByteArray(Charsets.UTF_8))
            return LoginMicroNodeIdentity("mn-" + hash.take(8).joinToString("") { "%02x".format(it) })
        }
    }
}

/*
 * Stand-in for the device's Google account step (the account picker behind Credential Manager's
 * Google ID option), a sign-in service that can't run here. It hands out a Google ID token for the
 * account it is set to: a test address unless set otherwise, never the owner's. The token is an
 * unsigned JWT whose claims carry the address, its verified flag and the app's web client id;
 * the Firebase Auth stand-in signs in the account it names.
 */
package com.google.android.libraries.identity.googleid

import android.content.Context
import android.util.Base64
import org.json.JSONObject

object GoogleAccountPicker {
    /** The account the picker chooses. */
    @Volatile
    var accountEmail: String = "pilot@example.com"

    /** Whether Google reports that address as verified. */
    @Volatile
    var emailVerified: Boolean = true

    /** Whether the user cancels the picker instead of choosing the account. */
    @Volatile
    var cancelled: Boolean = false

    /** The chosen account's ID token for the given web client; fails when the user cancels. */
    suspend fun requestIdToken(context: Context, serverClientId: String): String {
        if (cancelled) throw IllegalStateException("Google sign-in was cancelled.")
        fun part(json: JSONObject) =
            Base64.encodeToString(json.toString().toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
        val now = System.currentTimeMillis() / 1000
        val claims = JSONObject()
            .put("iss", "https://accounts.google.com")
            .put("aud", serverClientId)
            .put("sub", accountEmail.lowercase().hashCode().toUInt().toString())
            .put("email", accountEmail)
            .put("email_verified", emailVerified)
            .put("iat", now)
            .put("exp", now + 3600)
        return part(JSONObject().put("alg", "none").put("typ", "JWT")) + "." + part(claims) + "."
    }
}

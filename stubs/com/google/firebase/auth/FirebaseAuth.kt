/*
 * Stand-in for Firebase Authentication (firebase-auth is not served here): a plain sign-in
 * service with one account at a time. It starts signed out. `signIn()` signs in the account it is
 * set to (`accountEmail`, a test address unless set otherwise; never the owner's), whose uid is
 * derived from the address so the same account always has the same uid; `signOut()` signs out.
 * `currentUser` reports the uid, email, verified flag and provider data, as the app reads them.
 * `signInWithCredential` signs in the account that a Google ID token from the account step
 * (`GoogleAccountPicker`) names, with `GoogleAuthProvider.getCredential` as in the real SDK.
 */
package com.google.firebase.auth

import android.util.Base64
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.Firebase
import java.util.UUID
import org.json.JSONObject

/**
 * The process's sign-in state.
 */
class FirebaseAuth private constructor() {
    /** The address that [signIn] signs in. */
    @Volatile
    var accountEmail: String = "pilot@example.com"

    /** Whether that address counts as verified once signed in. */
    @Volatile
    var accountEmailVerified: Boolean = true

    /** The signed-in user, or null when signed out. */
    @Volatile
    var currentUser: FirebaseUser? = null
        private set

    /** Signs in the account set in [accountEmail] and returns it. */
    fun signIn(): FirebaseUser {
        val uid = UUID.nameUUIDFromBytes(accountEmail.lowercase().toByteArray()).toString().replace("-", "").take(28)
        return FirebaseUser(
            uid = uid,
            email = accountEmail,
            isEmailVerified = accountEmailVerified,
            tenantId = null,
            providerData = listOf(ProviderUserInfo(providerId = "google.com", email = accountEmail)),
        ).also { currentUser = it }
    }

    /**
     * Signs in the account named by the Google ID token inside the credential; a token that is
     * not a readable ID token with an email fails the task.
     */
    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> = try {
        val claims = JSONObject(
            String(Base64.decode(credential.idToken.split('.')[1], Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)),
        )
        accountEmail = claims.getString("email")
        accountEmailVerified = claims.optBoolean("email_verified", false)
        Tasks.forResult(AuthResult(signIn()))
    } catch (e: Exception) {
        Tasks.forException(FirebaseAuthException("ERROR_INVALID_CREDENTIAL", "Invalid Google ID token: ${e.message}"))
    }

    /** Signs the current user out. */
    fun signOut() {
        currentUser = null
    }

    companion object {
        private val instance = FirebaseAuth()

        /** The one sign-in state of this process. */
        fun getInstance(): FirebaseAuth = instance
    }
}

/** The sign-in service, as `Firebase.auth`. */
val Firebase.auth: FirebaseAuth get() = FirebaseAuth.getInstance()

/**
 * A signed-in account.
 */
class FirebaseUser internal constructor(
    val uid: String,
    val email: String?,
    val isEmailVerified: Boolean,
    val tenantId: String?,
    val providerData: List<UserInfo>,
)

/**
 * What one sign-in provider knows of the account.
 */
interface UserInfo {
    /** The provider, such as "google.com". */
    val providerId: String

    /** The address the provider gave. */
    val email: String?
}

private class ProviderUserInfo(override val providerId: String, override val email: String?) : UserInfo

/** What a sign-in gives back. */
class AuthResult internal constructor(val user: FirebaseUser?)

/** A provider's proof of an account. */
open class AuthCredential internal constructor(internal val idToken: String)

/** Builds credentials from Google ID tokens. */
object GoogleAuthProvider {
    /** The credential of a Google ID token. */
    @JvmStatic
    fun getCredential(idToken: String?, accessToken: String?): AuthCredential = AuthCredential(idToken.orEmpty())
}

/** A sign-in failure. */
class FirebaseAuthException(val errorCode: String, message: String) : Exception(message)

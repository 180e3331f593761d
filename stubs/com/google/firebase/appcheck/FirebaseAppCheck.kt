/*
 * Stand-in for Firebase App Check (firebase-appcheck is not served here): a plain holder of the
 * provider factory the app installs. Nothing here talks to a server; the factories only say which
 * provider was chosen (see debug/ and recaptcha/).
 */
package com.google.firebase.appcheck

/**
 * Makes the attestation provider App Check uses.
 */
interface AppCheckProviderFactory

/**
 * The process's App Check, holding the installed provider factory.
 */
class FirebaseAppCheck private constructor() {
    /** The factory installed last, or null before any. */
    @Volatile
    var providerFactory: AppCheckProviderFactory? = null
        private set

    /** Installs [factory] in place of any earlier one. */
    fun installAppCheckProviderFactory(factory: AppCheckProviderFactory) {
        providerFactory = factory
    }

    companion object {
        private val instance = FirebaseAppCheck()

        /** The one App Check of this process. */
        fun getInstance(): FirebaseAppCheck = instance
    }
}

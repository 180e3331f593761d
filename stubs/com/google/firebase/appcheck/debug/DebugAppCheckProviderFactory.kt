/*
 * Stand-in for App Check's debug provider factory (firebase-appcheck-debug is not served here):
 * a plain marker of the debug provider, of which there is one.
 */
package com.google.firebase.appcheck.debug

import com.google.firebase.appcheck.AppCheckProviderFactory

/**
 * The debug provider's factory.
 */
class DebugAppCheckProviderFactory private constructor() : AppCheckProviderFactory {
    companion object {
        private val instance = DebugAppCheckProviderFactory()

        /** The one debug factory. */
        fun getInstance(): DebugAppCheckProviderFactory = instance
    }
}

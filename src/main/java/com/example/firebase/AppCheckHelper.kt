/*
 * Sets up Firebase App Check, picking the provider by build type. configureAppCheck first makes
 * sure a default FirebaseApp exists, because the later getInstance calls depend on it. In debug
 * builds the token comes from an Intent extra or a string resource. It is written into a private
 * SharedPreferences store keyed by the app's persistence key, and only then is the debug factory
 * installed. Release builds install the reCAPTCHA factory only when a non-blank site key resource
 * is found. Exceptions are logged and not rethrown.
 */
package com.example.firebase

import android.content.Context
import android.content.Intent
import android.util.Log
import com.example.BuildConfig
import com.google.firebase.FirebaseApp
import com.google.firebase.appcheck.FirebaseAppCheck
import com.google.firebase.appcheck.debug.DebugAppCheckProviderFactory
import com.google.firebase.appcheck.recaptcha.RecaptchaAppCheckProviderFactory

private const val TAG = "AppCheckInit"
private const val DEBUG_SECRET_KEY = "com.google.firebase.appcheck.debug.DEBUG_SECRET"
private const val DEBUG_STORE_PREFIX = "com.google.firebase.appcheck.debug.store."
private const val DEBUG_TOKEN_EXTRA = "FIREBASE_APPCHECK_DEBUG_TOKEN"
private const val DEBUG_TOKEN_RES = "appcheck_debug_token"
private const val RECAPTCHA_SITE_KEY_RES = "recaptcha_site_key"

/**
 * Reads the App Check debug token from app resources, trimming any
 * leading/trailing whitespace. Returns null when the resource is absent,
 * blank or cannot be read.
 */
private fun Context.debugTokenFromResources(): String? {
    return try {
        // getIdentifier resolves the resource by name at runtime and returns 0 when this package
        // has no string with that name.
        val resId = resources.getIdentifier(DEBUG_TOKEN_RES, "string", packageName)
        if (resId == 0) return null
        getString(resId).trim().ifEmpty { null }
    } catch (_: Exception) {
        null
    }
}

/**
 * Installs an App Check provider.
 *
 * Debug build: stores the debug secret (from the Intent extra, or else from
 * resources) and installs DebugAppCheckProviderFactory.
 * Release build: installs RecaptchaAppCheckProviderFactory with the site key
 * taken from resources.
 */
fun configureAppCheck(context: Context, intent: Intent?) {
    try {
        if (FirebaseApp.getApps(context).isEmpty()) {
            FirebaseApp.initializeApp(context)
        }
        if (BuildConfig.DEBUG) {
            // Resolve the debug token from the Intent extra first, or fall back to the build-time resource.
            val debugToken: String? = intent?.getStringExtra(DEBUG_TOKEN_EXTRA) ?: context.debugTokenFromResources()

            // An empty extra is non-null, so it takes priority over the resource and ends up in
            // the warning branch.
            if (!debugToken.isNullOrEmpty()) {
                val app = FirebaseApp.getInstance()
                val persistenceKey = app.persistenceKey
                // The store name joins the prefix with the app's persistence key, so each
                // FirebaseApp instance keeps its own debug secret.
                val prefs = context.getSharedPreferences("$DEBUG_STORE_PREFIX$persistenceKey", Context.MODE_PRIVATE)
                // commit() writes synchronously, so the secret is persisted before the debug
                // factory is installed below.
                prefs.edit().putString(DEBUG_SECRET_KEY, debugToken).commit()
                Log.d(TAG, "App Check debug secret configured successfully.")
            } else {
                Log.w(TAG, "No debug token found in Intent extra.")
            }
            
            // This runs whether or not a token was stored.
            FirebaseAppCheck.getInstance()
                .installAppCheckProviderFactory(DebugAppCheckProviderFactory.getInstance())
            Log.d(TAG, "DebugAppCheckProviderFactory installed.")
        } else {
            val resId = context.resources.getIdentifier(RECAPTCHA_SITE_KEY_RES, "string", context.packageName)
            // A missing or blank site key leaves no provider installed, and the failure is only
            // logged.
            if (resId != 0) {
                val siteKey = context.getString(resId)
                if (siteKey.isNotBlank()) {
                    FirebaseAppCheck.getInstance()
                        .installAppCheckProviderFactory(RecaptchaAppCheckProviderFactory.getInstance(siteKey))
                    Log.d(TAG, "RecaptchaAppCheckProviderFactory installed.")
                } else {
                    Log.e(TAG, "recaptcha_site_key resource string is blank.")
                }
            } else {
                Log.e(TAG, "recaptcha_site_key string resource not found in package.")
            }
        }
    } catch (e: Exception) {
        Log.e(TAG, "Failed to initialize Firebase App Check", e)
    }
}

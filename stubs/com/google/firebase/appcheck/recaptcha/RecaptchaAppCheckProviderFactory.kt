/*
 * Stand-in for a reCAPTCHA App Check provider factory, under the name the app uses (no such
 * artifact is served here): a plain holder of the site key it was made for.
 */
package com.google.firebase.appcheck.recaptcha

import com.google.firebase.appcheck.AppCheckProviderFactory

/**
 * The reCAPTCHA provider's factory for one site key.
 */
class RecaptchaAppCheckProviderFactory private constructor(val siteKey: String) : AppCheckProviderFactory {
    companion object {
        /** The factory for [siteKey]. */
        fun getInstance(siteKey: String): RecaptchaAppCheckProviderFactory = RecaptchaAppCheckProviderFactory(siteKey)
    }
}

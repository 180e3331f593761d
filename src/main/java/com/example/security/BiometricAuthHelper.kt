/*
 * Gates an action behind a system biometric or screen-lock prompt. authenticate first walks the
 * given Context's wrapper chain to find a FragmentActivity, then asks checkCapability whether the
 * device can authenticate with the same authenticator set, and only then builds and shows a
 * BiometricPrompt. Results reach the caller on the main thread through two lambdas: onSuccess
 * after authentication succeeds, or onError with a readable message when there is no window,
 * nothing is enrolled, hardware is missing, the system reports an error, or the prompt fails to
 * open. A user cancel reports through neither callback.
 */
package com.example.security

import android.content.Context
import android.content.ContextWrapper
import android.os.Build
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

object BiometricAuthHelper {

    /**
     * Weak biometrics or device credential, so a user with no enrolled biometric can still pass
     * with a PIN, pattern or password; checkCapability uses the same set.
     */
    private fun allowedAuthenticators(): Int =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            BiometricManager.Authenticators.BIOMETRIC_WEAK or
                BiometricManager.Authenticators.DEVICE_CREDENTIAL
        } else {
            BiometricManager.Authenticators.BIOMETRIC_WEAK or
                BiometricManager.Authenticators.DEVICE_CREDENTIAL
        }

    fun checkCapability(context: Context): BiometricCapability {
        val manager = BiometricManager.from(context.applicationContext)
        // Any status other than success or none-enrolled, such as missing hardware, becomes
        // UNAVAILABLE.
        return when (manager.canAuthenticate(allowedAuthenticators())) {
            BiometricManager.BIOMETRIC_SUCCESS -> BiometricCapability.AVAILABLE
            BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED -> BiometricCapability.NONE_ENROLLED
            else -> BiometricCapability.UNAVAILABLE
        }
    }

    fun Context.findFragmentActivity(): FragmentActivity? {
        var current = this
        // Peels ContextWrapper layers through baseContext until an activity appears; reaching a
        // context that is not a wrapper ends the walk with null.
        while (current !is FragmentActivity) {
            if (current !is ContextWrapper) return null
            current = current.baseContext
        }

        return current
    }

    fun authenticate(
        context: Context,
        title: String,
        subtitle: String,
        onSuccess: () -> Unit,
        onError: (String) -> Unit
    ) {
        val activity = context.findFragmentActivity()
        if (activity == null) {
            onError("Biometric prompt requires an active window.")
            return
        }

        when (checkCapability(context)) {
            BiometricCapability.NONE_ENROLLED -> {
                onError("Set up a fingerprint or screen lock in Android Settings to unlock private items.")
                return
            }
            BiometricCapability.UNAVAILABLE -> {
                onError("Biometric or device screen lock hardware is unavailable on this device.")
                return
            }
            BiometricCapability.AVAILABLE -> Unit
        }

        // The main executor makes onSuccess and onError run on the UI thread.
        val executor = ContextCompat.getMainExecutor(activity)
        val callback = object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                super.onAuthenticationSucceeded(result)
                onSuccess()
            }

            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                super.onAuthenticationError(errorCode, errString)
                // A cancel or a negative-button press counts as a silent dismissal, so neither
                // callback fires.
                if (
                    errorCode == BiometricPrompt.ERROR_USER_CANCELED ||
                    errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON
                ) {
                    return
                }

                onError(errString.toString().ifBlank { "Biometric authentication failed." })
            }

            // A single rejected attempt leaves the prompt open for a retry and is not reported.
            override fun onAuthenticationFailed() {
                super.onAuthenticationFailed()
            }
        }

        val prompt = BiometricPrompt(activity, executor, callback)
        // No negative button text is set, and build() accepts that only because device credential
        // is allowed in both branches below.
        val infoBuilder = BiometricPrompt.PromptInfo.Builder()
            .setTitle(title)
            .setSubtitle(subtitle)
            .setConfirmationRequired(false)

        // Before API 30 the device-credential flag is set instead of the authenticator set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            infoBuilder.setAllowedAuthenticators(allowedAuthenticators())
        } else {
            infoBuilder.setDeviceCredentialAllowed(true)
        }

        // Any exception from showing the prompt becomes an onError message instead of a crash.
        try {
            prompt.authenticate(infoBuilder.build())
        } catch (error: Throwable) {
            onError(error.localizedMessage ?: "Unable to open biometric prompt.")
        }
    }
}

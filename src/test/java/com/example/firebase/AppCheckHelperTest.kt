/*
 * App Check set-up in a debug build: the debug token from the launch intent is stored where the
 * debug provider reads it, and the debug provider is installed.
 */
package com.example.firebase

import android.content.Context
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.FirebaseApp
import com.google.firebase.appcheck.FirebaseAppCheck
import com.google.firebase.appcheck.debug.DebugAppCheckProviderFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppCheckHelperTest {

    @Test
    fun debugBuildStoresTheTokenAndInstallsTheDebugProvider() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        configureAppCheck(context, Intent().putExtra("FIREBASE_APPCHECK_DEBUG_TOKEN", "token-123"))
        val store = "com.google.firebase.appcheck.debug.store.${FirebaseApp.getInstance().persistenceKey}"
        val prefs = context.getSharedPreferences(store, Context.MODE_PRIVATE)
        assertEquals("token-123", prefs.getString("com.google.firebase.appcheck.debug.DEBUG_SECRET", null))
        assertSame(DebugAppCheckProviderFactory.getInstance(), FirebaseAppCheck.getInstance().providerFactory)
    }
}

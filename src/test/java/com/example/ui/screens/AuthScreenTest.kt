/*
 * The sign-in gate: its Google button hands the sign-in to the caller's callback.
 */
package com.example.ui.screens

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.example.ui.theme.ValhallaTheme
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AuthScreenTest {

    @get:Rule
    val rule = createComposeRule()

    @Test
    fun googleButtonCallsTheSignInCallback() {
        // The lambda increments this counter once for each call of the callback.
        var requests = 0
        rule.setContent { ValhallaTheme { AuthScreen(onGoogleSignIn = { requests++ }) } }

        // performScrollTo brings the button into view inside its scrollable parent before the
        // click.
        rule.onNodeWithText("Sign in with Google").performScrollTo().performClick()

        // Exactly one call is expected: a single click must not start sign-in twice.
        assertEquals(1, requests)
    }
}

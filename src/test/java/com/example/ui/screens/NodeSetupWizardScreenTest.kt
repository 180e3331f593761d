/*
 * The setup wizard as the app shows it after sign-in: BYOK mode refuses a blank node label with the
 * wizard's message, and a phone-only run finishes with the phone-only values.
 */
package com.example.ui.screens

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import com.example.data.DepinAuthHeader
import com.example.data.DepinNodeRole
import com.example.ui.theme.ValhallaTheme
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NodeSetupWizardScreenTest {

    @get:Rule
    val rule = createComposeRule()

    /**
     * Each completion call appends its ten arguments as one list, so one equality check covers
     * both the number of calls and their values.
     */
    private val finished = mutableListOf<List<Any>>()

    private fun showWizard() = rule.setContent {
        ValhallaTheme {
            // The wizard runs with fixed inputs: not the owner, no probe preview, no handshake in
            // progress, and a key generator that returns "key-1". Handshake and sign-out are
            // ignored.
            NodeSetupWizardScreen(
                userEmail = "pilot@test.example",
                isExecutiveOwner = false,
                probePreview = null,
                isTestingHandshake = false,
                onGenerateKey = { "key-1" },
                onTestNodeHandshake = { _, _, _ -> },
                onCompleteOnboarding = { phone, optIn, terms, bot, label, url, role, region, header, key ->
                    finished += listOf(phone, optIn, terms, bot, label, url, role, region, header, key)
                },
                onSignOut = {},
            )
        }
    }

    @Test
    fun byokModeRefusesABlankNodeLabel() {
        showWizard()
        rule.onNodeWithTag("wizard_mode_byok").performClick()
        // Clearing the field is what makes the label blank before the next step is tried.
        rule.onNodeWithTag("wizard_node_label").performTextClearance()
        rule.onNodeWithTag("wizard_next_1").performScrollTo().performClick()

        rule.onNodeWithText("Please name your BYOK node or switch to Phone-Only Mode.").assertExists()
        // The step-one Next button is still there, so the wizard stayed on the first step.
        rule.onNodeWithTag("wizard_next_1").assertExists()
    }

    @Test
    fun phoneOnlyRunFinishesWithPhoneOnlyValues() {
        showWizard()
        // No field or mode is changed, so the run uses the wizard's starting mode and values.
        rule.onNodeWithTag("wizard_next_1").performScrollTo().performClick()
        rule.onNodeWithTag("wizard_finish_button").performScrollTo().performClick()

        // Exactly one completion is expected. Its key is "", not the "key-1" that onGenerateKey
        // returns, so this run finishes without a generated key.
        assertEquals(
            listOf(
                listOf<Any>(
                    true, true, true, "Odin Companion", "My Custom DePIN Node", "",
                    DepinNodeRole.COMPUTE_AI, "us-east", DepinAuthHeader.NONE, "",
                ),
            ),
            finished,
        )
    }
}

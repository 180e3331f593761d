/*
 * The VAULT panel from the app's start: notes written in the editor, pinned to the top, edited and
 * deleted by swipe; a locked note redacted until the biometric prompt (Robolectric's biometric
 * shadows stand in for the sensor) lets it be read, and the reason shown when nothing is enrolled;
 * a title outside 1..120 characters refused.
 */
package com.example

import android.content.Context
import android.hardware.biometrics.BiometricManager
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeRight
import androidx.test.core.app.ApplicationProvider
import com.example.data.DepinProfileRecord
import com.example.data.NoteTag
import com.example.data.ValhallaRepository
import com.example.data.VaultNote
import com.example.testing.FakeAndroidKeyStore
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt

/**
 * Drives the VAULT panel through MainActivity under Robolectric. Each test checks two things: what
 * the Compose semantics tree shows, and what the repository stores for the same uid. Setup runs
 * first. It installs the fake keystore, resets Firestore, signs in and saves a profile marked
 * onboardingComplete for that user. A test that drives the panel must then call openVault before
 * touching any node. The helpers shows and hasTag read the screen, while notes reads the stored
 * records, so each UI result can be checked against the data behind it.
 */
@RunWith(RobolectricTestRunner::class)
class VaultPanelTest {

    /**
     * An empty compose rule launches no activity of its own. Each test builds MainActivity through
     * Robolectric, and the rule only finds and drives the nodes that activity composes.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * Set from the sign-in in setup. The direct repository calls and notes() reuse it, so stored
     * notes and the panel refer to the same user.
     */
    private lateinit var uid: String

    /**
     * The profile save blocks and uses getOrThrow. The activity built later therefore already
     * finds the onboarded profile, and a failed write fails setup itself instead of surfacing as a
     * missing panel.
     */
    @Before
    fun returningUserOnTheVaultPanel() {
        FakeAndroidKeyStore.install()
        FirebaseFirestore.getInstance().reset()
        uid = FirebaseAuth.getInstance().signIn().uid
        runBlocking {
            ValhallaRepository().saveDepinProfile(DepinProfileRecord(userId = uid, onboardingComplete = true)).getOrThrow()
        }
    }

    /**
     * Waits for the navigation tag to exist before scrolling to it and clicking it. It then waits
     * for the new-note button, which signals that the panel has been composed.
     */
    private fun openVault() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        waitFor { rule.onAllNodesWithTag("nav_vault").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithTag("nav_vault").performScrollTo().performClick()
        waitFor { rule.onAllNodesWithTag("vault_new_note").fetchSemanticsNodes().isNotEmpty() }
    }

    /**
     * Every wait polls its condition for at most 15 000 ms, and a timeout fails the test.
     */
    private fun waitFor(condition: () -> Boolean) = rule.waitUntil(15_000, condition)

    /**
     * Matches substrings and counts the matching nodes instead of asserting on one. It returns
     * false, rather than throwing, when nothing matches, and true when several nodes match.
     */
    private fun shows(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    private fun hasTag(tag: String) = rule.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty()

    /**
     * Takes only the first emission of the observed flow, a snapshot at call time. Callers
     * therefore wait on the UI before reading it.
     */
    private fun notes(): List<VaultNote> = runBlocking { ValhallaRepository().observeVaultNotes(uid).first() }

    /**
     * onNodeWithText demands exactly one match. A smaller top means higher on screen.
     */
    private fun top(text: String) = rule.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top

    /**
     * Fills a freshly opened editor and saves it. The first wait needs both the body shown in the
     * list and the title field gone, meaning the editor has closed.
     */
    private fun writeNote(title: String, content: String) {
        rule.onNodeWithTag("vault_new_note").performClick()
        rule.onNodeWithTag("note_title").performTextInput(title)
        rule.onNodeWithTag("note_content").performTextInput(content)
        rule.onNodeWithTag("note_save").performClick()
        waitFor { shows(content) && !hasTag("note_title") }
        // The snackbar floats over the lower rows until it goes.
        waitFor { !shows("Note saved to Vault.") }
    }

    /**
     * Which title sits higher is measured rather than assumed, so the test does not depend on the
     * list's initial order.
     */
    @Test
    fun notesAreWrittenPinnedFirstEditedAndDeletedBySwipe() {
        openVault()
        writeNote("Alpha", "first body")
        writeNote("Beta", "second body")

        // A swipe to the right pins the lower note, and pinned notes come first.
        val (upper, lower) = listOf("Alpha", "Beta").sortedBy { top(it) }
        // The row tag embeds the stored id, so the id is looked up by title before the swipe.
        val lowerId = notes().single { it.title == lower }.id
        rule.onNodeWithTag("note_$lowerId").performTouchInput { swipeRight() }
        // Passes only once the swiped note has moved above the other. For example, if Alpha's top
        // was 100 and Beta's 300, Beta's top must now be below Alpha's.
        waitFor { top(lower) < top(upper) }

        // Clicking the title reopens the note in the editor. Clearing the content first keeps the
        // new text from being appended to the old body.
        rule.onNodeWithText(upper).performClick()
        rule.onNodeWithTag("note_content").performTextClearance()
        rule.onNodeWithTag("note_content").performTextInput("edited body")
        rule.onNodeWithTag("note_save").performClick()
        waitFor { shows("Vault note updated.") && shows("edited body") }
        waitFor { !shows("Vault note updated.") }

        val upperId = notes().single { it.title == upper }.id
        // From the row's middle: the orb floats over its right end.
        rule.onNodeWithTag("note_$upperId").performTouchInput { swipeLeft(startX = centerX, endX = left) }
        // After the delete only the swiped-right note remains. Comparing (title, pinned) pairs
        // checks in one assertion both that it is the survivor and that it stayed pinned.
        waitFor { !shows(upper) }
        assertEquals(listOf(lower to true), notes().map { it.title to it.pinned })
    }

    /**
     * The note is written before the activity is built. It is therefore already listed when the
     * panel opens, and single() finds exactly it.
     */
    @Test
    fun lockedNoteIsRedactedUntilTheBiometricUnlockAndSaysWhyWithNothingEnrolled() {
        runBlocking { ValhallaRepository().createVaultNote(uid, "Gamma", "gamma secret", NoteTag.JOURNAL).getOrThrow() }
        openVault()
        val id = notes().single().id
        val redacted = "Private note · authenticate to read"
        // The lock toggle is tagged with the note's id. Once locked, the row shows the redacted
        // line in place of the content.
        rule.onNodeWithTag("note_lock_$id").performClick()
        waitFor { shows(redacted) }
        assertFalse(shows("gamma secret"))

        val context = ApplicationProvider.getApplicationContext<Context>()
        // Shadow.extract reaches Robolectric's shadow of the system BiometricManager. The
        // authenticator type set on it decides what the next click on the note produces.
        val sensor = Shadow.extract<ShadowBiometricManager>(context.getSystemService(BiometricManager::class.java))
        // With nothing enrolled, the click yields the settings message and the row stays redacted.
        sensor.setAuthenticatorType(BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED)
        rule.onNodeWithText("Gamma").performClick()
        waitFor { shows("Set up a fingerprint or screen lock in Android Settings to unlock private items.") }
        assertTrue(shows(redacted))

        // With a strong authenticator the click raises a prompt. Idling the main looper lets the
        // posted prompt be created before the wait polls for it.
        sensor.setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_STRONG)
        rule.onNodeWithText("Gamma").performClick()
        shadowOf(Looper.getMainLooper()).idle()
        waitFor { ShadowBiometricPrompt.getCurrentPrompt() != null }
        // Succeeding the current session through the shadow delivers the authentication result.
        // Idling again runs its main-thread callback.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        shadowOf(Looper.getMainLooper()).idle()
        waitFor { !shows(redacted) && hasTag("note_title") }
        assertTrue(shows("gamma secret"))
    }

    /**
     * Covers both ends of the 1..120 range: an empty title and one of 121 characters.
     */
    @Test
    fun titleBlankOrOver120CharactersIsRefused() {
        openVault()
        val refused = "Title must be between 1 and 120 characters."
        rule.onNodeWithTag("vault_new_note").performClick()
        // Saving with nothing typed shows the refusal. Waiting for it to vanish keeps the second
        // check from passing on this first message.
        rule.onNodeWithTag("note_save").performClick()
        waitFor { shows(refused) }
        waitFor { !shows(refused) }

        // 121 characters is one past the 120 that the message allows.
        rule.onNodeWithTag("note_title").performTextInput("x".repeat(121))
        rule.onNodeWithTag("note_save").performClick()
        waitFor { shows(refused) }
        // The editor staying open and the repository staying empty show that the save was refused,
        // not only flagged.
        assertTrue(hasTag("note_title"))
        assertEquals(emptyList<VaultNote>(), notes())
    }
}

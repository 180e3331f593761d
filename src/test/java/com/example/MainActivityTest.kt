/*
 * The app from its start, as Robolectric launches MainActivity: the sign-in gate, the Google
 * sign-in, the setup wizard (phone-only and with a BYOK node), the shell's routes, launch
 * requests and signing out, after which the next account sees nothing of the first's XONK spend,
 * VAULT unlock or CITADEL results.
 */
package com.example

import android.content.Intent
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.example.data.DepinProfileRecord
import com.example.data.NoteTag
import com.example.data.ValhallaRepository
import com.example.testing.FakeAndroidKeyStore
import com.example.ui.ValhallaRoute
import com.example.ui.ValhallaViewModel
import com.google.android.libraries.identity.googleid.GoogleAccountPicker
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBiometricPrompt

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @get:Rule
    val rule = createEmptyComposeRule()

    @Before
    fun signedOutWithEmptyDatabase() {
        // The key store is installed, Firestore is reset and any session is signed out, so no
        // state from an earlier test reaches this one.
        FakeAndroidKeyStore.install()
        FirebaseFirestore.getInstance().reset()
        FirebaseAuth.getInstance().signOut()
        // The account email is set again here because one test changes it in order to sign in as a
        // second account.
        GoogleAccountPicker.accountEmail = "pilot@example.com"
    }

    /**
     * setup() takes the activity through create, start and resume. A null intent gives a plain
     * launch with no route or voice extras.
     */
    private fun start(intent: Intent? = null): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

    /**
     * This waits up to 10 seconds for at least one node with the tag to exist, and fails the test
     * if none appears.
     */
    private fun waitForTag(tag: String) = rule.waitUntil(10_000) {
        rule.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty()
    }

    private fun signIn() {
        // With a new account, signing in leads to the first step of the setup wizard, which is
        // what the wait checks.
        rule.onNodeWithTag("auth_google_sign_in").performScrollTo().performClick()
        waitForTag("wizard_next_1")
    }

    private fun assertNonOwnerShell() {
        waitForTag("nav_citadel")
        // Every route visible to a non-owner must have its navigation entry, while the EXEC entry
        // must be absent.
        ValhallaRoute.visibleForOwner(false).forEach { rule.onNodeWithTag(it.testTag).assertExists() }
        rule.onNodeWithTag(ValhallaRoute.EXEC.testTag).assertDoesNotExist()
    }

    /** A signed-in account whose setup is done, as a returning user's. */
    private fun returningUser() = runBlocking {
        val uid = FirebaseAuth.getInstance().signIn().uid
        ValhallaRepository().saveDepinProfile(DepinProfileRecord(userId = uid, onboardingComplete = true)).getOrThrow()
    }

    @Test
    fun signInRunsTheWizardPhoneOnlyIntoTheShellAndSignOutReturnsToTheGate() {
        start()
        // The gate is recognised by the sign-in hint read from the app's resources, so the check
        // follows the resource text.
        rule.onNodeWithText(ApplicationProvider.getApplicationContext<android.content.Context>().getString(R.string.sign_in_hint))
            .assertExists()
        signIn()

        // Both wizard steps are passed without choosing BYOK, so setup finishes in phone-only
        // mode, as the stored profile then confirms.
        rule.onNodeWithTag("wizard_next_1").performScrollTo().performClick()
        rule.onNodeWithTag("wizard_finish_button").performScrollTo().performClick()
        assertNonOwnerShell()
        val profile = runBlocking {
            // first() takes the profile the flow holds now, after the wizard has saved it.
            ValhallaRepository().observeDepinProfile(FirebaseAuth.getInstance().currentUser!!.uid).first()
        }
        assertEquals(true, profile.onboardingComplete)
        assertEquals(true, profile.phoneOnlyMode)

        // Signing out through the control deck must bring back the sign-in gate.
        rule.onNodeWithTag("control_deck_button").performClick()
        rule.onNodeWithTag("deck_sign_out").performClick()
        waitForTag("auth_google_sign_in")
    }

    @Test
    fun afterSignOutTheNextAccountHasItsOwnLedgerALockedVaultAndNoneOfTheFirstAccountsResults() {
        returningUser()
        val repository = ValhallaRepository()
        val first = FirebaseAuth.getInstance().currentUser!!.uid
        // The first account's note is stored locked before the activity launches, so the vault
        // opens with it already locked.
        runBlocking { repository.createVaultNote(first, "Alpha", "alpha secret", NoteTag.JOURNAL, locked = true).getOrThrow() }
        start()
        // This capture is charged to the first account's ledger before the switch of accounts.
        capture()
        rule.onNodeWithTag("nav_vault").performScrollTo().performClick()
        // The lock toggle's tag is built from the note's id; single() fails unless exactly one
        // note exists.
        val lock = "note_lock_${runBlocking { repository.observeVaultNotes(first).first() }.single().id}"
        waitForTag(lock)
        rule.onNodeWithTag(lock).performClick()
        // Idling the main looper lets the lock tap's queued work run, so the biometric prompt is
        // shown before the test waits for it.
        shadowOf(Looper.getMainLooper()).idle()
        rule.waitUntil(10_000) { ShadowBiometricPrompt.getCurrentPrompt() != null }
        // A successful authentication removes the lock, and the note's text then appears.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        rule.waitUntil(10_000) { shows("alpha secret") }
        // The lock change's snackbar covers the sign-in button until it goes.
        rule.waitUntil(10_000) { !shows("Biometric lock removed from note.") }

        rule.onNodeWithTag("control_deck_button").performClick()
        rule.onNodeWithTag("deck_sign_out").performClick()
        waitForTag("auth_google_sign_in")
        // The next sign-in uses a different account email, which gives a second uid.
        GoogleAccountPicker.accountEmail = "crew@example.com"
        signIn()
        rule.onNodeWithTag("wizard_next_1").performScrollTo().performClick()
        rule.onNodeWithTag("wizard_finish_button").performScrollTo().performClick()
        waitForTag("nav_citadel")
        rule.onNodeWithTag("nav_citadel").performScrollTo().performClick()
        waitForTag("panel_citadel")
        rule.onNodeWithTag("panel_citadel").performScrollToNode(hasTestTag("xonk_remaining"))
        // The second account must see its full allowance unspent, even though the first account
        // has already captured once.
        rule.onNodeWithTag("xonk_remaining").assert(hasText("10000 / 10000µ left", substring = true))
        // No capture result from the first account may appear on the second account's panel.
        assertFalse(shows("Web DOM Capture"))
        rule.onNodeWithTag("panel_citadel").performScrollToNode(hasTestTag("capture_url"))
        assertFalse(shows("mastodon.valhalla.internal/ · "))
        val second = FirebaseAuth.getInstance().currentUser!!.uid
        capture()
        // 20 is the charge of this one capture. If the first account's spend had carried over, the
        // ledger would hold two captures instead of one.
        assertEquals(20, runBlocking { repository.observeXonkLedger(second).first() }?.spentMicrosToday)

        // The second account's locked note must show only the locked placeholder, so the first
        // account's unlock does not open it.
        runBlocking { repository.createVaultNote(second, "Beta", "beta secret", NoteTag.JOURNAL, locked = true).getOrThrow() }
        rule.onNodeWithTag("nav_vault").performScrollTo().performClick()
        rule.waitUntil(10_000) { shows("Private note · authenticate to read") }
        assertFalse(shows("beta secret"))
    }

    private fun shows(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /** Captures a page the guard refuses; the metered capture is charged all the same. */
    private fun capture() {
        waitForTag("panel_citadel")
        rule.onNodeWithTag("panel_citadel").performScrollToNode(hasTestTag("capture_url"))
        // The host is one the guard refuses, yet a result line still appears; that line is what
        // the wait checks.
        rule.onNodeWithTag("capture_url").performTextInput("https://mastodon.valhalla.internal/")
        rule.onNodeWithTag("citadel_capture").performSemanticsAction(SemanticsActions.OnClick)
        // The line begins with the host followed by a separator; the wait ends once it appears.
        rule.waitUntil(10_000) { shows("mastodon.valhalla.internal/ · ") }
    }

    @Test
    fun byokWizardStoresTheNodeAndItsKeyThenShowsTheShell() {
        val activity = start()
        signIn()
        // Choosing BYOK and clearing the node label makes step 1 refuse to advance, with the
        // message asserted below.
        rule.onNodeWithTag("wizard_mode_byok").performClick()
        rule.onNodeWithTag("wizard_node_label").performTextClearance()
        rule.onNodeWithTag("wizard_next_1").performScrollTo().performClick()
        rule.onNodeWithText("Please name your BYOK node or switch to Phone-Only Mode.").assertExists()

        // After the label is filled in, step 1 passes, and the health URL is entered on step 2.
        rule.onNodeWithTag("wizard_node_label").performTextInput("Edge One")
        rule.onNodeWithTag("wizard_next_1").performScrollTo().performClick()
        rule.onNodeWithTag("wizard_node_url").performTextClearance()
        rule.onNodeWithTag("wizard_node_url").performTextInput("https://node-up.valhalla.test/health")
        rule.onNodeWithTag("wizard_next_2").performScrollTo().performClick()
        rule.onNodeWithTag("wizard_finish_button").performScrollTo().performClick()
        assertNonOwnerShell()

        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        // single() fails unless the wizard stored exactly one endpoint.
        val endpoint = runBlocking { ValhallaRepository().observeEdgeEndpoints(uid).first() }.single()
        assertEquals("Edge One" to "https://node-up.valhalla.test/health", endpoint.label to endpoint.url)
        // Read through the app's own vault: the view-model factory keeps the first test's
        // Application for the whole JVM, so the key is not under this test's Application.
        val key = ViewModelProvider(activity)[ValhallaViewModel::class.java].nodeKeyVault.getApiKey(endpoint.id)
        // The `== true` comparison also fails when no key was stored, since key is then null.
        assertEquals(true, key?.startsWith("valos_"))
    }

    @Test
    fun launchRouteIsMatchedCaseInsensitively() {
        returningUser()
        // The route extra is lower case, yet ODIN must be selected.
        start(Intent().putExtra(MainActivity.EXTRA_VALHALLA_ROUTE, "odin"))
        waitForTag("panel_odin")
        rule.onNodeWithTag(ValhallaRoute.ODIN.testTag).assertIsSelected()
    }

    @Test
    fun voiceFlagAloneOpensOdin() {
        returningUser()
        // Only the voice flag is set, with no route extra, and ODIN must still open.
        start(Intent().putExtra(MainActivity.EXTRA_VALHALLA_START_VOICE, true))
        waitForTag("panel_odin")
        rule.onNodeWithTag(ValhallaRoute.ODIN.testTag).assertIsSelected()
    }

    @Test
    fun execRequestIsIgnoredForNonOwners() {
        returningUser()
        // A non-owner asking for EXEC is sent to CITADEL instead, which must be the selected
        // entry.
        start(Intent().putExtra(MainActivity.EXTRA_VALHALLA_ROUTE, "EXEC"))
        waitForTag("panel_citadel")
        rule.onNodeWithTag(ValhallaRoute.CITADEL.testTag).assertIsSelected()
    }
}

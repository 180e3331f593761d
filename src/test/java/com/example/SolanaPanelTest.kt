/*
 * The SOLANA panel from the app's start, against the test host's ledgers and swap API: a new
 * wallet and a devnet airdrop, a transfer between two wallets, a malformed address and an
 * overdraft, a swap quote, a wallet app installed while the app was away, and a Google backup
 * restored only with its passphrase.
 */
package com.example

import android.content.pm.PackageInfo
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.example.crypto.Ed25519Solana
import com.example.data.DepinProfileRecord
import com.example.data.ValhallaRepository
import com.example.testing.FakeAndroidKeyStore
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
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
import org.robolectric.android.controller.ActivityController

/**
 * Drives the Solana panel through the Compose tree after launching MainActivity under Robolectric
 * for a signed-in user with onboarding complete. The tests are built from the same helpers: type
 * fills a field, tap confirms, waitFor polls for the status text or balance the panel shows, and
 * textOf reads a node's text back after scrolling to it. createWallet makes the new wallet the
 * active one and returns the address shown, and fundOnDevnet selects the devnet cluster before
 * creating and airdropping. The activity controller is kept so one test can take the activity
 * through pause and resume.
 */
@RunWith(RobolectricTestRunner::class)
class SolanaPanelTest {

    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * Kept from setup only for the lifecycle calls; the other tests work through the Compose rule.
     */
    private lateinit var activity: ActivityController<MainActivity>

    @Before
    fun returningUserOnTheSolanaPanel() {
        FakeAndroidKeyStore.install()
        FirebaseFirestore.getInstance().reset()
        val uid = FirebaseAuth.getInstance().signIn().uid
        runBlocking {
            ValhallaRepository().saveDepinProfile(DepinProfileRecord(userId = uid, onboardingComplete = true)).getOrThrow()
        }
        activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        waitFor { rule.onAllNodesWithTag("nav_solana").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithTag("nav_solana").performScrollTo().performClick()
        // The create button being in the tree shows the panel has composed.
        waitFor { rule.onAllNodesWithTag("sol_create_wallet").fetchSemanticsNodes().isNotEmpty() }
    }

    private fun waitFor(condition: () -> Boolean) = rule.waitUntil(20_000, condition)

    private fun shows(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    private fun listShows(text: String) = runCatching {
        rule.onNodeWithTag("solana_list").performScrollToNode(hasText(text, substring = true))
    }.isSuccess

    /** Taps a node of the list or of a dialog through its own action (the orb may cover it). */
    private fun tap(tag: String) {
        // Dialog nodes are not inside the list, so a failed scroll is ignored and the tag is then
        // looked up across the whole tree.
        runCatching { rule.onNodeWithTag("solana_list").performScrollToNode(hasTestTag(tag)) }
        rule.onNodeWithTag(tag).performSemanticsAction(SemanticsActions.OnClick)
    }

    private fun type(tag: String, text: String) {
        runCatching { rule.onNodeWithTag("solana_list").performScrollToNode(hasTestTag(tag)) }
        // Cleared first so the value replaces whatever an earlier step typed, since tests fill the
        // send fields more than once.
        rule.onNodeWithTag(tag).performTextClearance()
        rule.onNodeWithTag(tag).performTextInput(text)
    }

    private fun textOf(tag: String): String {
        rule.onNodeWithTag("solana_list").performScrollToNode(hasTestTag(tag))
        // Joins the node's text parts with joinToString's default ", "; unlike in tap, the scroll
        // here is not guarded, so a missing tag throws.
        return rule.onNodeWithTag(tag).fetchSemanticsNode().config[SemanticsProperties.Text].joinToString { it.text }
    }

    /**
     * True while the wallet's row can be scrolled to; a failed scroll means the wallet is gone
     * from the device.
     */
    private fun onDevice(address: String) = runCatching {
        rule.onNodeWithTag("solana_list").performScrollToNode(hasTestTag("sol_wallet_$address"))
    }.isSuccess

    /**
     * While the balance node is missing textOf throws, which becomes an empty string so waitFor
     * keeps polling.
     */
    private fun balance() = runCatching { textOf("sol_balance") }.getOrDefault("")

    /** Creates a wallet, which becomes the active one, and returns the address the panel shows. */
    private fun createWallet(label: String): String {
        type("sol_wallet_label", label)
        tap("sol_create_wallet")
        waitFor { shows("Wallet $label created.") }
        // Read back from the panel, so the address is the one the UI shows rather than one
        // computed here.
        return textOf("sol_active_address")
    }

    private fun fundOnDevnet(): String {
        // The cluster is picked first so the balance and airdrop go against devnet.
        tap("sol_cluster_DEVNET")
        val address = createWallet("Spending")
        waitFor { balance() == "0.000000 SOL" }
        tap("sol_airdrop")
        // Starting from 0.000000, the airdrop is expected to add exactly 1 SOL.
        waitFor { balance() == "1.000000 SOL" }
        return address
    }

    @Test
    fun aNewWalletShowsItsAddressAndADevnetAirdropRaisesItsBalance() {
        val address = fundOnDevnet()
        assertTrue(Ed25519Solana.isValidSolanaAddress(address))
        // The list shows both the address and the +1.000000 SOL credit.
        assertTrue(listShows(address))
        assertTrue(listShows("+1.000000 SOL"))
    }

    @Test
    fun solSentToASecondWalletMovesBothBalancesAndIsListed() {
        tap("sol_cluster_DEVNET")
        // Savings is created first; fundOnDevnet then creates Spending, which becomes active, so
        // the transfer goes from Spending to Savings.
        val savings = createWallet("Savings")
        fundOnDevnet()

        type("sol_send_to", savings)
        type("sol_send_amount", "0.1")
        tap("sol_send")
        // The sender pays the 0.1 SOL and the ledger's 5000-lamport fee.
        waitFor { balance() == "0.899995 SOL" }
        // The sender's history shows the amount plus the fee, 0.100005, as one debit.
        assertTrue(listShows("-0.100005 SOL"))

        // Switching the active wallet shows the receiver got exactly 0.1 SOL, with no fee taken on
        // its side.
        tap("sol_wallet_use_$savings")
        waitFor { balance() == "0.100000 SOL" }
        assertTrue(listShows("+0.100000 SOL"))
    }

    @Test
    fun aMalformedAddressIsRefusedAndAnOverdraftFailsWithTheLedgersError() {
        val address = fundOnDevnet()
        type("sol_send_to", "0xNotASolanaAddress")
        type("sol_send_amount", "0.1")
        tap("sol_send")
        // Base58 has no '0', so decoding fails on the first character of the address.
        waitFor { shows("Transfer failed: Invalid Base58 character '0'") }

        type("sol_send_to", address)
        // 5 SOL against a 1 SOL balance, sent to the wallet's own valid address, gets past address
        // decoding and is refused by the ledger's simulation.
        type("sol_send_amount", "5")
        tap("sol_send")
        waitFor { shows("Transfer failed: Transaction simulation failed: Error processing Instruction 0: custom program error: 0x1") }
        // The failed transfer left the balance untouched.
        assertEquals("1.000000 SOL", balance())
    }

    @Test
    fun aSwapQuoteIsPricedByTheAggregator() {
        type("sol_swap_amount", "1")
        tap("sol_swap_quote")
        // 1 SOL at 150 USDC, less the pool's 0.25% fee, through the USDC pool.
        waitFor { listShows("1.0 SOL → 149.625000 USDC") }
        // The quote result is expected to end with the route's label.
        assertTrue(textOf("sol_quote_result").endsWith("Whirlpool"))
    }

    @Test
    fun aWalletAppInstalledWhileTheAppWasAwayShowsOnResume() {
        // Before the install, the wallet app's row reports Not installed.
        assertTrue(listShows("Not installed"))
        shadowOf(activity.get().packageManager).installPackage(PackageInfo().apply { packageName = "app.phantom" })
        // Pause, stop, restart, start and resume on the same activity, with no new activity
        // created, is what the panel must react to.
        activity.pause().stop().restart().start().resume()
        waitFor { listShows("Installed · app.phantom") }
    }

    @Test
    fun aGoogleBackupRestoresTheSameWalletOnlyWithItsPassphrase() {
        val address = createWallet("Cold")
        tap("sol_google_backup_btn")
        type("sol_backup_passphrase_input", "valhalla-secret")
        type("sol_backup_confirm_input", "valhalla-secret")
        tap("sol_backup_confirm_btn")
        waitFor { shows("Wallet Cold backed up to your Google account.") }

        tap("sol_wallet_remove_$address")
        waitFor { !onDevice(address) }
        // The restore entry is tagged with the address's first six characters.
        tap("sol_google_restore_${address.take(6)}")
        type("sol_restore_passphrase_input", "short")
        tap("sol_restore_confirm_btn")
        // No wait: a 5-character passphrase is turned down by the dialog itself, before any
        // restore is tried.
        assertTrue(shows("Enter your Recovery Passphrase (6+ characters)."))
        type("sol_restore_passphrase_input", "wrong-passphrase")
        tap("sol_restore_confirm_btn")
        // A long enough but wrong passphrase passes the length rule and is refused as incorrect,
        // leaving the wallet off the device.
        waitFor { shows("Incorrect recovery passphrase") }
        assertFalse(onDevice(address))

        type("sol_restore_passphrase_input", "valhalla-secret")
        tap("sol_restore_confirm_btn")
        waitFor { shows("Wallet Cold restored.") }
        // The restored wallet becomes the active one, with the same address it had before removal.
        assertEquals(address, textOf("sol_active_address"))
    }
}

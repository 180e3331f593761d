/*
 * The XONK credits on the CITADEL page from the app's start: the Play packs and a purchase on this
 * machine (no Play Store: billing unavailable, nothing credited); the kill switch, on the runtime
 * bus and kept through a restart by the ledger; a metered job charged, then refused by a stopped
 * session; and purchases the test sets to paid, handed to the billing manager's purchase listener
 * with a test client that consumes: one the billing server refuses, one it verifies and is credited.
 */
package com.example

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.example.billing.XonkPlayBillingManager
import com.example.car.ValhallaRuntimeBus
import com.example.data.DepinProfileRecord
import com.example.data.ValhallaRepository
import com.example.data.XonkSessionState
import com.example.testing.FakeAndroidKeyStore
import com.example.testing.TestHost
import com.example.testing.FakePlayBillingClient
import com.example.ui.ValhallaViewModel
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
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
 * Exercises XONK credits on the CITADEL page against three records of state: the Compose tree,
 * ValhallaRuntimeBus's session state and the ledger the repository stores for the signed-in uid.
 * The bus is reached through its class, not an instance, so it persists across tests. For that
 * reason setup publishes a fresh active session before starting the activity, and teardown closes
 * the activity and publishes that state again. Purchases are driven by swapping a
 * FakePlayBillingClient into the view model's billing manager by reflection and calling its
 * purchase listener directly. TestHost sets the verify host's answer, and the test host reports
 * the requests it received.
 */
@RunWith(RobolectricTestRunner::class)
class XonkPanelTest {

    /**
     * The rule launches nothing itself. It drives whichever activity the controller currently
     * holds.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * Used only for the test host's bookkeeping requests, never by the app.
     */
    private val client = OkHttpClient()
    /**
     * Base URL of the test host. Its __received path lists the requests the host has recorded,
     * optionally filtered by host, and a DELETE to it clears them.
     */
    private val testHost = "https://testhost.valhalla.test"
    private lateinit var uid: String
    /**
     * Reassigned by start(), so teardown and the restart test close the current activity and
     * viewModel reaches the current one.
     */
    private lateinit var controller: ActivityController<MainActivity>

    @Before
    fun returningUserOnTheCitadelPage() {
        FakeAndroidKeyStore.install()
        FirebaseFirestore.getInstance().reset()
        uid = FirebaseAuth.getInstance().signIn().uid
        runBlocking { ValhallaRepository().saveDepinProfile(DepinProfileRecord(userId = uid, onboardingComplete = true)).getOrThrow() }
        // This published state is what the panel first shows as "10000 / 10000µ left". The other
        // tests' balances are computed from it.
        ValhallaRuntimeBus.publishXonk(XonkSessionState(true, 10_000, 0))
        start()
    }

    @After
    fun closeTheApp() {
        // Closing the activity before republishing keeps it from acting on the reset state, and
        // the next test starts from the same bus values.
        controller.pause().stop().destroy()
        ValhallaRuntimeBus.publishXonk(XonkSessionState(true, 10_000, 0))
    }

    private fun start() {
        // The CITADEL panel's tag marks the landing page as ready. No navigation click is needed.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        waitFor { rule.onAllNodesWithTag("panel_citadel").fetchSemanticsNodes().isNotEmpty() }
    }

    /**
     * Looked up on each access, so after a restart it returns the new activity's view model.
     */
    private val viewModel get() = ViewModelProvider(controller.get())[ValhallaViewModel::class.java]

    private fun waitFor(condition: () -> Boolean) = rule.waitUntil(20_000, condition)

    private fun shows(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /**
     * Scrolls the panel container until the tagged node is in view, so later lookups and clicks
     * don't miss nodes that are off screen.
     */
    private fun scrollTo(tag: String) = rule.onNodeWithTag("panel_citadel").performScrollToNode(hasTestTag(tag))

    private fun tap(tag: String) {
        scrollTo(tag)
        // Sending the OnClick semantics action instead of a touch does not depend on where the
        // node sits on screen.
        rule.onNodeWithTag(tag).performSemanticsAction(SemanticsActions.OnClick)
    }

    private fun remaining(text: String) {
        scrollTo("xonk_remaining")
        // runCatching turns a failed assert into false, so waitFor retries until the text matches
        // instead of failing at the first poll.
        waitFor { runCatching { rule.onNodeWithTag("xonk_remaining").assert(hasText(text, substring = true)) }.isSuccess }
    }

    /**
     * A null ledger means nothing has been stored yet, and callers read that as zero.
     */
    private fun ledger() = runBlocking { ValhallaRepository().observeXonkLedger(uid).first() }

    @Test
    fun thePacksShowAndBuyingOneOnThisMachineReportsBillingUnavailable() {
        // Scrolling to each pack's title throws if any DEFAULT_PACKS entry is missing from the
        // panel.
        XonkPlayBillingManager.DEFAULT_PACKS.forEach { rule.onNodeWithTag("panel_citadel").performScrollToNode(hasText(it.title)) }
        tap("xonk_buy_valos_xonk_credits_500k")
        waitFor { shows("Connecting to Google Play Billing") }
        scrollTo("xonk_billing_status")
        waitFor { shows("Billing service unavailable on device.") }
        // With billing unavailable, no credit reaches the balance, the view model's billing state
        // or the ledger.
        remaining("10000 / 10000µ left")
        assertEquals(0L, viewModel.playBillingState.value.totalPlayMicrosCredited)
        assertEquals(0L, ledger()?.totalMicrosCredited ?: 0L)
    }

    @Test
    fun stoppingTheSessionShowsItStoppedOnTheBusTooAndAfterARestart() {
        tap("xonk_toggle")
        waitFor { shows("STOPPED") }
        // The bus changes at once, but the ledger write lands later, so it is waited for.
        assertFalse(ValhallaRuntimeBus.xonkState.value.sessionActive)
        waitFor { ledger()?.sessionActive == false }

        // A new process: the bus starts afresh, the ledger restores the session. The app is closed
        // meanwhile (signed out), so the view models earlier tests left open can't save what they see.
        controller.pause().stop().destroy()
        FirebaseAuth.getInstance().signOut()
        // The bus is set active again with no user signed in. Idling the looper lets pending
        // main-thread work run before the next sign-in.
        ValhallaRuntimeBus.publishXonk(XonkSessionState(true, 10_000, 0))
        shadowOf(Looper.getMainLooper()).idle()
        FirebaseAuth.getInstance().signIn()
        start()
        scrollTo("xonk_state")
        // STOPPED can only come from the ledger here, since the bus was just set active.
        waitFor { shows("STOPPED") && shows("Resume XONK") }
        // The restored session is also pushed back onto the bus.
        assertFalse(ValhallaRuntimeBus.xonkState.value.sessionActive)
    }

    @Test
    fun aMeteredJobLowersTheRemainingCreditByItsPriceAndAStoppedSessionRefusesIt() {
        capture("https://mastodon.valhalla.internal/")
        // The capture costs 20µ, so 10000 − 20 = 9980 remain, and 20µ shows as spent today.
        remaining("9980 / 10000µ left · 20µ spent today")
        assertTrue(shows("SETTLED · Web DOM Capture · -20µ"))
        // The first capture must have finished, not just been charged, before the session is
        // stopped. Otherwise the URL check at the end could see a half-done result.
        waitFor { viewModel.playwrightCapture.value != null && !viewModel.isCapturing.value }

        tap("xonk_toggle")
        capture("https://10.0.0.1/")
        scrollTo("xonk_state")
        waitFor { shows("REFUSED · session stopped · Web DOM Capture · 0µ") }
        // The refused job is not charged: the balance stays 9980 and the stored capture still has
        // the first URL.
        remaining("9980 / 10000µ left")
        assertEquals("https://mastodon.valhalla.internal/", viewModel.playwrightCapture.value?.url)
    }

    private fun capture(url: String) {
        scrollTo("capture_url")
        rule.onNodeWithTag("capture_url").performTextClearance()
        rule.onNodeWithTag("capture_url").performTextInput(url)
        tap("citadel_capture")
    }

    @Test
    fun aPaidPurchaseIsVerifiedCreditedAndConsumedAndOneTheServerRefusesCreditsNothing() {
        // Reflection reaches the view model's private billingManager. Its client is replaced with
        // the fake, which records consumed tokens, and its own purchase listener is taken so
        // purchases can be fed to it directly.
        val manager = ValhallaViewModel::class.java.getDeclaredField("billingManager").apply { isAccessible = true }.get(viewModel)
        val playClient = FakePlayBillingClient()
        XonkPlayBillingManager::class.java.getDeclaredField("billingClient").apply { isAccessible = true }.set(manager, playClient)
        val listener = XonkPlayBillingManager::class.java.getDeclaredField("purchasesUpdatedListener")
            .apply { isAccessible = true }.get(manager) as PurchasesUpdatedListener
        val ok = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build()
        // purchaseState 0 is the purchased state in the billing library's purchase JSON. Each
        // purchase gets its own order id and token, so the posts can be told apart.
        fun paid(order: String, token: String) = Purchase(
            JSONObject().put("orderId", order).put("packageName", "com.example").put("productId", "valos_xonk_credits_500k")
                .put("purchaseTime", 1_700_000_000_000L).put("purchaseState", 0).put("purchaseToken", token).toString(),
            "test-signature",
        )
        // Clears the host's record of received requests, so the later list holds only this test's
        // two posts.
        client.newCall(Request.Builder().url("$testHost/__received").delete().build()).execute().close()

        // The 403 answer applies only around the first purchase. The finally block restores 200
        // even if the wait times out, so the second purchase and later tests are verified.
        TestHost.answers("verify.orbitpay.example", 403)
        try {
            listener.onPurchasesUpdated(ok, listOf(paid("GPA.1", "token-refused")))
            waitFor { shows("could not be verified yet (code 403)") }
        } finally {
            TestHost.answers("verify.orbitpay.example", 200)
        }
        // A refused purchase is neither consumed nor credited.
        assertTrue(playClient.consumedTokens.isEmpty())
        remaining("10000 / 10000µ left")

        listener.onPurchasesUpdated(ok, listOf(paid("GPA.2", "token-paid")))
        // 10000 at the start plus 500000 from the pack gives 510000. Both the remaining credit and
        // the cap rise by the pack's amount.
        remaining("510000 / 510000µ left")
        assertEquals(listOf("token-paid"), playClient.consumedTokens)
        assertTrue(shows("CREDITED · XONK Spark Pack · 500000µ"))
        val saved = ledger()!!
        assertEquals(500_000L, saved.totalMicrosCredited)
        assertEquals(1, saved.purchaseCount)
        // One purchase of this pack records 99 cents.
        assertEquals(99L, saved.totalPlayUsdCents)
        assertEquals(510_000, saved.dailyCapMicros)

        val posts = client.newCall(Request.Builder().url("$testHost/__received?host=verify.orbitpay.example").build()).execute()
            .use { JSONArray(it.body!!.string()) }
        // Both purchases reached the verify host in the order they were handed in, each carrying
        // its own token. The paid one also carries its order id.
        assertEquals(listOf("token-refused", "token-paid"), (0 until posts.length()).map { JSONObject(posts.getJSONObject(it).getString("body")).getString("purchaseToken") })
        assertEquals("GPA.2", JSONObject(posts.getJSONObject(1).getString("body")).getString("orderId"))
    }
}

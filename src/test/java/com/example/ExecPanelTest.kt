/*
 * The EXEC panel composed straight on the app's view model, behind the owner gate (the test
 * account is no owner, so no route leads there), against the test host: a slot's key stored,
 * sent to the slot's control plane and rotated, Odin's rotate tag ignored for a non-owner; the
 * QLoRA dataset of two messages, a note and a feed signal with its secrets redacted, exported and
 * dispatched to the trainer; and the profit snapshot from given receipts, ledger figures and a
 * purchase's telemetry, with the revenue probes; and the adoption audit of an address with a swap.
 */
package com.example

import android.os.Looper
import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import com.example.billing.PlayBillingUiState
import com.example.billing.PlayPackKind
import com.example.billing.XonkPlayApiReceipt
import com.example.car.ValhallaRuntimeBus
import com.example.crypto.Ed25519Solana
import com.example.crypto.ZkCryptoEngine
import com.example.data.DepinProfileRecord
import com.example.data.NoteTag
import com.example.data.ValhallaRepository
import com.example.data.XonkSessionState
import com.example.network.GlobalFeedItem
import com.example.network.GlobalFeedKind
import com.example.network.GlobalFeedSource
import com.example.network.OdinGestureKind
import com.example.security.ExecutiveControlKeySlot
import com.example.testing.FakeAndroidKeyStore
import com.example.testing.TestHost
import com.example.ui.ExecPanel
import com.example.ui.ValhallaViewModel
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import java.util.Base64
import kotlin.random.Random
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/**
 * Composes ExecPanel alone with setContent on the activity's view model. The panel is reached
 * without any navigation, and each test seeds the data it needs through the repository.
 */
@RunWith(RobolectricTestRunner::class)
class ExecPanelTest {

    @get:Rule
    val rule = createEmptyComposeRule()

    private val client = OkHttpClient()
    private val received = "https://testhost.valhalla.test/__received"
    /**
     * Seeds profiles, ledgers, messages, notes and telemetry straight into the store the panel
     * later reads.
     */
    private val repository = ValhallaRepository()
    private lateinit var uid: String
    private lateinit var viewModel: ValhallaViewModel

    @Before
    fun execPanelOnTheAppsViewModel() {
        FakeAndroidKeyStore.install()
        // The view-model factory keeps the Application it was first made with; each test has its own.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        // Firestore is reset before sign-in and seeding, so each test sees only the records it
        // writes.
        FirebaseFirestore.getInstance().reset()
        // The bus outlives a test: the session starts from the ledger alone.
        ValhallaRuntimeBus.publishXonk(XonkSessionState(true, 10_000, 0))
        uid = FirebaseAuth.getInstance().signIn().uid
        runBlocking {
            repository.saveDepinProfile(DepinProfileRecord(userId = uid, onboardingComplete = true)).getOrThrow()
            // The ledger's consumed figure, 2_000_000, is the one the profit test expects to see
            // as consumed XONK µ.
            repository.saveXonkLedger(uid, true, 10_000_000, 2_000_000, 500, 5_000_000, 0, 1).getOrThrow()
        }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        viewModel = ViewModelProvider(activity)[ValhallaViewModel::class.java]
        // setContent replaces the activity's UI with ExecPanel alone. The view model was taken
        // from the activity first, so the panel works on the same instance that tests call
        // directly.
        activity.setContent { ExecPanel(viewModel) }
        waitFor { rule.onAllNodesWithTag("panel_exec").fetchSemanticsNodes().isNotEmpty() }
        // The log is cleared after the activity is up, so requests made while it started do not
        // count. This lets the tests use single() on the logged requests.
        client.newCall(Request.Builder().url(received).delete().build()).execute().close()
    }

    /** Waits for [condition], running what the jobs back from Dispatchers.IO posted to the main looper. */
    private fun waitFor(condition: () -> Boolean) = rule.waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    private fun shows(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    private fun tap(tag: String) {
        // The panel is a scrolling list, so the button must be scrolled into composition before it
        // can be checked or clicked.
        rule.onNodeWithTag("panel_exec").performScrollToNode(hasTestTag(tag))
        // The EXEC buttons are off while a job runs.
        waitFor { runCatching { rule.onNodeWithTag(tag).assertIsEnabled() }.isSuccess }
        rule.onNodeWithTag(tag).performSemanticsAction(SemanticsActions.OnClick)
    }

    /**
     * Scrolls instead of using shows(), because a line below the visible rows is not composed yet.
     * performScrollToNode throws until a matching row exists.
     */
    private fun waitForText(text: String) = waitFor { runCatching { rule.onNodeWithTag("panel_exec").performScrollToNode(hasText(text, substring = true)) }.isSuccess }

    private fun receivedBy(host: String): List<JSONObject> =
        client.newCall(Request.Builder().url("$received?host=$host").build()).execute().use { response ->
            JSONArray(response.body!!.string()).let { list -> (0 until list.length()).map { list.getJSONObject(it) } }
        }

    /**
     * Header names are matched ignoring case. first() throws when the header is missing, which
     * fails the test.
     */
    private fun JSONObject.header(name: String) = getJSONObject("headers").let { h -> h.keys().asSequence().first { it.equals(name, true) }.let(h::getString) }

    /**
     * Reads the key the vault holds under the slot's vaultKeyId. This is the value that storing
     * and rotating change.
     */
    private fun vaulted(slot: ExecutiveControlKeySlot) = viewModel.nodeKeyVault.getApiKey(slot.vaultKeyId)

    @Test
    fun aSlotKeyIsStoredSentWithItsHeaderAndRotatedAndOdinsRotateTagIsIgnoredForANonOwner() {
        val slot = ExecutiveControlKeySlot.DEPIN_MASTER
        tap("slot_select_${slot.name}")
        rule.onNodeWithTag("panel_exec").performScrollToNode(hasTestTag("exec_slot_key"))
        rule.onNodeWithTag("exec_slot_key").performTextInput("fleet-master-0001")
        tap("exec_store_key")
        // The stored key is shown masked: "fleet-master-0001" keeps its first four and last four
        // characters, giving "flee…0001".
        waitForText("VAULTED: flee…0001")
        assertEquals("fleet-master-0001", vaulted(slot))

        tap("exec_control_send")
        waitForText("GET · HTTP 200")
        assertTrue(shows("X-API-Key sent"))
        // single() holds because setup cleared the log. It proves exactly one request went to the
        // slot's control plane, carrying the key.
        assertEquals("fleet-master-0001", receivedBy("space.platform.example").single().header("X-API-Key"))

        tap("exec_rotate_key")
        // Rotation writes a new key to the vault in the background, so the test waits for the
        // value to change before reading it.
        waitFor { vaulted(slot) != "fleet-master-0001" }
        val rotated = vaulted(slot)!!
        assertTrue(rotated.startsWith("valos_"))
        // The panel shows the new key's fingerprint as the view model's slot metadata records it.
        waitForText("SHA256 ${viewModel.execSlotMeta.value.getValue(slot).sha256Fingerprint}")

        viewModel.sendOdinMessage("Rotate it [ODIN_ACTION:ROTATE_NODE_KEY]")
        // A null streaming reply means the reply to the action-tagged message has finished. The
        // vault still holds the rotated key afterwards, so the tag changed nothing.
        waitFor { viewModel.odinStreamingReply.value == null }
        assertEquals(rotated, vaulted(slot))
    }

    @Test
    fun theDatasetOfTwoMessagesANoteAndASignalIsRedactedExportedAndDispatchedToTheTrainer() {
        runBlocking {
            repository.addOdinMessage(uid, "user", "Deploy with key sk-live0123456789abcdef").getOrThrow()
            Thread.sleep(5) // the reply's time comes after the question's
            repository.addOdinMessage(uid, "model", "Send Bearer tok.abc-123 to the gateway").getOrThrow()
            repository.createVaultNote(uid, "Edge runbook", "Rotate valos_depin_secret42 weekly", NoteTag.RUNBOOK).getOrThrow()
        }
        val item = GlobalFeedItem("n1", GlobalFeedKind.VIDEO, GlobalFeedSource.NASA, "Aurora", "", "NASA", "", "", tags = listOf("space"))
        // The boost gesture on a tagged item is the feed signal that becomes the dataset's DPO
        // sample.
        viewModel.recordGesture(item, OdinGestureKind.DOUBLE_TAP_BOOST, 0)
        // The trainer slot's key is stored before dispatch, and it returns below as the Bearer
        // token.
        viewModel.storeSlotKey(ExecutiveControlKeySlot.QLORA_TRAINER, "trainer-key-42")

        tap("qlora_build")
        // The two messages make one Odin sample, the note one vault sample and the signal one DPO
        // sample: 3 samples. Each message and the note held one secret, so 3 are redacted.
        waitForText("3 samples · Odin 1 · vault 1 · DPO 1 · pages 0 · 3 secrets redacted")
        val dataset = viewModel.qloraDataset.value!!
        // One JSONL line per sample, so three lines.
        assertEquals(3, dataset.jsonlPayload.lines().size)
        listOf("sk-live0123456789abcdef", "tok.abc-123", "valos_depin_secret42").forEach { assertFalse(it, it in dataset.jsonlPayload) }
        assertTrue("Rotate [REDACTED_SECRET] weekly" in dataset.jsonlPayload && "Aurora (Cosmos Archive) [space]" in dataset.jsonlPayload)

        tap("qlora_export")
        waitFor { viewModel.qloraExportFile.value != null }
        // The exported file holds exactly the payload that was built, byte for byte.
        assertEquals(dataset.jsonlPayload, viewModel.qloraExportFile.value!!.readText())

        tap("qlora_dispatch")
        waitForText("Dispatched · HTTP 202 · 3 samples")
        val post = receivedBy("trainer.example").single()
        assertEquals("Bearer trainer-key-42", post.header("Authorization"))
        val manifest = JSONObject(post.getString("body"))
        assertEquals(dataset.sha256Hex, manifest.getString("datasetSha256"))
        // The manifest names the dataset's hash, and its preview hashes to that same value, so the
        // preview carries the exact bytes the hash was taken over.
        assertEquals(ZkCryptoEngine.sha256Hex(manifest.getString("jsonlPreview")), dataset.sha256Hex)

        // The trainer answers 503 for the second dispatch. The finally restores 200 so the host is
        // healthy for later tests.
        TestHost.answers("trainer.example", 503)
        try {
            tap("qlora_dispatch")
            waitForText("Dispatch failed · HTTP 503")
        } finally {
            TestHost.answers("trainer.example", 200)
        }
    }

    @Test
    fun theProfitSnapshotCountsTheReceiptsAndLedgerAndProbesTheRevenueRoutesWithTheSlotKeys() {
        // The receipts the billing manager settled this session.
        val billing = ReflectionHelpers.getField<Any>(viewModel, "billingManager")
        // The billing manager and its state flow are private, so reflection writes the two
        // receipts into its UI state. The snapshot then reads them as settled this session.
        ReflectionHelpers.getField<MutableStateFlow<PlayBillingUiState>>(billing, "_uiState").value = PlayBillingUiState(
            apiReceipts = listOf(
                receipt("valos_xonk_credits_5m", PlayPackKind.XONK_CREDIT, 5_500_000, 0.0),
                receipt("valos_sol_network_starter", PlayPackKind.SOL_TOPUP, 250_000, 0.05),
            )
        )
        // A purchase's telemetry carries the credits it bought, which are no spend.
        runBlocking { repository.logTelemetryEvent(uid, "PLAY_XONK_PURCHASE", "play", "", 5_000_000, 499, 0L, true).getOrThrow() }
        // The XONK control key must be in its slot before the run, since the worker probe below
        // sends it as a Bearer token.
        viewModel.storeSlotKey(ExecutiveControlKeySlot.XONK_CONTROL, "xonk-admin")
        rule.onNodeWithTag("panel_exec").performScrollToNode(hasText("Store fee 30%"))
        // The fee chip is chosen before the run, so the snapshot is computed at 30%.
        rule.onNodeWithText("Store fee 30%").performSemanticsAction(SemanticsActions.OnClick)
        tap("exec_profit_run")

        // Receipts $4.99 + $9.99 outweigh the ledger's $5.00; 30% goes to the store.
        waitForText("Gross $14.98 · fees $4.49 (30%) · net $10.49")
        // Issued is the two receipts' micros, 5_500_000 + 250_000 = 5_750_000. Consumed is the
        // ledger's 2_000_000, and unspent is 5_750_000 − 2_000_000 = 3_750_000.
        assertTrue(shows("XONK µ issued 5750000 · consumed 2000000 · unspent 3750000"))
        // One credit pack and one SOL top-up, the latter carrying its 0.05 SOL.
        assertTrue(shows("Orders: 1 credit · 1 SOL (0.05 SOL)"))
        assertTrue(shows("Operating profit $10.09"))
        waitForText("XONK Worker orders · HTTP 200 · 25 orders")
        // The gateway's 401 is shown as the probe's result and does not fail the snapshot. Both
        // probe rows are awaited by scrolling.
        waitForText("Gateway /api/revenue · HTTP 401")
        assertEquals("Bearer xonk-admin", receivedBy("xonk-worker.example").single().header("Authorization"))
    }

    @Test
    fun theAdoptionAuditPricesEachSwapOfTheAddress() {
        val devnet = "https://api.devnet.solana.com"
        fun post(url: String, body: JSONObject) = client.newCall(
            Request.Builder().url(url).post(body.toString().toRequestBody("application/json".toMediaType())).build(),
        ).execute().use { JSONObject(it.body!!.string()) }
        fun rpc(method: String, vararg params: Any) =
            post(devnet, JSONObject().put("jsonrpc", "2.0").put("id", 1).put("method", method).put("params", JSONArray(params)))
        // A fresh random seed gives a new address each run, so the audit below finds this test's
        // one swap and nothing else.
        val seed = Random.nextBytes(32)
        val address = Ed25519Solana.encodeBase58(Ed25519Solana.derivePublicKey(seed))
        // 2_000_000_000 lamports is 2 SOL, enough to cover the 1 SOL swap and its fee.
        rpc("requestAirdrop", address, 2_000_000_000)
        // The swap API builds a swap of 1 SOL to USDC on mainnet; with devnet's blockhash it is
        // sent where the wallet has its SOL.
        val sol = "So11111111111111111111111111111111111111112"
        // The amount is in lamports, so 1_000_000_000 quotes 1 SOL.
        val quote = client.newCall(
            Request.Builder().url("https://lite-api.jup.ag/swap/v1/quote?inputMint=$sol&outputMint=EPjFWdd5AufqSSqeM2qN1xzybapC8G4wEGGkZwyTDt1v&amount=1000000000").build(),
        ).execute().use { JSONObject(it.body!!.string()) }
        val tx = Base64.getDecoder().decode(
            post("https://lite-api.jup.ag/swap/v1/swap", JSONObject().put("quoteResponse", quote).put("userPublicKey", address)).getString("swapTransaction"),
        )
        val blockhash = rpc("getLatestBlockhash").getJSONObject("result").getJSONObject("value").getString("blockhash")
        // Devnet's latest blockhash overwrites the bytes at this fixed offset of the built
        // transaction. It has to happen before signing, because the signature covers those bytes.
        Ed25519Solana.decodeBase58(blockhash).copyInto(tx, 1 + 64 + 4 + 1 + 4 * 32)
        val signed = Base64.getEncoder().encodeToString(Ed25519Solana.signSerializedSolanaTransaction(seed, tx))
        // getString("result") throws when the RPC answers with an error instead of a signature, so
        // a rejected swap fails the test here.
        rpc("sendTransaction", signed, JSONObject().put("encoding", "base64")).getString("result")

        // The view model is pointed at the same devnet endpoint the swap was sent to, so the audit
        // sees that swap.
        viewModel.setSolanaCustomRpc(devnet)
        viewModel.runAdoptionAudit(address, "SOL", "SOL")
        waitFor { viewModel.adoptionReport.value != null }
        // single() fails if the audit found no trade or more than one.
        val trade = viewModel.adoptionReport.value!!.recentSolTrades.single()
        // 1 SOL and the fee, at the price service's 150 USD.
        assertEquals("SELL" to 1.000005, trade.side to trade.solAmount)
        // 1.000005 SOL × 150 USD = 150.00075. The 1e-9 tolerance absorbs floating-point rounding.
        assertEquals(150.00075, trade.notionalUsd!!, 1e-9)
    }

    /**
     * The sku fills the first two fields and, with a "GPA." prefix, the fourth, so the two
     * receipts differ by sku, kind, micros and SOL amount.
     */
    private fun receipt(sku: String, kind: PlayPackKind, micros: Int, sol: Double) =
        XonkPlayApiReceipt(sku, sku, kind, "GPA.$sku", micros, sol, "", true, 200, "", "")
}

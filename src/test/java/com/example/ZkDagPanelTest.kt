/*
 * The ZK_DAG panel from the app's start: the DAG run over the user's probed node, LOKI's search
 * results and the signal lab's markets, the Groth16 and Merkle checks, and saving and deleting
 * ZK traces.
 */
package com.example

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasTestTag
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
import androidx.lifecycle.ViewModelProvider
import com.example.crypto.ZkCryptoEngine
import com.example.data.DepinProfileRecord
import com.example.data.ValhallaRepository
import com.example.testing.FakeAndroidKeyStore
import com.example.ui.ValhallaViewModel
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import java.security.MessageDigest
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

/**
 * Runs under Robolectric so that MainActivity, the main Looper and the Compose semantics tree all
 * run on the JVM inside one test process.
 */
@RunWith(RobolectricTestRunner::class)
class ZkDagPanelTest {

    /**
     * An empty compose rule hosts no content of its own. Each test launches MainActivity through
     * Robolectric, and the rule only finds and drives the nodes that activity composes.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * Set before every test by returningUser. The repository calls, and the Firestore path of the
     * seeded trace, store data under this uid.
     */
    private lateinit var uid: String

    /**
     * Builds a returning user: the keystore fake, a cleared Firestore, a sign-in, then a profile
     * marked onboardingComplete. The profile is written last, under the uid that the sign-in
     * returned.
     */
    @Before
    fun returningUser() {
        FakeAndroidKeyStore.install()
        FirebaseFirestore.getInstance().reset()
        uid = FirebaseAuth.getInstance().signIn().uid
        runBlocking {
            // getOrThrow makes a failed profile save fail the set-up at once, so no test runs
            // against a user without a profile.
            ValhallaRepository().saveDepinProfile(DepinProfileRecord(userId = uid, onboardingComplete = true)).getOrThrow()
        }
    }

    /**
     * Launches MainActivity, waits for the ZK_DAG nav entry, opens the panel and waits for its run
     * button. Returns the activity's ValhallaViewModel so tests can drive it and read its state
     * directly.
     */
    private fun openZkDag(): ValhallaViewModel {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The nav item may not be composed on the first frame, so the wait polls the semantics
        // tree until it appears.
        waitFor { rule.onAllNodesWithTag("nav_zk_dag").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithTag("nav_zk_dag").performScrollTo().performClick()
        waitFor { rule.onAllNodesWithTag("zk_run_dag").fetchSemanticsNodes().isNotEmpty() }
        // ViewModelProvider on the same activity returns the instance the screen already holds.
        // The state read here is the state the UI renders.
        return ViewModelProvider(activity)[ValhallaViewModel::class.java]
    }

    /**
     * All waits in this class share one 15 000 ms limit. waitUntil throws if the condition is
     * still false when that limit runs out.
     */
    private fun waitFor(condition: () -> Boolean) = rule.waitUntil(15_000, condition)

    /**
     * With substring = true, the check passes when any node's text contains the phrase, such as
     * "FLEET_1_UP" inside a longer status line.
     */
    private fun shows(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /**
     * Scrolls the lazy list tagged zk_list until a node with the tag is composed. Items outside
     * the viewport are not in the semantics tree until then, so tap and type call this first.
     */
    private fun scrollTo(tag: String) = rule.onNodeWithTag("zk_list").performScrollToNode(hasTestTag(tag))

    private fun tap(tag: String) {
        scrollTo(tag)
        // Invokes the OnClick semantics action directly rather than a touch, so the click does not
        // depend on where the node sits on screen.
        rule.onNodeWithTag(tag).performSemanticsAction(SemanticsActions.OnClick)
    }

    private fun type(tag: String, text: String) {
        scrollTo(tag)
        // The field is cleared before input so it ends up holding exactly the given text, not that
        // text appended to what was already there.
        rule.onNodeWithTag(tag).performTextClearance()
        rule.onNodeWithTag(tag).performTextInput(text)
    }

    /**
     * Reads the Text semantics of every trace title in tree order and joins each node's text parts
     * into one string. The result compares against the titles in the order they are displayed.
     */
    private fun traceTitles() = rule.onAllNodesWithTag("zk_trace_title").fetchSemanticsNodes()
        .map { node -> node.config[SemanticsProperties.Text].joinToString() }

    @Test
    fun dagRunProbesTheUsersNodeVerifiesLokiAndTheSignalLabAndShowsItsCountAndMerkleRoot() {
        // Registers one health endpoint before the panel opens, so the DAG run has a node of the
        // user's to probe. The test expects it reported as FLEET_1_UP.
        runBlocking { ValhallaRepository().addEdgeEndpoint(uid, "Up node", "https://node-up.valhalla.test/health").getOrThrow() }
        val viewModel = openZkDag()
        // Search and signal refresh are started from the view model so their results exist before
        // the DAG runs over them.
        viewModel.runLokiSearch("aurora")
        viewModel.refreshKalshiSignals()
        waitFor {
            // Idling the main looper inside each poll lets posted work finish and update the state
            // flows while the wait checks them.
            shadowOf(Looper.getMainLooper()).idle()
            // lokiResults is nullable, so isNullOrEmpty covers both the unset and the empty case.
            !viewModel.lokiResults.value.isNullOrEmpty() && viewModel.kalshiSignals.value.isNotEmpty()
        }
        rule.onNodeWithTag("nav_zk_dag").performScrollTo().performClick()
        tap("zk_run_dag")
        waitFor { shows("FLEET_1_UP") }
        val snapshot = viewModel.dagSnapshot.value!!
        // The expected root is recomputed from the snapshot itself. Each node contributes one leaf
        // "id=digest" in snapshot order, so the text shown must equal the engine's RFC 9162 root
        // over those same leaves.
        val root = ZkCryptoEngine.computeRfc9162MerkleRoot(snapshot.nodes.map { "${it.spec.id}=${it.pqStateDigest}" })
        assertEquals(7, snapshot.nodes.size)
        // single() fails if the text appears on no node or on more than one, so the count is shown
        // exactly once.
        rule.onAllNodesWithText("of 7 nodes verified", substring = true).fetchSemanticsNodes().single()
        rule.onAllNodesWithText("Merkle root $root").fetchSemanticsNodes().single()
        // Both layers must read VERIFIED. This rests on the LOKI results and signal markets loaded
        // before the run.
        assertTrue(shows("L1 Loki Tracer · Web Indexer · VERIFIED") && shows("L2 Signal Lab · Signal Feed · VERIFIED"))
    }

    @Test
    fun groth16JsonIsNeverVerifiedWithoutAPairingCheckAndFailsWithTheEnginesReasonWhenAPointIsMissing() {
        val viewModel = openZkDag()
        // Runs the check on whatever JSON the input field already holds. That JSON is well-formed,
        // yet the report must stay unverified because no verification key is available.
        tap("zk_verify_groth16")
        waitFor { shows("Groth16 proof well-formed, not verified: no verification key for the pairing check · protocol=groth16 · curve=bn128 · publicSignals=2") }
        assertFalse(viewModel.groth16Report.value!!.valid)
        // This JSON has pi_a and pi_b but no pi_c, so it fails the arity check before any pairing
        // step. The engine's reason is shown verbatim.
        type("zk_groth16_input", """{"protocol":"groth16","pi_a":["1","2","1"],"pi_b":[["1","2"],["3","4"]]}""")
        tap("zk_verify_groth16")
        waitFor { shows("Invalid Groth16 arity: expected pi_a, pi_b, pi_c point arrays.") }
    }

    @Test
    fun merkleLeavesMatchTheirRootAndNotAnother() {
        // Concatenates all the parts into one byte array and hashes the result once with SHA-256.
        fun sha256(vararg parts: ByteArray) = MessageDigest.getInstance("SHA-256").digest(parts.reduce(ByteArray::plus))
        // Leaf hash as in RFC 9162: a 0x00 prefix byte followed by the leaf's UTF-8 bytes.
        fun leaf(s: String) = sha256(byteArrayOf(0), s.toByteArray())
        // Interior nodes use a 0x01 prefix. With three leaves the tree splits at 2, the largest
        // power of two below 3, so the root is H(1 ‖ H(1 ‖ a ‖ b) ‖ c).
        val root = sha256(byteArrayOf(1), sha256(byteArrayOf(1), leaf("a"), leaf("b")), leaf("c"))
            .joinToString("") { "%02x".format(it) }
        openZkDag()
        // Leaves are entered one per line, so "a\nb\nc" yields the three leaves a, b and c in that
        // order.
        type("zk_merkle_leaves", "a\nb\nc")
        type("zk_merkle_root", root)
        tap("zk_verify_merkle")
        waitFor { shows("RFC 9162 Consistency MATCH across 3 leaves") }
        // The reversed hex string serves as a wrong root for the mismatch case.
        type("zk_merkle_root", root.reversed())
        tap("zk_verify_merkle")
        // The message shows the first 12 hex characters of each root: the typed root as expected
        // and the computed root as got.
        waitFor { shows("RFC 9162 Root MISMATCH: expected ${root.reversed().take(12)}…, got ${root.take(12)}…") }
    }

    @Test
    fun savedTraceIsListedNewestFirstThenDeleted() {
        // Seeds a trace stamped 3600 seconds in the past, so a trace saved now must sort ahead of
        // it.
        FirebaseFirestore.getInstance().collection("users").document(uid).collection("zkTraces").document("older").set(
            mapOf(
                "userId" to uid, "title" to "Older trace", "proofKind" to "DAG_RUN", "status" to "VERIFIED",
                "rootHash" to "ab", "summary" to "", "dagNodeCount" to 7, "createdAt" to Timestamp(Timestamp.now().seconds - 3600, 0),
            ),
        )
        openZkDag()
        tap("zk_verify_groth16")
        waitFor { rule.onAllNodesWithTag("zk_groth16_save").fetchSemanticsNodes().isNotEmpty() }
        // The save button appears only once a Groth16 report exists. The wait above ensures the
        // check has finished before saving.
        tap("zk_groth16_save")
        // Scrolls to the seeded trace so that both titles are composed before they are read.
        scrollTo("zk_trace_older")
        waitFor { traceTitles() == listOf("Groth16 check", "Older trace") }

        // Takes the first emission of the stream and its first element, which the title order
        // above shows is the newest, just-saved trace.
        val saved = runBlocking { ValhallaRepository().observeZkTraces(uid).first() }.first()
        // The default input gives an unverified report, so the trace is stored as FAILED with kind
        // GROTH16.
        assertEquals("FAILED" to "GROTH16", saved.status to saved.proofKind)
        // Each delete button's tag ends with the trace id, so the tag is built from the stored
        // trace.
        tap("zk_trace_delete_${saved.id}")
        waitFor { traceTitles() == listOf("Older trace") }
    }
}

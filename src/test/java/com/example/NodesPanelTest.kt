/*
 * The NODES panel from the app's start, against the test host: endpoints added and probed, a URL
 * the guard refuses, pausing the fleet, the orb's double tap and long press, the relay's signed
 * beacon and a Bluetooth packet to a paired peer.
 */
package com.example

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothManager
import android.content.Context
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.test.core.app.ApplicationProvider
import com.example.data.DepinProfileRecord
import com.example.data.ValhallaRepository
import com.example.testing.FakeAndroidKeyStore
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NodesPanelTest {

    @get:Rule
    val rule = createEmptyComposeRule()

    private val context: Context get() = ApplicationProvider.getApplicationContext()

    @Before
    fun returningUserOnTheNodesPanel() {
        FakeAndroidKeyStore.install()
        FirebaseFirestore.getInstance().reset()
        val uid = FirebaseAuth.getInstance().signIn().uid
        runBlocking {
            ValhallaRepository().saveDepinProfile(DepinProfileRecord(userId = uid, onboardingComplete = true)).getOrThrow()
        }
    }

    private fun openNodes() {
        // The activity is launched without an intent. The test waits for the navigation entry and
        // then for the add-endpoint button, which shows that the NODES panel is open.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        waitFor { rule.onAllNodesWithTag("nav_nodes").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithTag("nav_nodes").performScrollTo().performClick()
        waitFor { rule.onAllNodesWithTag("nodes_add_endpoint").fetchSemanticsNodes().isNotEmpty() }
    }

    private fun waitFor(condition: () -> Boolean) = rule.waitUntil(15_000, condition)

    /**
     * Items further down a lazy list are not composed until scrolled to, so this must run before a
     * tag in the list is clicked.
     */
    private fun scrollTo(tag: String) = rule.onNodeWithTag("nodes_list").performScrollToNode(hasTestTag(tag))

    private fun shows(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /** Whether the panel holds the text, scrolling its list to it. */
    private fun listShows(text: String) = runCatching {
        rule.onNodeWithTag("nodes_list").performScrollToNode(hasText(text, substring = true))
    }.isSuccess

    private fun addEndpoint(label: String, url: String) {
        rule.onNodeWithTag("nodes_add_endpoint").performClick()
        rule.onNodeWithTag("endpoint_label").performTextInput(label)
        // The URL field is cleared before typing so that any text it starts with is replaced
        // rather than added to.
        rule.onNodeWithTag("endpoint_url").performTextClearance()
        rule.onNodeWithTag("endpoint_url").performTextInput(url)
        rule.onNodeWithTag("endpoint_save").performClick()
        // Waiting for the URL to be shown ensures the endpoint was saved before the next one is
        // added.
        waitFor { shows(url) }
    }

    @Test
    fun endpointsAreProbedThroughTheTestHostAndPausedTogether() {
        openNodes()
        addEndpoint("Up node", "https://node-up.valhalla.test/health")
        addEndpoint("Down node", "https://node-down.valhalla.test/health")
        // A loopback address is saved like any other endpoint; it is refused only when probed.
        addEndpoint("Local node", "https://127.0.0.1/")

        rule.onNodeWithTag("nodes_probe_all").performClick()
        waitFor {
            // The three endpoints give three different outcomes: HTTP 200, HTTP 503, and a guard
            // refusal that names the blocked host.
            listShows("UP · HTTP 200") && listShows("DOWN · HTTP 503") &&
                listShows("DOWN · Local, private, or metadata hostnames are blocked (127.0.0.1)")
        }
        waitFor { listShows("nodes verified") }

        scrollTo("fleet_pause")
        // Pausing the fleet must disable all three stored endpoints, as the snackbar text and the
        // stored enabled flags both show.
        rule.onNodeWithTag("fleet_pause").performClick()
        waitFor { shows("Fleet paused: 3 DePIN nodes halted.") }
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        assertEquals(listOf(false, false, false), runBlocking { ValhallaRepository().observeEdgeEndpoints(uid).first() }.map { it.enabled })
        waitFor { listShows("· Paused") }
    }

    @Test
    fun doubleTapOnTheOrbProbesAllNodes() {
        openNodes()
        addEndpoint("Up node", "https://node-up.valhalla.test/health")
        // A double tap on the orb probes every node, as the snackbar confirms.
        rule.onNodeWithTag("odin_orb").performTouchInput { doubleClick() }
        waitFor { shows("Probing all ValhallaOS nodes") }
        // The double tap's first tap has already opened ODIN, as a single tap does; the snackbar
        // stands above the navigation bar, which stays tappable.
        rule.onNodeWithTag("nav_nodes").performScrollTo().performClick()
        // Back on NODES, the probe result for the single endpoint must be listed.
        waitFor { listShows("UP · HTTP 200") }
    }

    @Test
    fun holdingTheOrbStillOpensTheControlDeck() {
        openNodes()
        // The finger goes down at the orb's center and is held there.
        rule.onNodeWithTag("odin_orb").performTouchInput { down(center) }
        // No event follows a finger held still; the long-press timeout alone opens the deck.
        rule.mainClock.advanceTimeBy(1_000)
        waitFor { rule.onAllNodesWithTag("deck_sign_out").fetchSemanticsNodes().isNotEmpty() }
        // Lifting the finger ends the gesture, so no touch is left pending when the test ends.
        rule.onNodeWithTag("odin_orb").performTouchInput { up() }
    }

    @Test
    fun relayBeaconReachesTheTestHostSignedAndEarnsCredits() {
        val client = OkHttpClient()
        val received = "https://testhost.valhalla.test/__received"
        // The log is cleared before launch, so the last logged entry can only come from this
        // test's beacon.
        client.newCall(Request.Builder().url(received).delete().build()).execute().close()
        openNodes()
        scrollTo("relay_beacon")
        rule.onNodeWithTag("relay_beacon").performClick()
        // The wait accepts either of two credit totals as a sign that credits were earned.
        waitFor { shows("6 credits") || shows("10 credits") }

        // The log is filtered by host, and the last entry is the most recent request to the relay.
        val log = client.newCall(Request.Builder().url("$received?host=relay.example").build()).execute().use {
            JSONArray(it.body!!.string())
        }
        val beacon = log.getJSONObject(log.length() - 1)
        assertEquals("HEAD", beacon.getString("method"))
        // Header names are lowercased, so the lookups below do not depend on how the names were
        // cased when sent.
        val headers = beacon.getJSONObject("headers").let { h -> h.keys().asSequence().associate { it.lowercase() to h.getString(it) } }
        assertTrue(headers.getValue("x-valos-micronode").startsWith("mn-"))
        // The signature header must not carry the unsigned value.
        assertNotEquals("unsigned-local", headers.getValue("x-valos-pq-sig"))
    }

    @Test
    fun bluetoothSendToAPairedPeerWritesATransferLogEntry() {
        val app = context as Application
        // The permissions are granted, the adapter is enabled and a named peer is paired before
        // openNodes, so the panel lists the peer when it first composes.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE)
        val adapter = context.getSystemService(BluetoothManager::class.java)!!.adapter
        shadowOf(adapter).setEnabled(true)
        val peer = adapter.getRemoteDevice("00:11:22:33:44:55")
        shadowOf(peer).setName("Mesh Peer")
        shadowOf(adapter).setBondedDevices(setOf(peer))

        openNodes()
        scrollTo("bt_send_00:11:22:33:44:55")
        // The orb floats over the list's right edge, so the tap goes to the button's own action.
        rule.onNodeWithTag("bt_send_00:11:22:33:44:55").performSemanticsAction(SemanticsActions.OnClick)
        // A transmit entry in the Bluetooth log, together with the peer's name, shows that the
        // send was recorded.
        waitFor { rule.onAllNodesWithTag("bt_log_TX").fetchSemanticsNodes().isNotEmpty() }
        assertTrue(shows("Mesh Peer"))
    }
}

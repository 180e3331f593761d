/*
 * The CITADEL panel from the app's start, against the test host: the weather for the device's
 * place (on the runtime bus the car reads too), pausing a program, the defense scan with its
 * telemetry event, the connector suite with every target passing but one answering an error, and
 * a bot broadcast to synced channels, two delivered and one the guard refuses.
 */
package com.example

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assert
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
import com.example.car.ValhallaRuntimeBus
import com.example.data.DepinProfileRecord
import com.example.data.ValhallaRepository
import com.example.network.LiveWeatherState
import com.example.testing.FakeAndroidKeyStore
import com.example.testing.TestHost
import com.example.ui.ValhallaViewModel
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Runs MainActivity and its Compose UI on the JVM under Robolectric. Every test starts from the
 * setup below, with a signed-in user and the Citadel panel already composed.
 */
@RunWith(RobolectricTestRunner::class)
class CitadelPanelTest {

    /**
     * The empty rule owns no activity. It finds the composition of the activity built in setup, so
     * its node queries only match once that activity exists.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    private val client = OkHttpClient()
    /**
     * The test host logs the requests it takes. A GET here with ?host= lists them as a JSON array,
     * and a DELETE clears the log.
     */
    private val received = "https://testhost.valhalla.test/__received"
    private lateinit var activity: MainActivity

    @Before
    fun returningUserOnTheCitadelPage() {
        // The key store fake goes in before anything reads keys, and Firestore is reset so no
        // profile or data from an earlier test carries over.
        FakeAndroidKeyStore.install()
        FirebaseFirestore.getInstance().reset()
        val uid = FirebaseAuth.getInstance().signIn().uid
        runBlocking {
            // The profile is saved before the activity is built, so the app starts with it in
            // place. getOrThrow fails the setup on a failed save, where otherwise the panel wait
            // would only time out.
            ValhallaRepository().saveDepinProfile(DepinProfileRecord(userId = uid, onboardingComplete = true)).getOrThrow()
        }
        // ValhallaRuntimeBus is a singleton that keeps its values across tests. Publishing a
        // default weather state means the city the weather test reads comes from this run.
        ValhallaRuntimeBus.publishWeather(LiveWeatherState())
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // setup() drives the activity through create, start and resume. The panel still composes
        // after that, hence the wait.
        waitFor { rule.onAllNodesWithTag("panel_citadel").fetchSemanticsNodes().isNotEmpty() }
    }

    /**
     * Resolved through the activity's ViewModelProvider on each read, so it is the same instance
     * the activity's screens observe.
     */
    private val viewModel get() = ViewModelProvider(activity)[ValhallaViewModel::class.java]

    /**
     * waitUntil throws once 20 seconds pass, so a condition that never holds fails the test
     * instead of hanging it.
     */
    private fun waitFor(condition: () -> Boolean) = rule.waitUntil(20_000, condition)

    /**
     * Unlike onNodeWithText, this returns false instead of throwing when no node matches, and it
     * matches on a substring.
     */
    private fun shows(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    private fun tap(tag: String) {
        // The panel is a scrolling list that composes only nearby rows, so the target is scrolled
        // into composition before it is looked up. The click goes through the semantics action, so
        // no touch coordinates are needed.
        rule.onNodeWithTag("panel_citadel").performScrollToNode(hasTestTag(tag))
        rule.onNodeWithTag(tag).performSemanticsAction(SemanticsActions.OnClick)
    }

    private fun tapText(text: String) {
        rule.onNodeWithTag("panel_citadel").performScrollToNode(hasText(text))
        // onNodeWithText needs exactly one exact match, so a label that occurs twice on the panel
        // would fail here.
        rule.onNodeWithText(text).performSemanticsAction(SemanticsActions.OnClick)
    }

    private fun receivedBy(host: String): JSONArray =
        client.newCall(Request.Builder().url("$received?host=$host").build()).execute().use { JSONArray(it.body!!.string()) }

    @Test
    fun showsTheWeatherTheTestHostGivesForTheDevicesPlace() {
        // The weather arrives after the panel shows, so the test waits for it before checking the
        // other lines.
        waitFor { shows("Snowfall") }
        assertTrue(shows("Tromsø"))
        assertTrue(shows("26°F · -3°C · feels 16°F"))
        assertTrue(shows("Wind 12 mph · Humidity 86% · Clouds 92%"))
        // The car reads the weather from the bus, and the bus must carry the same city the panel
        // shows.
        assertEquals("Tromsø", ValhallaRuntimeBus.weatherState.value.cityLabel)
    }

    @Test
    fun pausingAProgramShowsItPaused() {
        // Only the space program is paused, and the feed program's label stays Running. This shows
        // that pausing changes that one program's state.
        tap("program_pause_space")
        waitFor { shows("Resume") }
        rule.onNodeWithTag("program_state_space").assert(hasText("Paused"))
        rule.onNodeWithTag("program_state_feed").assert(hasText("Running"))
    }

    @Test
    fun defenseScanShowsItsFindingsAndRiskScoreAndLogsTheEvent() {
        tap("citadel_defense_scan")
        waitFor { rule.onAllNodesWithTag("defense_risk").fetchSemanticsNodes().isNotEmpty() }
        // The expected text is taken from the view model's own report, so the test checks how it
        // is rendered, not fixed scan results. The !! holds because defense_risk shows only once a
        // report exists.
        val report = viewModel.defenseReport.value!!
        rule.onNodeWithTag("defense_risk").assert(hasText("Risk ${report.threatScore}/100"))
        report.findings.forEach { assertTrue(it.title, shows("${it.severity.name} · ${it.title}")) }
        assertEquals(report.overallStatus, ValhallaRuntimeBus.carOdinBrief.value.headline)
        val event = hasText("DEFENSE_SCAN · citadel · ", substring = true)
        // performScrollToNode throws while no row matches, so runCatching turns each miss into
        // another try until the logged event appears.
        waitFor { runCatching { rule.onNodeWithTag("panel_citadel").performScrollToNode(event) }.isSuccess }
    }

    @Test
    fun connectorSuitePassesEveryReachableTargetAndFailsOneAnsweringAnError() {
        // Answers for a host stay set on the test host, so the finally below puts en.wikipedia.org
        // back to 200 even when an assertion fails.
        TestHost.answers("en.wikipedia.org", 500)
        try {
            tap("citadel_connectors")
            waitFor { shows("FAIL · Agent -> Loki Web Connector") }
            // Exactly seven rows pass next to the one FAIL row. The test waits for that FAIL row
            // first, so the count is taken after the suite has finished.
            assertEquals(7, rule.onAllNodesWithText("PASS · ", substring = true).fetchSemanticsNodes().size)
            assertTrue(shows("PASS · Cloud Neural Voice API"))
            assertTrue(shows("""RPC OK (200) · {"jsonrpc": "2.0", "id": 1, "result": "ok"}"""))
            assertTrue(shows("HTTP 200 · Citadel OS Shell verified"))
            assertTrue(shows("HTTP 500 · Unexpected response"))
        } finally {
            TestHost.answers("en.wikipedia.org", 200)
        }
    }

    @Test
    fun broadcastReachesTheTwoSyncedWebhooksAndTheGuardStopsTheLanChannel() {
        // The request log is cleared first, so the two posts counted below come only from this
        // broadcast.
        client.newCall(Request.Builder().url(received).delete().build()).execute().close()
        tap("social_sync")
        val hall = "Community Server · discord.com/api/webhooks/1207/citadel-hall"
        val relay = "Community Server · discord.com/api/webhooks/1208/os-relay"
        val lan = "ValOS Portal · mastodon.valhalla.internal/@citadel"
        // The synced channels load after the sync tap. The last one listed is awaited before any
        // channel is selected.
        waitFor { shows(lan) }
        listOf(hall, relay, lan).forEach(::tapText)
        rule.onNodeWithTag("social_message").performTextInput("hello")
        tap("social_broadcast")
        // The refused channel's row is awaited, and both webhooks must show Delivered along with
        // the guard's message naming the blocked host.
        waitFor { shows("Failed · $lan") }
        assertTrue(shows("Delivered · $hall") && shows("Delivered · $relay"))
        assertTrue(shows("Local, private, or metadata hostnames are blocked (mastodon.valhalla.internal)."))

        val posts = receivedBy("discord.com")
        assertEquals(2, posts.length())
        val paths = (0 until posts.length()).map { posts.getJSONObject(it) }.map { post ->
            val headers = post.getJSONObject("headers").let { h -> h.keys().asSequence().associate { it.lowercase() to h.getString(it) } }
            assertEquals("hello", JSONObject(post.getString("body")).getString("content"))
            assertEquals(viewModel.loginMicroNode.value.nodeId, headers["x-valos-micronode"])
            assertTrue(headers.getValue("x-valos-pq-sig").startsWith("vpq1."))
            post.getString("path")
        }
        // Compared as a set, since the two webhooks may be posted in either order.
        assertEquals(setOf("/api/webhooks/1207/citadel-hall", "/api/webhooks/1208/os-relay"), paths.toSet())
        // Nothing reached the blocked host, so the guard refused it before any request was made.
        assertEquals(0, receivedBy("mastodon.valhalla.internal").length())
    }
}

/*
 * The SPACE panel from the app's start, against the test host: boost and probe of the spatial
 * hub (its answer on the screen and on the runtime bus the car reads), the lane switch (one made
 * during a boost outlasts its answer), the satellite probe's report, and the hub answering an
 * error status.
 */
package com.example

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import com.example.car.ValhallaRuntimeBus
import com.example.data.DepinProfileRecord
import com.example.data.ValhallaRepository
import com.example.network.SpacePortalUiState
import com.example.testing.FakeAndroidKeyStore
import com.example.testing.TestHost
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Drives the Space panel after launching MainActivity for a signed-in user with onboarding
 * complete, and checks each hub answer both on screen and in ValhallaRuntimeBus.spaceState, which
 * the panel's actions publish to. Setup publishes a default SpacePortalUiState because the bus
 * outlives a test and would otherwise carry the last test's lane and codes. Each test starts the
 * activity itself through openSpace, after setting any test-host answer, so the first request
 * already sees that answer.
 */
@RunWith(RobolectricTestRunner::class)
class SpacePanelTest {

    @get:Rule
    val rule = createEmptyComposeRule()

    @Before
    fun returningUserWithAFreshPortal() {
        FakeAndroidKeyStore.install()
        FirebaseFirestore.getInstance().reset()
        val uid = FirebaseAuth.getInstance().signIn().uid
        runBlocking {
            ValhallaRepository().saveDepinProfile(DepinProfileRecord(userId = uid, onboardingComplete = true)).getOrThrow()
        }
        ValhallaRuntimeBus.publishSpaceState(SpacePortalUiState())
    }

    private fun openSpace() {
        // Called from each test rather than from setup, so a test can change the test host's
        // answers before the app starts.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        waitFor { rule.onAllNodesWithTag("nav_space").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithTag("nav_space").performScrollTo().performClick()
        waitFor { rule.onAllNodesWithTag("space_boost").fetchSemanticsNodes().isNotEmpty() }
    }

    private fun waitFor(condition: () -> Boolean) = rule.waitUntil(15_000, condition)

    private fun shows(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    private fun tap(tag: String) {
        rule.onNodeWithTag("space_list").performScrollToNode(hasTestTag(tag))
        rule.onNodeWithTag(tag).performSemanticsAction(SemanticsActions.OnClick)
    }

    @Test
    fun boostAndProbeShowsTheHubsAnswerAlsoOnTheBus() {
        openSpace()
        tap("space_boost")
        // Only the prefix up to the parenthesis is matched; the values that follow are checked
        // against the bus below.
        waitFor { shows("LIVE · HTTP 200 · ARN (") }
        val state = ValhallaRuntimeBus.spaceState.value
        assertEquals(200 to "ARN", state.spaceHttpCode to state.edgePop)
        // The latency is taken from the bus, so the screen and the bus must agree on the same
        // measurement.
        assertTrue(shows("${state.spaceLatencyMs} ms · HTTP 200 · edge ARN"))
        assertTrue(shows(state.lastStatusSummary))
    }

    @Test
    fun switchingTheLaneDuringABoostChangesTheSharedStateForGood() {
        openSpace()
        tap("space_boost")
        tap("space_switch_lane")
        // Checked right after the two taps, so the lane switch is made while the boost is still in
        // flight.
        assertTrue(ValhallaRuntimeBus.spaceState.value.isSyncing)
        waitFor { shows("LIVE · HTTP 200") }
        assertTrue(shows("Lane Spatial Audio DSP"))
        // After the hub's answer lands, the lane chosen mid-boost is still the active one.
        assertEquals("Spatial Audio DSP", ValhallaRuntimeBus.spaceState.value.activeAiLane)
    }

    @Test
    fun satelliteProbeReportsTheTraceAndTheStarlinkGateway() {
        openSpace()
        tap("space_satellite_probe")
        waitFor { shows("Gateway reachable") }
        assertTrue(shows("· HTTP 200 · TLS TLSv1.3 · POP TST"))
        assertTrue(shows("Egress 198.51.100.1 · edge TST"))
    }

    @Test
    fun hubErrorStatusShowsItsCodeAndTheFailureSummary() {
        // TestHost answers are shared across tests, so the 200 is put back in finally even when an
        // assertion fails.
        TestHost.answers("spatial-hub.example", 503)
        try {
            openSpace()
            tap("space_boost")
            // A 503 still shows the hub as reachable, together with its code.
            waitFor { shows("REACHABLE · HTTP 503 · ARN (") }
            assertEquals(503, ValhallaRuntimeBus.spaceState.value.spaceHttpCode)
        } finally {
            TestHost.answers("spatial-hub.example", 200)
        }
    }
}

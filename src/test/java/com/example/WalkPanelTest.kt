/*
 * The WALK panel from the app's start: the embedded engine page is loaded, the control console
 * and the control deck's performance mode reach it as script calls, and its bridge calls update
 * the HUD and the error overlay, which Reset clears; a reloaded page gets the current mode.
 * Robolectric's WebView records the loads and script calls.
 */
package com.example

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.example.data.DepinProfileRecord
import com.example.data.ValhallaRepository
import com.example.testing.FakeAndroidKeyStore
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
import org.robolectric.Shadows.shadowOf

/**
 * Builds MainActivity under Robolectric, opens WALK and finds the engine WebView by its
 * CitadelBridge JavaScript interface. It then checks traffic in both directions. Outbound, console
 * clicks and the control deck's mode are read back as the shadow's last evaluated script. Inbound,
 * the bridge's methods are invoked by reflection the way the page would call them, and the HUD
 * text is read from the semantics tree. A third test reads citadel_engine.html from the assets and
 * checks that it defines every engine function the screen scripts call. Setup must run before
 * openWalk, which creates the activity.
 */
@RunWith(RobolectricTestRunner::class)
class WalkPanelTest {

    /**
     * The rule launches no activity. It only drives the nodes of the activity that openWalk
     * builds.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * Assigned only in openWalk, so a test must call it before anything reads the activity.
     */
    private lateinit var activity: MainActivity

    /**
     * Saves an onboarded profile for the signed-in user and blocks until the save is done, so the
     * activity built later opens past onboarding.
     */
    @Before
    fun returningUser() {
        FakeAndroidKeyStore.install()
        FirebaseFirestore.getInstance().reset()
        val uid = FirebaseAuth.getInstance().signIn().uid
        runBlocking {
            ValhallaRepository().saveDepinProfile(DepinProfileRecord(userId = uid, onboardingComplete = true)).getOrThrow()
        }
    }

    private fun waitFor(condition: () -> Boolean) = rule.waitUntil(15_000, condition)

    private fun shows(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /** Opens WALK and returns its engine WebView, the one carrying the bridge. */
    private fun openWalk(): WebView {
        // The activity is built here, not in setup, so the test that only reads an asset never
        // starts one.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor { rule.onAllNodesWithTag("nav_walk").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithTag("nav_walk").performScrollTo().performClick()
        fun find(view: View): List<WebView> = when (view) {
            is WebView -> listOf(view)
            is ViewGroup -> (0 until view.childCount).flatMap { find(view.getChildAt(it)) }
            else -> emptyList()
        }
        // Re-walks the view tree on every call, so it finds the WebView once Compose attaches it.
        // The bridge interface singles out the engine from any other WebView on screen.
        val engine = { find(activity.window.decorView).firstOrNull { shadowOf(it).getJavascriptInterface("CitadelBridge") != null } }
        // Also waits for a loadDataWithBaseURL call, so the returned engine already holds its
        // inline page.
        waitFor { engine() != null && shadowOf(engine()!!).lastLoadDataWithBaseURL != null }
        return engine()!!
    }

    /**
     * Holds only the most recent script. Each assertion must therefore follow its own action
     * before another script runs.
     */
    private fun WebView.lastScript(): String = shadowOf(this).lastEvaluatedJavascript

    /**
     * single throws if the name is missing or overloaded. The arguments must match the declared
     * parameter types in order, or invoke throws.
     */
    private fun Any.call(name: String, vararg args: Any) {
        javaClass.methods.single { it.name == name }.apply { isAccessible = true }.invoke(this, *args)
    }

    @Test
    fun consoleAndPerformanceModeReachTheEngineAsScriptCalls() {
        val engine = openWalk()
        // The inline page must define the CitadelEngine object that every script addresses.
        assertTrue(shadowOf(engine).lastLoadDataWithBaseURL.data.contains("window.CitadelEngine = {"))

        rule.onNodeWithTag("walk_fire_orb_btn").performClick()
        assertEquals("window.CitadelEngine&&window.CitadelEngine.fireImpulseOrb();", engine.lastScript())
        rule.onNodeWithTag("walk_forward_btn").performClick()
        // Only the opening setMove(1.0,0.0,false) call is fixed. The rest of the script is not
        // checked, and it is passed as the failure message.
        assertTrue(engine.lastScript(), engine.lastScript().startsWith("if(window.CitadelEngine){window.CitadelEngine.setMove(1.0,0.0,false);"))

        rule.onNodeWithTag("control_deck_button").performClick()
        // The High label's 48 segs and 9 sats come back as the first two setConfig arguments once
        // the deck is closed.
        rule.onNodeWithText("High · 48 segs · 9 sats").performClick()
        rule.onNodeWithText("Close").performClick()
        waitFor { engine.lastScript().contains("window.CitadelEngine.setConfig(48,9,2.0)") }
        assertTrue(shows("9 Sats · 2.0x"))
        // A reloaded page gets the mode chosen since, not the first one (the last call is blanked
        // first, so only the reload's can match).
        engine.evaluateJavascript("", null)
        // Calling the client's onPageFinished runs whatever the client sends after a page load,
        // without a real load.
        shadowOf(engine).webViewClient.onPageFinished(engine, "https://localhost/")
        assertTrue(engine.lastScript(), engine.lastScript().contains("window.CitadelEngine.setConfig(48,9,2.0)"))
    }

    @Test
    fun bridgeTelemetryUpdatesTheHudAndAnErrorShowsTheOverlay() {
        val bridge = shadowOf(openWalk()).getJavascriptInterface("CitadelBridge")
        // Ten arguments in declared order, and their values come back in the HUD. For example, 42,
        // 9 and 3 become "42 FPS · 9 RIGID BODIES · 3 IMPACTS", and the strings "1.5", "1.8",
        // "-2.0" with 90 become "(1.5, 1.8, -2.0) · 90°".
        bridge.call("onTelemetry", 42, "Canvas 2D", 9, 3, "1.5", "1.8", "-2.0", 90, true, false)
        waitFor { shows("42 FPS · 9 RIGID BODIES · 3 IMPACTS") }
        assertTrue(shows("(1.5, 1.8, -2.0) · 90°") && shows("Zero-G ON") && shows("Canvas 2D · 7 Sats"))

        bridge.call("onError", "Canvas 2D is not available on this device.")
        waitFor { shows("Canvas 2D is not available on this device.") }
        // Reset is scrolled into view before the click, and the overlay text must then leave the
        // tree.
        rule.onNodeWithText("Reset").performScrollTo().performClick()
        waitFor { !shows("Canvas 2D is not available on this device.") }
    }

    @Test
    fun theEnginePageDefinesEveryFunctionTheScreenCalls() {
        // Reads the asset straight from the application context, with no activity involved.
        val page = ApplicationProvider.getApplicationContext<android.content.Context>().assets
            .open("citadel_engine.html").bufferedReader().use { it.readText() }
        // Each name must appear as a "name: function (" property. The word boundary stops a name
        // matching as the tail of a longer one, and the failing name becomes the assertion
        // message.
        listOf("setConfig", "setMove", "fireImpulseOrb", "spawnStack", "toggleZeroG", "toggleAudio", "setVisualMode", "jump", "reset")
            .forEach { assertTrue(it, Regex("\\b$it: function\\s*\\(").containsMatchIn(page)) }
        // The page must call both bridge callbacks that the telemetry test drives.
        assertTrue(page.contains("bridge.onTelemetry(") && page.contains("bridge.onError("))
    }
}

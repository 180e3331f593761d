/*
 * The ODIN panel from the app's start, on the Firebase AI stand-in (its reply repeats the message
 * and the tags it carried): a chat kept and cleared, a blank message refused, the phone and
 * action tags of a reply run (a node probe and a feed refresh), and a voice launch whose
 * recognised phrase is sent.
 */
package com.example

import android.Manifest
import android.app.Application
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.provider.AlarmClock
import android.speech.SpeechRecognizer
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.example.data.DepinProfileRecord
import com.example.data.ValhallaRepository
import com.example.testing.FakeAndroidKeyStore
import com.example.ui.ValhallaViewModel
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer

/**
 * Every test signs in a returning user, and openOdin launches the activity on the ODIN route by
 * default. keptMessages reads the stored chat for that user, so the shown chat and the stored chat
 * can both be checked.
 */
@RunWith(RobolectricTestRunner::class)
class OdinPanelTest {

    @get:Rule
    val rule = createEmptyComposeRule()

    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private lateinit var uid: String

    @Before
    fun returningUser() {
        FakeAndroidKeyStore.install()
        // The view-model factory keeps the Application it was first made with in a static; each
        // test has its own, and the view model must start intents through this one's.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        // Firestore is reset only after the factory is cleared, and the sign-in then gives this
        // test a fresh uid.
        FirebaseFirestore.getInstance().reset()
        uid = FirebaseAuth.getInstance().signIn().uid
        runBlocking { ValhallaRepository().saveDepinProfile(DepinProfileRecord(userId = uid, onboardingComplete = true)).getOrThrow() }
    }

    /**
     * By default the launch intent carries the ODIN route. The wait for the input field ensures
     * the panel is ready before a test types into it.
     */
    private fun openOdin(intent: Intent = Intent().putExtra(MainActivity.EXTRA_VALHALLA_ROUTE, "ODIN")): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        waitFor { rule.onAllNodesWithTag("odin_input").fetchSemanticsNodes().isNotEmpty() }
        return activity
    }

    private fun waitFor(condition: () -> Boolean) = rule.waitUntil(15_000, condition)

    private fun shows(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    private fun send(message: String) {
        rule.onNodeWithTag("odin_input").performTextInput(message)
        rule.onNodeWithTag("odin_send").performClick()
    }

    /**
     * The stored chat is read as role and text pairs, so it can be compared with a list directly.
     */
    private fun keptMessages() = runBlocking { ValhallaRepository().observeOdinMessages(uid).first() }.map { it.role to it.text }

    @Test
    fun aMessageStreamsItsReplyBothAreKeptAndClearingEmptiesTheChat() {
        openOdin()
        val welcome = app.getString(R.string.odin_welcome)
        rule.onNodeWithTag("odin_input").performTextInput("   ")
        // A message of spaces only leaves the send button disabled; the field is then cleared so
        // the next send starts empty.
        rule.onNodeWithTag("odin_send").assertIsNotEnabled()
        rule.onNodeWithTag("odin_input").performTextClearance()

        send("Hail Odin")
        // The expected reply repeats the message and counts 0 earlier turns, since this is the
        // first message of a fresh chat.
        val reply = "Odin Companion heard \"Hail Odin\" after 0 earlier turns."
        waitFor { shows(reply) && !shows(welcome) }
        // Both the user's turn and the model's reply must be stored, in that order.
        assertEquals(listOf("user" to "Hail Odin", "model" to reply), keptMessages())

        rule.onNodeWithTag("odin_clear").performClick()
        waitFor { shows(welcome) }
        // Clearing brings back the welcome text and also empties the stored chat.
        assertEquals(emptyList<Pair<String, String>>(), keptMessages())
    }

    @Test
    fun phoneTagsOfAReplyStartTheTimerMoveThePagerAndAnswerAnUnknownAction() {
        openOdin()
        // The message carries three phone tags: a timer of 300 with the label Tea, an action with
        // no handler, and a switch to the RADIO tab.
        send("Tea time [ODIN_PHONE:SET_TIMER:300|Tea] [ODIN_PHONE:BREW_MEAD] [ODIN_PHONE:NAVIGATE_TAB:RADIO]")
        waitFor { shows("Unsupported phone action: BREW_MEAD") }
        // nextStartedActivity returns null once no started intents are left, which ends the
        // sequence, so first() fails if no timer intent was started.
        val timer = generateSequence { shadowOf(app).nextStartedActivity }.first { it.action == AlarmClock.ACTION_SET_TIMER }
        assertEquals(300 to "Tea", timer.getIntExtra(AlarmClock.EXTRA_LENGTH, 0) to timer.getStringExtra(AlarmClock.EXTRA_MESSAGE))
        waitFor { runCatching { rule.onNodeWithTag("nav_radio").assertIsSelected() }.isSuccess }
    }

    @Test
    fun actionTagsProbeTheUsersNodesAndRefreshTheFeedOnTheirTopic() {
        // The feed state is taken from the view model of this launch, so its later values can be
        // polled.
        val feed = ViewModelProvider(openOdin())[ValhallaViewModel::class.java].feedState
        runBlocking {
            // The endpoint is added after the panel is open, and waitForIdle lets the panel pick
            // it up before the message is sent.
            ValhallaRepository().addEdgeEndpoint(uid, "Up node", "https://node-up.valhalla.test/health").getOrThrow()
        }
        rule.waitForIdle()
        val client = OkHttpClient()
        val received = "https://testhost.valhalla.test/__received"
        // The log is cleared after the endpoint is added, so only the probe triggered by the
        // reply's action tag can fill it.
        client.newCall(Request.Builder().url(received).delete().build()).execute().close()

        send("Check the fleet and the sky [ODIN_ACTION:PROBE_ALL_NODES] [ODIN_ACTION:FEED_REFRESH:space]")
        waitFor {
            client.newCall(Request.Builder().url("$received?host=node-up.valhalla.test").build()).execute().use {
                JSONArray(it.body!!.string()).length() > 0
            }
        }
        waitFor {
            // The main looper is idled inside each poll, so main-thread work for the feed refresh
            // can run between checks.
            shadowOf(Looper.getMainLooper()).idle()
            feed.value.query == "space" && !feed.value.isLoading && feed.value.items.isNotEmpty()
        }
    }

    @Test
    fun voiceLaunchCapturesAndSendsTheRecognisedPhrase() {
        // The recording permission is granted before launch, so the voice launch can start
        // listening straight away.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        openOdin(Intent().putExtra(MainActivity.EXTRA_VALHALLA_START_VOICE, true))
        waitFor { shows("LISTENING") }
        rule.waitForIdle()

        val results = Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("What is the weather")) }
        // Results are delivered to the most recently created recognizer, which the voice launch
        // started.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results)
        waitFor { shows("heard \"What is the weather\"") }
        // The recognised phrase must be stored as the first user turn.
        assertEquals("user" to "What is the weather", keptMessages().first())
    }
}

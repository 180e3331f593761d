/*
 * The RADIO panel from the app's start, against the test host: a built-in station played,
 * skipped and stopped on the shared player, a station saved and deleted, the add dialog's
 * refusals, the station directory's searches and stream health checks, and the DSP preset and
 * sleep timer.
 */
package com.example

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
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
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import com.example.audio.RadioDspPreset
import com.example.audio.RadioPlaybackStatus
import com.example.car.ValhallaRuntimeBus
import com.example.data.CitadelDefaults
import com.example.data.DepinProfileRecord
import com.example.data.RadioStation
import com.example.data.ValhallaRepository
import com.example.testing.FakeAndroidKeyStore
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/**
 * Drives the radio panel through its Compose semantics tree after launching MainActivity under
 * Robolectric, for a signed-in user whose profile already marks onboarding complete. Setup resets
 * the fake Firestore and the shared player, registers the two built-in streams with the shadow
 * media player and opens the panel, so each test starts with no saved station and a released
 * player. The helpers scroll the panel's list to a node before acting on it. They also wait while
 * idling the main looper, because playback state only moves when the player's callbacks run there.
 */
@RunWith(RobolectricTestRunner::class)
class RadioPanelTest {

    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * A getter, not a stored value: every read asks the bus for its controller, so reads after
     * release() see whatever the bus hands out then.
     */
    private val player get() = ValhallaRuntimeBus.ensureRadioController(ApplicationProvider.getApplicationContext())
    /**
     * The first two built-in stations in list order; skipping forward from the first is expected
     * to land on the second.
     */
    private val first = CitadelDefaults.builtInStations[0]
    private val second = CitadelDefaults.builtInStations[1]
    private lateinit var uid: String

    @Before
    fun returningUserOnTheRadioPanel() {
        // The fake keystore goes in before the app can touch one, then the fake Firestore is
        // emptied so no saved station carries over between tests.
        FakeAndroidKeyStore.install()
        FirebaseFirestore.getInstance().reset()
        uid = FirebaseAuth.getInstance().signIn().uid
        runBlocking {
            // getOrThrow fails setup at once if the profile write fails, rather than letting the
            // tests run against a user without this profile.
            ValhallaRepository().saveDepinProfile(DepinProfileRecord(userId = uid, onboardingComplete = true)).getOrThrow()
        }
        // The shared player outlives a test: each starts from a fresh player's state.
        player.release()
        // Robolectric's media player stands in for the device's, for the streams the tests play.
        listOf(first, second).forEach {
            // Each stream URL is registered as an hour-long source (3,600,000 ms) with zero
            // preparation delay, so preparation can complete as soon as the looper runs.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(it.streamUrl), ShadowMediaPlayer.MediaInfo(3_600_000, 0))
        }
        // setup() takes the activity through create, start and resume, as a launch would.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        waitFor { rule.onAllNodesWithTag("nav_radio").fetchSemanticsNodes().isNotEmpty() }
        // The nav item is scrolled to before a real click, and the list tag then confirms the
        // radio panel is composed.
        rule.onNodeWithTag("nav_radio").performScrollTo().performClick()
        waitFor { rule.onAllNodesWithTag("radio_list").fetchSemanticsNodes().isNotEmpty() }
    }

    /** Waits for the condition, running the main looper's work (the player's callbacks) meanwhile. */
    private fun waitFor(condition: () -> Boolean) = rule.waitUntil(15_000) {
        // Idling inside the condition runs the queued player callbacks on every poll; without it,
        // posted work would stay queued while the rule polls and the state would not advance.
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

    /**
     * Matches a substring on any node in the tree without scrolling, so it only finds text that is
     * already composed.
     */
    private fun shows(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /** Whether the panel's list holds the text anywhere, scrolling to it. */
    private fun listShows(text: String) = runCatching {
        // The scroll throws when no item matches, and runCatching turns that into false, so the
        // helper can also assert that text is absent.
        rule.onNodeWithTag("radio_list").performScrollToNode(hasText(text, substring = true))
    }.isSuccess

    /** Taps by tag through the node's action: the orb floats over the list. */
    private fun tap(tag: String) {
        // Scrolls first so the node is in the tree, then invokes OnClick directly instead of
        // touching screen coordinates.
        rule.onNodeWithTag("radio_list").performScrollToNode(hasTestTag(tag))
        rule.onNodeWithTag(tag).performSemanticsAction(SemanticsActions.OnClick)
    }

    private fun tapInRow(stationId: String, description: String) {
        rule.onNodeWithTag("radio_list").performScrollToNode(hasTestTag("radio_station_$stationId"))
        // Every row has its own button with this description, so the match is narrowed to the one
        // inside the row tagged with this station id.
        rule.onNode(hasContentDescription(description) and hasAnyAncestor(hasTestTag("radio_station_$stationId")))
            .performSemanticsAction(SemanticsActions.OnClick)
    }

    /**
     * Takes the repository's first emission for this user, so it reflects what was stored, not
     * what the screen shows.
     */
    private fun savedStations(): List<RadioStation> = runBlocking { ValhallaRepository().observeRadioStations(uid).first() }

    @Test
    fun builtInStationPlaysSkipsToTheNextAndStops() {
        tap("radio_station_${first.id}")
        // Tapping the row starts that station; reaching Playing needs the looper idling that
        // waitFor does.
        waitFor { player.state.value.status == RadioPlaybackStatus.Playing }
        assertEquals(first.id, player.state.value.currentStation?.id)
        waitFor { shows("STREAMING DIRECT FROM BROADCASTER") }

        tap("radio_next_button")
        // Next is expected to move from builtInStations[0] to [1] and keep playing.
        waitFor { player.state.value.let { it.currentStation?.id == second.id && it.status == RadioPlaybackStatus.Playing } }

        // While a station plays, the main button stops it, returning the status to Idle with the
        // ready hint shown.
        tap("radio_main_play_button")
        waitFor { player.state.value.status == RadioPlaybackStatus.Idle && shows("READY · SWIPE DECK TO SKIP") }
    }

    @Test
    fun addedStationIsSavedThenDeleted() {
        val url = "https://live.stream.valhalla.test/fjord.mp3"
        // A finger's tap: nothing in the shell lies over the panel's top corner.
        rule.onNodeWithTag("radio_add_station_button").performTouchInput { click() }
        rule.onNodeWithTag("station_name_input").performTextInput("Fjord FM")
        rule.onNodeWithTag("station_url_input").performTextInput(url)
        rule.onNodeWithTag("station_save_confirm").performClick()
        // The header counts 8 stations before the save and 9 after, so the wait passes only once
        // the dialog has closed and the new row is listed.
        waitFor { rule.onAllNodesWithTag("station_save_confirm").fetchSemanticsNodes().isEmpty() && listShows("Citadel & Saved (9)") }
        // single() also checks that exactly one station was saved, which holds because setup
        // emptied the store.
        val saved = savedStations().single()
        assertEquals("Fjord FM" to url, saved.name to saved.streamUrl)

        tapInRow(saved.id, "Delete stream station")
        // Back to 8 on screen, and the empty repository list shows the delete reached storage too.
        waitFor { listShows("Citadel & Saved (8)") }
        assertEquals(emptyList<RadioStation>(), savedStations())
    }

    @Test
    fun addDialogRefusesAnEmptyNameAndAnHttpUrl() {
        tap("radio_add_station_button")
        rule.onNodeWithTag("station_url_input").performTextInput("https://live.stream.valhalla.test/fjord.mp3")
        rule.onNodeWithTag("station_save_confirm").performClick()
        // Asserted without waiting: the name is checked in the dialog on confirm, before any
        // write.
        rule.onNodeWithText("Station name must be 1 to 80 characters.").assertExists()

        rule.onNodeWithTag("station_name_input").performTextInput("Fjord FM")
        rule.onNodeWithTag("station_url_input").performTextClearance()
        rule.onNodeWithTag("station_url_input").performTextInput("http://live.stream.valhalla.test/fjord.mp3")
        rule.onNodeWithTag("station_save_confirm").performClick()
        rule.onNodeWithText("Stream URL must be a valid public https:// URL.").assertExists()
        // Neither refused confirm wrote a station.
        assertEquals(emptyList<RadioStation>(), savedStations())
    }

    @Test
    fun directorySearchesByNameAndByCountry() {
        tap("radio_tab_directory")
        // Opening the directory tab lists Berlin House Depot before any filter.
        waitFor { listShows("Berlin House Depot") }

        rule.onNodeWithTag("radio_dir_search_input").performTextInput("tokyo")
        tap("radio_dir_search_btn")
        // The name search for tokyo keeps both Tokyo stations and drops the Berlin one.
        waitFor { listShows("Tokyo Night Jazz") && listShows("Tokyo Talk Line") && !listShows("Berlin House Depot") }

        rule.onNodeWithTag("radio_dir_search_input").performTextClearance()
        // The search is cleared first so the DE country chip alone filters, bringing Berlin back
        // and dropping Tokyo.
        rule.onNodeWithText("DE").performSemanticsAction(SemanticsActions.OnClick)
        waitFor { listShows("Berlin House Depot") && !listShows("Tokyo Night Jazz") }
    }

    @Test
    fun healthCheckMarksALiveAndADeadStreamApart() {
        tap("radio_tab_directory")
        waitFor { listShows("Tokyo Talk Line") }
        // Two directory rows, each checked through its own health button; the wait expects one to
        // report HTTP 200 and the other HTTP 503.
        tapInRow("dir_6f1c2a8e-0003-4a51-9b1e-1c0a5e7d0003", "Check stream health")
        tapInRow("dir_6f1c2a8e-0004-4a51-9b1e-1c0a5e7d0004", "Check stream health")
        waitFor { listShows("LIVE VERIFIED · HTTP 200") && listShows("CHECK FAILED · HTTP 503") }
    }

    @Test
    fun dspPresetAndSleepTimerGoToThePlayerState() {
        tap("radio_sleep_timer_chip")
        // One tap on the chip sets 15 minutes, both in the player state and on the chip's label.
        waitFor { player.state.value.sleepTimerMinutesLeft == 15 && shows("15m") }
        // The preset chip is found by its label text and tapped through its semantics action.
        rule.onNodeWithText(RadioDspPreset.BASS.label).performSemanticsAction(SemanticsActions.OnClick)
        waitFor { player.state.value.dspPreset == RadioDspPreset.BASS }
    }
}

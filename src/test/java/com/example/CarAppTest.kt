/*
 * The car app from its entry points, with the library's car host stand-in
 * (androidx.car.app:app-testing) and the test host: the session's home grid and its redraw, the
 * radio tile, the space boost, the saved list of what the phone liked, the XONK toggle, the Odin
 * brief spoken, and the media service as the system reaches it (browse, play by id, skip,
 * untrusted browsers).
 */
package com.example

import android.content.Intent
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.support.v4.media.session.MediaSessionCompat
import androidx.car.app.OnDoneCallback
import androidx.car.app.Screen
import androidx.car.app.model.GridItem
import androidx.car.app.model.GridTemplate
import androidx.car.app.model.ListTemplate
import androidx.car.app.model.PaneTemplate
import androidx.car.app.model.Row
import androidx.car.app.model.Template
import androidx.car.app.testing.SessionController
import androidx.car.app.testing.TestAppManager
import androidx.car.app.testing.TestCarContext
import androidx.car.app.testing.TestScreenManager
import androidx.lifecycle.Lifecycle
import androidx.media.LoadedChildren
import com.example.audio.RadioPlaybackStatus
import com.example.car.CarMainScreen
import com.example.car.CarOdinScreen
import com.example.car.CarSpaceScreen
import com.example.car.ValhallaCarAppService
import com.example.car.ValhallaCarMediaService
import com.example.car.ValhallaRuntimeBus
import com.example.network.DeepgramVoiceService
import com.example.network.GlobalFeedItem
import com.example.network.GlobalFeedKind
import com.example.network.GlobalFeedSource
import com.example.network.LiveWeatherState
import com.example.network.SpacePortalUiState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Robolectric runs the Android framework on the JVM. The tests idle the main looper themselves so
 * that posted work runs.
 */
@RunWith(RobolectricTestRunner::class)
class CarAppTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit creates a new instance for each test, so each test gets a fresh car context and screen
     * stack.
     */
    private val carContext = TestCarContext.createCarContext(app)
    /**
     * This is a getter so every read asks the current car context for its screen manager.
     */
    private val screens get() = carContext.getCarService(TestScreenManager::class.java)
    /**
     * The radio comes from ValhallaRuntimeBus, which outlives each test, so one test's playback is
     * visible to the next.
     */
    private val radio get() = ValhallaRuntimeBus.ensureRadioController(app)

    @Before
    fun idlePlayerAndFreshPortal() {
        // The reset is needed because the bus is shared. A space state left probed by an earlier
        // test would make the boost test's wait on spaceHttpCode end at once.
        radio.stop()
        ValhallaRuntimeBus.publishSpaceState(SpacePortalUiState())
    }

    /**
     * Starts a session the way the car host does and returns its first screen: the session is
     * created with its first screen, then the car context's lifecycle, which the screen manager
     * follows, is resumed, so the screens start.
     */
    private fun startSession(): Screen {
        val service = Robolectric.setupService(ValhallaCarAppService::class.java)
        // The empty Intent starts the session with no extras.
        SessionController(service.onCreateSession(), carContext, Intent()).moveToState(Lifecycle.State.CREATED)
        // Moving the car context's lifecycle to RESUMED is the step that lets the pushed screen
        // start.
        carContext.lifecycleOwner.registry.currentState = Lifecycle.State.RESUMED
        return screens.top
    }

    /**
     * The !! assumes single-list templates, so a sectioned list would throw here. Unknown
     * templates give an empty list, so assertEquals fails with a diff.
     */
    private fun Template.titles(): List<String> = when (this) {
        is GridTemplate -> singleList!!.items.map { (it as GridItem).title.toString() }
        is ListTemplate -> singleList!!.items.map { (it as Row).title.toString() }
        is PaneTemplate -> pane.rows.map { it.title.toString() }
        else -> emptyList()
    }

    /** Taps the grid item or pane action titled [title] and returns the screen then on top. */
    private fun Screen.tap(title: String): Screen {
        // This maps title to click delegate. associate keeps the last item for a repeated title,
        // and a ListTemplate gives an empty map.
        val clicks = when (val t = onGetTemplate()) {
            is GridTemplate -> t.singleList!!.items.map { it as GridItem }.associate { it.title.toString() to it.onClickDelegate }
            is PaneTemplate -> t.pane.actions.associate { it.title.toString() to it.onClickDelegate }
            else -> emptyMap()
        }
        // getValue throws when no item has that title, and !! fails when the item has no click
        // listener. The empty OnDoneCallback relies on its default methods.
        clicks.getValue(title)!!.sendClick(object : OnDoneCallback {})
        // A tap that pushes a screen returns the new screen; any other tap returns the same one.
        return screens.top
    }

    /**
     * Polls for up to 15 s. Each round idles the main looper so posted callbacks run, then sleeps
     * 20 ms so background threads can progress. The timeout throws IllegalStateException("timed
     * out").
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun sessionOpensOnTheHomeGridWithItsTiles() {
        val home = startSession()
        assertTrue(home is CarMainScreen)
        // Comparing whole lists checks the tile order and count as well as the titles.
        assertEquals(
            listOf("space.valos.live", "Odin Co-Pilot", "Radio Valhalla", "Saved Streams", "XONK & Solana", "Weather & Mesh"),
            home.onGetTemplate().titles(),
        )
    }

    @Test
    fun homeGridRedrawsTheWeatherTileWhenTheWeatherChanges() {
        val home = startSession()
        ValhallaRuntimeBus.publishWeather(LiveWeatherState(temperatureF = 41, cityLabel = "Tromsø"))
        // Idling lets the weather observer's invalidate produce a new template.
        shadowOf(Looper.getMainLooper()).idle()
        // templatesReturned pairs each screen with the template it returned; the last pair is the
        // redraw.
        val redraw = carContext.getCarService(TestAppManager::class.java).templatesReturned.last()
        assertEquals(home, redraw.first)
        // The weather tile is the last grid item, and its text combines the temperature and city
        // label.
        assertEquals("41°F · Tromsø", ((redraw.second as GridTemplate).singleList!!.items.last() as GridItem).text.toString())
    }

    @Test
    fun radioTileStartsTheSharedPlayerOnTheCurrentStation() {
        val station = ValhallaRuntimeBus.allStations()[1]
        // Playing and then stopping leaves station 1 current while idle, so the tile must resume
        // it rather than fall back to the first station.
        radio.playStation(station)
        radio.stop()
        startSession().tap("Radio Valhalla")
        assertEquals(station, radio.state.value.currentStation)
        // Any non-idle status passes, so either Playing or Buffering is accepted.
        assertTrue(radio.state.value.status !is RadioPlaybackStatus.Idle)
    }

    @Test
    fun spaceBoostProbesTheHubAndUpdatesTheBus() {
        val space = startSession().tap("space.valos.live")
        assertTrue(space is CarSpaceScreen)
        space.tap("Boost & Probe Space")
        // The probe finishes in the background, so the test waits for the HTTP code to appear.
        waitFor { ValhallaRuntimeBus.spaceState.value.spaceHttpCode != null }
        val state = ValhallaRuntimeBus.spaceState.value
        // Comparing pairs checks the code and the edge POP in one assert.
        assertEquals(200 to "ARN", state.spaceHttpCode to state.edgePop)
        assertTrue(state.isBoostActive)
    }

    @Test
    fun savedScreenListsTheItemsThePhoneLiked() {
        val liked = GlobalFeedItem(
            id = "nasa-1", kind = GlobalFeedKind.VIDEO, source = GlobalFeedSource.NASA,
            title = "Artemis Rollout", description = "The rocket rolls out.", creator = "NASA",
            mediaUrl = "https://images.nasa.gov/a.mp4", externalUrl = "https://images.nasa.gov/a",
        )
        // The liked items are published before the session starts, so the saved screen is built
        // from them.
        ValhallaRuntimeBus.publishLikedItems(listOf(liked))
        val saved = startSession().tap("Saved Streams").onGetTemplate() as ListTemplate
        // The count in the title follows the list size.
        assertEquals("Saved Stream Queue (1)", saved.title.toString())
        assertEquals(listOf("Artemis Rollout"), saved.titles())
    }

    @Test
    fun xonkToggleFlipsTheSessionOnTheBus() {
        // The current flag is read instead of assumed because the shared bus keeps whatever
        // earlier tests left. The action title is then chosen from it.
        val before = ValhallaRuntimeBus.xonkState.value.sessionActive
        val xonk = startSession().tap("XONK & Solana")
        xonk.tap(if (before) "Pause XONK" else "Resume XONK")
        assertEquals(!before, ValhallaRuntimeBus.xonkState.value.sessionActive)
        // The bus outlives the test: the metered jobs of the tests after it find the session as it was.
        ValhallaRuntimeBus.publishXonk(ValhallaRuntimeBus.xonkState.value.copy(sessionActive = before))
    }

    @Test
    fun odinScreenSpeaksTheBrief() {
        // The brief is published before the screen opens, so its first row shows the status.
        ValhallaRuntimeBus.publishCarBrief("Shield Holding", "Odin brief: two gateways online.")
        val odin = startSession().tap("Odin Co-Pilot")
        assertTrue(odin is CarOdinScreen)
        assertEquals("Shield Holding", odin.onGetTemplate().titles().first())
        odin.tap("Speak Brief")
        // The device's speech engine reports ready, as the system does once it has bound.
        val engineField = DeepgramVoiceService::class.java.getDeclaredField("engine").apply { isAccessible = true }
        val voice = ValhallaRuntimeBus.ensureDeepgramService(app)
        // The engine is set some time after the tap, so the test waits for it.
        waitFor { engineField.get(voice) != null }
        val engine = shadowOf(engineField.get(voice) as TextToSpeech)
        // Calling onInit with SUCCESS lets the service speak.
        engine.onInitListener.onInit(TextToSpeech.SUCCESS)
        // The shadow records the last text spoken.
        waitFor { engine.lastSpokenText == "Odin brief: two gateways online." }
    }

    @Test
    fun mediaServiceListsPlaysAndSkipsStations() {
        val service = Robolectric.setupService(ValhallaCarMediaService::class.java)
        // A package name and uid are passed as a head unit would send them, and !! fails the test
        // if the root is refused.
        val root = service.onGetRoot("com.google.android.projection.gearhead", 10_123, null)!!
        // LoadedChildren's onResultSent stores the items the service sends.
        val children = LoadedChildren()
        // items is read right after this call, so the test passes only if the service sends its
        // result during the call.
        service.onLoadChildren(root.rootId, children)
        val stations = ValhallaRuntimeBus.allStations()
        // The media ids must match the station ids in the same order.
        assertEquals(stations.map { it.id }, children.items.map { it.mediaId })
        assertTrue(children.items.all { it.isPlayable })

        // The session's transport controls, as a head unit sends them.
        val session = service.javaClass.getDeclaredField("mediaSession").apply { isAccessible = true }.get(service)
        // This reads MediaSessionCompat's internal implementation, whose getCallback returns the
        // callback the service registered.
        val impl = MediaSessionCompat::class.java.getDeclaredField("mImpl").apply { isAccessible = true }.get(session)
        val controls = Class.forName("android.support.v4.media.session.MediaSessionCompat\$MediaSessionImpl")
            .getMethod("getCallback").apply { isAccessible = true }.invoke(impl) as MediaSessionCompat.Callback
        // Playing by id selects stations[2].
        controls.onPlayFromMediaId(stations[2].id, null)
        assertEquals(stations[2], radio.state.value.currentStation)
        // Skipping from index 2 moves to index 3, so at least four stations are needed.
        controls.onSkipToNext()
        assertEquals(stations[3], radio.state.value.currentStation)
    }

    @Test
    fun mediaServiceRefusesABrowserItDoesNotTrust() {
        val service = Robolectric.setupService(ValhallaCarMediaService::class.java)
        // Both calls use the same uid, so the refusal depends on the package name alone.
        assertNull(service.onGetRoot("org.unknown.browser", 10_456, null))
        assertNotNull(service.onGetRoot("com.android.car.media", 10_456, null))
    }
}

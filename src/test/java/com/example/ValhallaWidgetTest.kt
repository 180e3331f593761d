/*
 * The home-screen widget from its entry points, with Robolectric's AppWidgetManager as the
 * launcher's host: the receiver's update renders both layouts with their tap labels shown, the
 * header and voice taps open the app on their routes, the radio callback, the sweep tap through
 * its PendingIntent, and a bus change synced by the view model.
 */
package com.example

import android.app.Application
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.os.Looper
import android.util.SizeF
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.RemoteViews
import android.widget.TextView
import java.time.Duration
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.glance.action.actionParametersOf
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.example.audio.RadioPlaybackStatus
import com.example.car.ValhallaRuntimeBus
import com.example.data.DepinProfileRecord
import com.example.data.ValhallaRepository
import com.example.network.LiveWeatherState
import com.example.testing.FakeAndroidKeyStore
import com.example.testing.TestHost
import com.example.ui.ValhallaRoute
import com.example.widget.ToggleWidgetRadioAction
import com.example.widget.ValhallaWidgetReceiver
import com.example.widget.ValhallaWidgetSnapshot
import com.example.widget.ValhallaWidgetStore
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
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/**
 * Exercises the Glance widget without a launcher. placeWidget binds an id in Robolectric's shadow
 * AppWidgetManager and broadcasts an update, Glance renders through WorkManager work run inline,
 * and awaitRender polls the shadow's last RemoteViews, inflating them at a given size until a
 * wanted text appears. shownTexts then lays that view out at the size in pixels to find which
 * labels fit uncut, and clickText fires a label's click the way a host would. The radio test calls
 * the widget's action directly, and two tests launch MainActivity to follow the widget into the
 * app or the bus back out to it.
 */
@RunWith(RobolectricTestRunner::class)
class ValhallaWidgetTest {

    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * Getters, so each use reads the current test's application and its manager.
     */
    private val context: Context get() = ApplicationProvider.getApplicationContext()
    private val manager get() = AppWidgetManager.getInstance(context)

    @Before
    fun hostWithWorkManager() {
        FakeAndroidKeyStore.install()
        FirebaseFirestore.getInstance().reset()
        // Widget tests start signed out; those that need a user call returningUser.
        FirebaseAuth.getInstance().signOut()
        // Glance runs its sessions as WorkManager work; this test's WorkManager starts work inline,
        // in the process Robolectric names (its application info has none).
        val config = Configuration.Builder().setExecutor { it.run() }.setDefaultProcessName(Application.getProcessName()).build()
        // The delegate replaces the WorkManager instance the app's code gets for the rest of this
        // test.
        WorkManagerImpl.setDelegate(WorkManagerImpl(context, config, WorkManagerTaskExecutor(config.taskExecutor)))
    }

    /** Binds a widget id to the receiver, as a launcher placing it does, and sends its update. */
    private fun placeWidget(id: Int): Int {
        // The provider info ties the id to the receiver, as the host's record of a placed widget.
        shadowOf(manager).addBoundWidget(id, AppWidgetProviderInfo().apply { provider = ComponentName(context, ValhallaWidgetReceiver::class.java) })
        context.sendBroadcast(
            Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(context.packageName)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id))
        )
        // Returns the id so the call can feed awaitRender or getGlanceIdBy directly.
        return id
    }

    /** The view the host shows for the widget's last RemoteViews at [size] (dp), as a launcher picks it. */
    private fun hostView(id: Int, size: SizeF): View? {
        // The shadow keeps per-widget info in private fields, read here by reflection; the result
        // is null until an update has delivered RemoteViews.
        val info = ReflectionHelpers.getField<Map<Int, Any>>(shadowOf(manager), "widgetInfos")[id] ?: return null
        val views = ReflectionHelpers.getField<RemoteViews?>(info, "lastRemoteViews") ?: return null
        // For RemoteViews built with several sizes, this method picks the variant that applies at
        // the given size, as a host would.
        val sized = ReflectionHelpers.callInstanceMethod<RemoteViews>(
            views, "getRemoteViewsToApply",
            ClassParameter.from(Context::class.java, context), ClassParameter.from(SizeF::class.java, size)
        )
        // Inflating into a fresh FrameLayout gives a real view tree that can be searched and
        // clicked.
        return sized.apply(context, FrameLayout(context))
    }

    /**
     * Depth-first in child order; only TextView text is collected, so images add nothing.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** Waits until the rendered widget at [size] shows a text matching [shown]; returns its view. */
    private fun awaitRender(id: Int, size: SizeF, shown: (String) -> Boolean): View {
        // Up to 300 rounds, each advancing the looper clock 250 ms and sleeping 50 ms of real time
        // for the inline work, so a text that never shows fails after 75 s of looper time.
        repeat(300) {
            // The session's frame clock waits on the main looper's clock.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
            hostView(id, size)?.takeIf { view -> texts(view).any(shown) }?.let { return it }
            Thread.sleep(50)
        }
        // The last texts seen go into the failure message.
        throw AssertionError("widget $id never showed the text; last: ${hostView(id, size)?.let(::texts)}")
    }

    /** The texts that show whole when the widget's [view] is laid out at [size] (dp), as a launcher lays it out. */
    private fun shownTexts(view: View, size: SizeF): List<String> {
        val density = context.resources.displayMetrics.density
        // Sizes are in dp and are scaled by density: at density 2, the 120×120 compact size is
        // measured as exactly 240×240 px.
        view.measure(exactly(size.width * density), exactly(size.height * density))
        view.layout(0, 0, view.measuredWidth, view.measuredHeight)
        return texts(view).filter { text ->
            val label = findText(view, text)!!
            // A label counts only when its visible rectangle equals its full size, so one clipped
            // by a parent or pushed out of bounds is left out; with two equal texts, findText
            // checks only the first.
            Rect().let { label.getGlobalVisibleRect(it) && it.width() == label.width && it.height() == label.height }
        }
    }

    private fun exactly(px: Float) = View.MeasureSpec.makeMeasureSpec(px.toInt(), View.MeasureSpec.EXACTLY)

    private fun clickText(view: View, text: String) {
        var target: View = findText(view, text)!!
        // The click may be set on an enclosing view rather than the label, so the loop climbs to
        // the nearest ancestor with a listener.
        while (!target.hasOnClickListeners()) target = target.parent as View
        target.performClick()
        // Idling runs what the click posted, such as an activity start or a broadcast.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Whole-text match, depth-first, and the first hit wins.
     */
    private fun findText(view: View, text: String): View? = when (view) {
        is TextView -> view.takeIf { it.text.toString() == text }
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findText(view.getChildAt(it), text) }
        else -> null
    }

    private fun returningUser() = runBlocking {
        // Signs in and saves an onboarded profile, as the panel tests do in their setup.
        val uid = FirebaseAuth.getInstance().signIn().uid
        ValhallaRepository().saveDepinProfile(DepinProfileRecord(userId = uid, onboardingComplete = true)).getOrThrow()
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the labels are measured with real text metrics, as on a device
    fun updateRendersTheCompactAndTheExpandedLayoutWithTheSnapshotTexts() {
        // The snapshot is saved before the widget is placed, so the first render reads these
        // values.
        ValhallaWidgetStore.saveSnapshot(
            context,
            ValhallaWidgetSnapshot(
                weatherCity = "Oslo", weatherTempLabel = "12°F", meshSummary = "3 of 5 ValOS gateways online",
                defenseStatus = "SHIELD CLEAN", xonkRemainingMicros = 4200, radioStationName = "Drone Zone",
                isRadioPlaying = true, companionName = "Freya", updatedTimeLabel = "09:41"
            )
        )
        val id = placeWidget(21)
        // The compact layout is expected to label the voice tap with the snapshot's companion
        // name.
        val compact = awaitRender(id, COMPACT) { it == "Speak to Freya" }
        assertTrue(texts(compact).containsAll(listOf("VALHALLA", "12°F · Oslo", "Stop Radio", "Sweep")))
        // Being in the tree is not enough: the compact label must also fit uncut at 120×120 dp.
        assertTrue("Speak to Freya" in shownTexts(compact, COMPACT))
        // At 300×180 dp the expanded layout shows the mesh summary and splits the actions into
        // short labels, all of which must fit.
        val expanded = shownTexts(awaitRender(id, EXPANDED) { it == "3 of 5 ValOS gateways online" }, EXPANDED)
        assertTrue(
            expanded.toString(),
            expanded.containsAll(listOf("12°F · Oslo", "SHIELD CLEAN · 09:41", "XONK 4200µ", "♫ Drone Zone", "Speak", "Freya", "Link", "Stop", "Sweep")),
        )
    }

    @Test
    fun voiceTapOpensOdinWithTheVoiceFlagAndHeaderTapOpensCitadel() {
        returningUser()
        // The wait only needs the voice label to be rendered; the tap below then expects the
        // companion named Odin.
        val view = awaitRender(placeWidget(22), COMPACT) { it.startsWith("Speak to") }
        val app = context as Application

        clickText(view, "Speak to Odin")
        val voice = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, voice.component?.className)
        // The voice flag travels as an extra, and launching MainActivity with that intent is
        // expected to select the ODIN route.
        assertTrue(voice.getBooleanExtra(MainActivity.EXTRA_VALHALLA_START_VOICE, false))
        val activity = Robolectric.buildActivity(MainActivity::class.java, voice).setup()
        rule.waitUntil(10_000) { runCatching { rule.onNodeWithTag(ValhallaRoute.ODIN.testTag).assertIsSelected() }.isSuccess }

        clickText(view, "VALHALLA")
        val header = shadowOf(app).nextStartedActivity
        assertEquals("CITADEL", header.getStringExtra(MainActivity.EXTRA_VALHALLA_ROUTE))
        // newIntent hands the header's intent to the running activity, which must switch to the
        // CITADEL route without a relaunch.
        activity.newIntent(header)
        rule.waitUntil(10_000) { runCatching { rule.onNodeWithTag(ValhallaRoute.CITADEL.testTag).assertIsSelected() }.isSuccess }
    }

    @Test
    fun radioActionStartsThenStopsTheSharedPlayer() {
        val glanceId = GlanceAppWidgetManager(context).getGlanceIdBy(placeWidget(23))
        val radio = ValhallaRuntimeBus.ensureRadioController(context)
        // Stopped first so the first toggle starts playback whatever an earlier test left.
        radio.stop()
        // Robolectric's media player stands in for the device's, for the stations' streams.
        ValhallaRuntimeBus.allStations().forEach { ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(it.streamUrl), ShadowMediaPlayer.MediaInfo(3_600_000, 0)) }

        runBlocking { ToggleWidgetRadioAction().onAction(context, glanceId, actionParametersOf()) }
        // Checked without idling the looper, so the player has only reached Buffering, while the
        // snapshot already records playing.
        assertEquals(RadioPlaybackStatus.Buffering, radio.state.value.status)
        assertEquals(true, ValhallaWidgetStore.loadSnapshot(context).isRadioPlaying)

        runBlocking { ToggleWidgetRadioAction().onAction(context, glanceId, actionParametersOf()) }
        // The second toggle stops the player and clears the snapshot's flag.
        assertEquals(RadioPlaybackStatus.Idle, radio.state.value.status)
        assertEquals(false, ValhallaWidgetStore.loadSnapshot(context).isRadioPlaying)
    }

    @Test
    fun sweepTapShowsTheMeshSummaryFromTheTestHostsAnswers() {
        val id = placeWidget(24)
        // Link is a label of the expanded layout, so waiting for it makes sure the view to be
        // clicked holds the Sweep button.
        val view = awaitRender(id, EXPANDED) { it == "Link" }
        // Set after the first render so only the sweep's requests see the 503, and restored in
        // finally because the test host is shared.
        TestHost.answers("swap.citadel-hub.example", 503)
        try {
            // The tap's own PendingIntent, as the launcher fires it, reaches Glance's callback receiver.
            clickText(view, "Sweep")
            // With that host answering 503 the summary is expected to count 4 of 5 gateways; the
            // text after the parenthesis is not checked.
            awaitRender(id, EXPANDED) { it.startsWith("4 of 5 ValOS gateways online (") }
        } finally {
            TestHost.answers("swap.citadel-hub.example", 200)
        }
    }

    @Test
    fun busChangeIsSyncedByTheViewModelIntoTheNextRender() {
        returningUser()
        // The view-model factory keeps the Application it was first made with; this test's syncs its widgets.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val id = placeWidget(25)
        // The first render is awaited before publishing, so the new weather can only show through
        // a later render.
        awaitRender(id, COMPACT) { it == "Sweep" }
        ValhallaRuntimeBus.publishWeather(LiveWeatherState(temperatureF = 41, cityLabel = "Tromsø"))
        // The 41 °F reading for Tromsø must reach the widget through the view model's sync alone.
        awaitRender(id, COMPACT) { it == "41°F · Tromsø" }
    }

    private companion object {
        /**
         * Sizes in dp: a small square cell, and a wider, taller one at which the tests expect the
         * expanded layout.
         */
        val COMPACT = SizeF(120f, 120f)
        val EXPANDED = SizeF(300f, 180f)
    }
}

/*
 * The FEED panel from the app's start, against the test host's feed sources: a topic's items from
 * every source with the portal links, boosted tags first and muted ones last, a kept item in the
 * saved view and on the runtime bus, a direct video paged past before it is ready staying
 * paused, a right swipe that teaches a like and loads page 2, sources answering errors,
 * fullscreen cinema, and a card's link and question leading to VYOOS and ODIN.
 */
package com.example

import android.media.MediaPlayer
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.VideoView
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.TouchInjectionScope
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.lifecycle.ViewModelProvider
import com.example.car.ValhallaRuntimeBus
import com.example.data.DepinProfileRecord
import com.example.data.ValhallaRepository
import com.example.network.GlobalFeedItem
import com.example.network.GlobalFeedKind
import com.example.network.GlobalFeedSource
import com.example.network.OdinGestureKind
import com.example.testing.FakeAndroidKeyStore
import com.example.testing.TestHost
import com.example.ui.ValhallaViewModel
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.junit.After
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
 * Each test starts the activity itself through openFeed, so it can set the test host's answers
 * first. One test makes a source fail before the app loads anything.
 */
@RunWith(RobolectricTestRunner::class)
class FeedPanelTest {

    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * Set only in openFeed. The viewModel getter below throws if a test reads it first.
     */
    private lateinit var activity: MainActivity
    private val client = OkHttpClient()
    private val sources = listOf(
        "images-api.nasa.gov", "images-assets.nasa.gov", "archive.org", "sepiasearch.org",
        "commons.wikimedia.org", "hacker-news.firebaseio.com",
    )

    @Before
    fun returningUser() {
        FakeAndroidKeyStore.install()
        FirebaseFirestore.getInstance().reset()
        val uid = FirebaseAuth.getInstance().signIn().uid
        runBlocking {
            ValhallaRepository().saveDepinProfile(DepinProfileRecord(userId = uid, onboardingComplete = true)).getOrThrow()
        }
        // The request log is cleared, so received() later lists only this test's searches, and the
        // last entry is this test's latest request.
        client.newCall(Request.Builder().url("https://testhost.valhalla.test/__received").delete().build()).execute().close()
    }

    @After
    fun sourcesBackUp() = sources.forEach { TestHost.answers(it, 200) }

    private val viewModel get() = ViewModelProvider(activity)[ValhallaViewModel::class.java]
    /**
     * A getter, so each read returns the feed state current at that moment, not a copy taken
     * earlier.
     */
    private val state get() = viewModel.feedState.value

    /** Waits, running the main looper, where the view model's work ends. */
    private fun waitFor(condition: () -> Boolean) = rule.waitUntil(20_000) {
        // Robolectric holds tasks posted to the main looper until it is idled. Without this,
        // results handed back to the main thread would never arrive and the wait would time out.
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

    private fun shows(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /** Starts the app, opens FEED and refreshes the topic through its chip in the search bar. */
    private fun openFeed(topic: String = "space") {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor { rule.onAllNodesWithTag("nav_feed").fetchSemanticsNodes().isNotEmpty() }
        // The nav item may be outside the visible dock, so it is scrolled into view before the
        // click.
        rule.onNodeWithTag("nav_feed").performScrollTo().performClick()
        // Opens the search bar, where the topic chips that refresh() taps live.
        rule.onNodeWithContentDescription("Free web search").performClick()
        refresh(topic)
    }

    private fun refresh(topic: String) {
        rule.onNodeWithTag("feed_topic_$topic").performClick()
        // Both checks are needed: isLoading alone may already be false before the chip's load
        // starts, while the matching query shows the new request was taken.
        waitFor { state.query == topic && !state.isLoading }
    }

    /** Pages the feed to the item's card. */
    private fun card(item: GlobalFeedItem): SemanticsNodeInteraction {
        // The pager composes only pages near the current one, so it is scrolled to the item's
        // index first. indexOf gives -1 for an item no longer in the list, and the scroll then
        // fails.
        rule.onNodeWithTag("feed_vertical_pager").performScrollToIndex(state.items.indexOf(item))
        return rule.onNodeWithTag("feed_page_${item.id}")
    }

    /** One of the item's card's buttons. */
    private fun onCard(item: GlobalFeedItem, tag: String) = card(item).let {
        // Every page carries the same button tags, so the match is limited to nodes inside this
        // item's page.
        rule.onNode(hasTestTag(tag) and hasAnyAncestor(hasTestTag("feed_page_${item.id}")))
    }

    /** A point of the card's bottom strip, below its web content and buttons, where gestures go. */
    private fun TouchInjectionScope.strip(x: Float) = Offset(x, bottom - 6f)

    private fun received(host: String) = client.newCall(
        Request.Builder().url("https://testhost.valhalla.test/__received?host=$host").build(),
    ).execute().use { JSONArray(it.body!!.string()) }

    @Test
    fun aTopicShowsItemsFromEverySourceAndThePortalLinks() {
        openFeed()
        val expected = listOf(
            GlobalFeedSource.NASA, GlobalFeedSource.INTERNET_ARCHIVE, GlobalFeedSource.PEERTUBE,
            GlobalFeedSource.WIKIMEDIA, GlobalFeedSource.VALOS, GlobalFeedSource.HACKER_NEWS,
        )
        // All six sources must appear, including VALOS, whose items are the portal links.
        assertEquals(expected.toSet(), state.items.map { it.source }.toSet())
        expected.forEach { source -> card(state.items.first { it.source == source }).assertExists() }
        // Either title passes, depending on which NASA items the search put on screen.
        assertTrue(shows("Artemis I Launch") || shows("Spacewalk Outside the Station"))
        val searches = received("images-api.nasa.gov")
        val nasa = searches.getJSONObject(searches.length() - 1).getJSONObject("query")
        // The latest NASA search asked for the topic and page 1.
        assertEquals(listOf("space", "1"), listOf(nasa.getString("q"), nasa.getString("page")))
    }

    @Test
    fun boostedTagsComeFirstAndMutedTagsLast() {
        openFeed()
        val federated = state.items.first { it.source == GlobalFeedSource.PEERTUBE }
        val archive = state.items.first { it.source == GlobalFeedSource.INTERNET_ARCHIVE }
        // A double tap on the PeerTube card boosts its tag, and the right-to-left swipe below
        // mutes the archive card's tag. right − 1 keeps the swipe's start inside the card.
        card(federated).performTouchInput { doubleClick(strip(centerX)) }
        waitFor { state.boostedTags == listOf("peertube") }
        card(archive).performTouchInput { swipe(strip(right - 1f), strip(left)) }
        waitFor { state.mutedTags == setOf("archive") }

        // The order only changes on a fresh load, so the topic is refreshed after the boost and
        // the mute.
        refresh("space")
        val videos = state.items.filter { it.kind == GlobalFeedKind.VIDEO }.map { it.source }
        val muted = videos.count { it == GlobalFeedSource.INTERNET_ARCHIVE }
        assertEquals(List(3) { GlobalFeedSource.PEERTUBE }, videos.take(3))
        // At least one archive video remains, and every one of them sits after all the other
        // videos.
        assertTrue(muted > 0 && videos.takeLast(muted).all { it == GlobalFeedSource.INTERNET_ARCHIVE })
        // The chip row is the scrollable node holding the space topic chip. Scrolling it to the
        // boosted chip fails if that chip is not shown.
        rule.onNode(hasScrollToIndexAction() and hasAnyChild(hasTestTag("feed_topic_space")))
            .performScrollToNode(hasTestTag("feed_boosted_peertube"))
    }

    @Test
    fun aKeptItemShowsInTheSavedViewAndOnTheBus() {
        openFeed()
        // Destructuring takes the first two items and throws if the feed holds fewer.
        val (kept, other) = state.items
        onCard(kept, "feed_like_btn").performSemanticsAction(SemanticsActions.OnClick)
        // The bus must hold exactly the liked item and nothing else.
        waitFor { ValhallaRuntimeBus.likedFeedItems.value == listOf(kept) }

        rule.onNodeWithTag("citadel_feed_saved_toggle").performClick()
        waitFor { shows("Viewing Saved") }
        rule.onNodeWithTag("feed_page_${kept.id}").assertExists()
        // The saved view keeps the liked item and drops the one that was not liked.
        rule.onNodeWithTag("feed_page_${other.id}").assertDoesNotExist()
    }

    @Test
    fun aDirectVideoPagedPastBeforeItIsReadyDoesNotPlayOnceReady() {
        openFeed()
        val video = state.items.first { it.kind == GlobalFeedKind.VIDEO && it.mediaUrl.endsWith(".mp4") }
        card(video).assertExists()
        // Searches the view tree depth-first for VideoViews, which sit inside Compose through
        // their hosting views.
        fun find(view: View): List<VideoView> = when (view) {
            is VideoView -> listOf(view)
            is ViewGroup -> (0 until view.childCount).flatMap { find(view.getChildAt(it)) }
            else -> emptyList()
        }
        // single() requires exactly one player for the video's URL.
        val player = find(activity.window.decorView).single { shadowOf(it).videoURIString == video.mediaUrl }
        rule.onNodeWithTag("feed_vertical_pager").performScrollToIndex(state.items.indexOf(video) + 1)
        rule.waitForIdle()
        // The shadow never prepares a player on its own, so the prepared callback is fired by hand
        // after the card was paged past.
        shadowOf(player).onPreparedListener.onPrepared(MediaPlayer())
        // Being ready must not start a video that is no longer on screen.
        assertFalse(player.isPlaying)
    }

    @Test
    fun aRightSwipeTeachesALikeAndLoadsPageTwo() {
        openFeed()
        val pageOne = state.items.map { it.id }
        val link = state.items.first { it.source == GlobalFeedSource.HACKER_NEWS }
        // A left-to-right swipe on the link card teaches a like and loads the next page. The test
        // waits for page 2 to finish loading.
        card(link).performTouchInput { swipe(strip(left), strip(right - 1f)) }
        waitFor { state.currentPage == 2 && !state.isLoading }

        assertTrue(state.gestureSignals.any { it.gesture == OdinGestureKind.SWIPE_TEACH_LIKE && it.itemId == link.id })
        val pageTwo = state.items.map { it.id }
        // The newsreel appears only on page 2, so the items were replaced by the new page.
        assertTrue("ia_sputnik-newsreel-1957" in pageTwo && "ia_sputnik-newsreel-1957" !in pageOne)
        assertFalse(pageTwo.any { it.startsWith("nasa_") })
        val nasa = received("images-api.nasa.gov")
        // The latest NASA request asked for page 2.
        assertEquals("2", nasa.getJSONObject(nasa.length() - 1).getJSONObject("query").getString("page"))
    }

    @Test
    fun aFailingSourceLeavesTheOthersAndWithAllFailingThePortalLinksRemain() {
        // Set before openFeed, so the first load already meets the failing source.
        TestHost.answers("sepiasearch.org", 503)
        openFeed()
        val shown = state.items.map { it.source }.toSet()
        assertFalse(GlobalFeedSource.PEERTUBE in shown)
        // Five sources remain with PeerTube missing, so one failure drops only that source.
        assertEquals(5, shown.size)

        sources.forEach { TestHost.answers(it, 503) }
        refresh("space")
        // With every served source failing, the four items left all come from VALOS.
        assertEquals(List(4) { GlobalFeedSource.VALOS }, state.items.map { it.source })
    }

    @Test
    fun fullscreenCinemaHidesTheDockAndTheOrb() {
        openFeed()
        val item = state.items.first()
        onCard(item, "feed_fullscreen_btn").performSemanticsAction(SemanticsActions.OnClick)
        // The dock's feed item disappearing marks the switch to fullscreen. The orb and control
        // deck must be gone as well.
        waitFor { rule.onAllNodesWithTag("nav_feed").fetchSemanticsNodes().isEmpty() }
        rule.onNodeWithTag("odin_orb").assertDoesNotExist()
        rule.onNodeWithTag("control_deck_button").assertDoesNotExist()
        assertEquals(OdinGestureKind.FULLSCREEN_CINEMA, state.gestureSignals.first().gesture)

        // A second tap on the same button leaves fullscreen, and the dock, orb and control deck
        // all return.
        onCard(item, "feed_fullscreen_btn").performSemanticsAction(SemanticsActions.OnClick)
        waitFor { rule.onAllNodesWithTag("nav_feed").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithTag("odin_orb").assertExists()
        rule.onNodeWithTag("control_deck_button").assertExists()
    }

    @Test
    fun aCardsLinkOpensInVyoosAndItsQuestionGoesToOdin() {
        openFeed()
        val item = state.items.first()
        onCard(item, "feed_open_link_btn").performSemanticsAction(SemanticsActions.OnClick)
        waitFor { viewModel.vyoosActiveUrl.value == item.externalUrl }
        // The link opens in VYOOS with the card's external URL, and its nav tab is selected.
        rule.onNodeWithTag("nav_vyoos").assertIsSelected()

        rule.onNodeWithTag("nav_feed").performScrollTo().performClick()
        onCard(item, "feed_ask_odin_btn").performSemanticsAction(SemanticsActions.OnClick)
        // assertIsSelected throws until the ODIN tab is selected, so runCatching retries it inside
        // the wait.
        waitFor { runCatching { rule.onNodeWithTag("nav_odin").assertIsSelected() }.isSuccess }
        assertEquals(OdinGestureKind.LONG_PRESS_ASK, state.gestureSignals.first().gesture)
    }
}

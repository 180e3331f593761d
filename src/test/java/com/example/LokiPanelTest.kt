/*
 * The LOKI panel from the app's start, against the test host: a search over every source and over
 * media only, a blank query, the HTTPS inspector and the guard's refusals, the signal lab's
 * markets with their implied YES, a paper pick, and Sleuth searching a market's event.
 */
package com.example

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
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
import com.example.data.DepinProfileRecord
import com.example.data.ValhallaRepository
import com.example.network.LokiSearchType
import com.example.testing.FakeAndroidKeyStore
import com.example.ui.ValhallaViewModel
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LokiPanelTest {

    @get:Rule
    val rule = createEmptyComposeRule()

    private lateinit var activity: MainActivity
    private val client = OkHttpClient()
    /**
     * The tests use this endpoint on the test host as a request log: a DELETE empties it, and a
     * GET returns a JSON array of received requests, each with a "host" field that
     * lokiHostsReached reads.
     */
    private val received = "https://testhost.valhalla.test/__received"

    @Before
    fun returningUserOnTheLokiPanel() {
        // The key store is installed before the app touches any keys, and the Firestore reset plus
        // a fresh sign-in give each test an empty database under its own uid.
        FakeAndroidKeyStore.install()
        FirebaseFirestore.getInstance().reset()
        val uid = FirebaseAuth.getInstance().signIn().uid
        runBlocking {
            // A profile marked onboardingComplete lets the activity skip the setup wizard and open
            // the shell with its navigation bar; getOrThrow makes setup fail at once if the save
            // fails.
            ValhallaRepository().saveDepinProfile(DepinProfileRecord(userId = uid, onboardingComplete = true)).getOrThrow()
        }
        // The log is cleared before the activity starts, so lokiHostsReached reports only the
        // requests made during this test.
        client.newCall(Request.Builder().url(received).delete().build()).execute().close()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The test waits for the navigation entry to exist before clicking it, and then for the
        // search button, so every test body begins on the LOKI panel.
        waitFor { rule.onAllNodesWithTag("nav_loki").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithTag("nav_loki").performScrollTo().performClick()
        waitFor { rule.onAllNodesWithTag("loki_search").fetchSemanticsNodes().isNotEmpty() }
    }

    /**
     * ViewModelProvider is asked again on each access but returns the instance kept in the
     * activity's store, so reads see the same state the panel renders.
     */
    private val viewModel get() = ViewModelProvider(activity)[ValhallaViewModel::class.java]

    /**
     * Each wait polls for up to 15 seconds, and waitUntil fails the test by throwing when that
     * time runs out.
     */
    private fun waitFor(condition: () -> Boolean) = rule.waitUntil(15_000, condition)

    /**
     * This matches text within any node but does not scroll, so it only finds text that is already
     * composed.
     */
    private fun shows(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /** Whether the panel holds the text, scrolling its list to it. */
    private fun listShows(text: String) = runCatching {
        // performScrollToNode throws when no item matches, and runCatching turns that into false,
        // so this check can be polled inside waitFor.
        rule.onNodeWithTag("loki_list").performScrollToNode(hasText(text, substring = true))
    }.isSuccess

    private fun tap(tag: String) {
        // Scrolling first brings into the composition an item the lazy list has not laid out yet.
        // The click is sent as the semantics action rather than a touch, so nothing drawn over the
        // item can take it.
        rule.onNodeWithTag("loki_list").performScrollToNode(hasTestTag(tag))
        rule.onNodeWithTag(tag).performSemanticsAction(SemanticsActions.OnClick)
    }

    private fun enter(tag: String, text: String) {
        rule.onNodeWithTag("loki_list").performScrollToNode(hasTestTag(tag))
        // The field is cleared before typing so that a second search in the same test does not
        // append to the first query.
        rule.onNodeWithTag(tag).performTextClearance()
        rule.onNodeWithTag(tag).performTextInput(text)
    }

    private fun search(query: String, type: LokiSearchType) {
        enter("loki_query", query)
        // The type chip's tag is built from the enum name, for example loki_type_MEDIA. The type
        // is picked before the search is tapped so that the search runs with it.
        tap("loki_type_${type.name}")
        tap("loki_search")
    }

    /** Which of Loki's hosts the test host received requests for. */
    private fun lokiHostsReached(): Set<String> = client.newCall(Request.Builder().url(received).build()).execute().use {
        // The distinct hosts in the log are intersected with the three Loki hosts listed below, so
        // requests to any other host are ignored. For example, a log holding one of those hosts
        // and one other host gives a set with only the Loki host.
        val log = JSONArray(it.body!!.string())
        (0 until log.length()).map { i -> log.getJSONObject(i).getString("host") }.toSet()
    } intersect setOf("api.duckduckgo.com", "en.wikipedia.org", "commons.wikimedia.org")

    private fun openSignals() {
        // This waits until at least one signal card's implied-YES label can be scrolled to, so
        // callers can then find cards by ticker.
        tap("loki_tab_signals")
        waitFor { listShows("% IMPLIED YES") }
    }

    /** Taps the button labelled [label] on the signal card of [ticker]. */
    private fun tapOnSignal(ticker: String, label: String) {
        // The card is scrolled in first. The matcher then takes the labelled button only inside
        // that card, because every card carries buttons with the same labels.
        rule.onNodeWithTag("loki_list").performScrollToNode(hasTestTag("loki_signal_$ticker"))
        rule.onNode(hasText(label) and hasAnyAncestor(hasTestTag("loki_signal_$ticker")))
            .performSemanticsAction(SemanticsActions.OnClick)
    }

    @Test
    fun searchAllReachesEverySourceAndMediaOnlyTheMediaCommons() {
        // An ALL search must bring results from all three sources, the summary label saying "All".
        search("aurora", LokiSearchType.ALL)
        waitFor { shows("results · All") }
        // The `!!` fails the test if the results are still null after the label appears.
        val all = viewModel.lokiResults.value!!
        assertEquals(setOf("Open Web Index", "Open Encyclopedia", "Open Media Commons"), all.map { it.source }.toSet())
        // The web's abstract links the encyclopedia's Aurora article, so that hit is kept once.
        assertEquals(1, all.count { it.url == "https://en.wikipedia.org/wiki/Aurora" })
        // One encyclopedia title and one media file title must both be reachable in the list.
        assertTrue(listShows("Aurora (singer)") && listShows("Aurora borealis over Tromso.jpg"))

        search("aurora", LokiSearchType.MEDIA)
        // The MEDIA search must report exactly two results, and the assertion below also fixes
        // their order.
        waitFor { shows("2 results · Media") }
        assertEquals(listOf("Aurora borealis over Tromso.jpg", "Aurora australis from the ISS.jpg"), viewModel.lokiResults.value!!.map { it.title })
    }

    @Test
    fun aBlankQueryGivesNoResultsAndSendsNothing() {
        // A query of spaces only is treated as blank.
        search("   ", LokiSearchType.ALL)
        waitFor { shows("0 results · All") }
        // The empty set shows that no request reached any Loki host for the blank query.
        assertEquals(emptySet<String>(), lokiHostsReached())
    }

    @Test
    fun inspectorShowsAnHttpsPagesStatusTlsAndLinks() {
        // The inspector is given an https page. The test waits for the status line, then checks
        // the page title, the HSTS flag, the link count and one listed link.
        enter("loki_inspect_url", "https://en.wikipedia.org/wiki/Aurora")
        tap("loki_inspect")
        waitFor { listShows("HTTP 200 · TLSv1.3") }
        assertTrue(listShows("Aurora - Wikipedia") && listShows("hsts: enabled") && listShows("3 links"))
        assertTrue(listShows("https://en.wikipedia.org/wiki/Geomagnetic_storm"))
    }

    @Test
    fun inspectorRefusesHttpAndPrivateUrlsWithTheGuardsReason() {
        // A plain http URL is refused with the scheme message.
        enter("loki_inspect_url", "http://en.wikipedia.org/wiki/Aurora")
        tap("loki_inspect")
        waitFor { listShows("Only https:// URLs are permitted.") }
        // A private-range address is refused, and the reason names the host it blocked.
        enter("loki_inspect_url", "https://10.0.0.7/admin")
        tap("loki_inspect")
        waitFor { listShows("Local, private, or metadata hostnames are blocked (10.0.0.7).") }
        assertTrue(listShows("Blocked by Network Guard"))
        // Neither refused URL produced a request to any of the three Loki hosts.
        assertEquals(emptySet<String>(), lokiHostsReached())
    }

    @Test
    fun signalLabShowsTheOpenMarketsWithTheirImpliedYes() {
        openSignals()
        // Last price 63; bid 40 and ask 45 without a last price give 42; a bid alone gives 28.
        assertEquals(listOf("AURORA-26MAR31-KP7", "FED-26APR-T4.25", "STARSHIP-26JUN30-ORBIT"), viewModel.kalshiSignals.value.map { it.ticker })
        assertTrue(listShows("42% IMPLIED YES") && listShows("63% IMPLIED YES") && listShows("28% IMPLIED YES"))
        assertTrue(listShows("EVENT SIGNAL"))
    }

    @Test
    fun aPaperYesPickIsRecordedAtItsEntryPercentage() {
        openSignals()
        // The Paper YES button is taken from the FED card alone; tapOnSignal keeps it from
        // matching another card's button.
        tapOnSignal("FED-26APR-T4.25", "Paper YES")
        waitFor { listShows("YES · FED-26APR-T4.25 · entry 63%") }
        // single() fails if no pick or more than one pick was recorded. The three fields are
        // compared as one list of strings, so a failure shows all of them together.
        val pick = viewModel.kalshiPaperPicks.value.single()
        assertEquals(listOf("FED-26APR-T4.25", "YES", "63"), listOf(pick.ticker, pick.side, pick.entryPct.toString()))
    }

    @Test
    fun sleuthSearchesTheMarketsEventOnTheSearchTab() {
        openSignals()
        // The Sleuth button switches to the search tab. There the query field must hold the event
        // name and the label must read "Event", with results from the web and the encyclopedia but
        // none from the media source.
        tapOnSignal("AURORA-26MAR31-KP7", "Sleuth")
        waitFor { shows("results · Event") }
        rule.onNodeWithTag("loki_query").assert(hasText("AURORA"))
        assertEquals(setOf("Open Web Index", "Open Encyclopedia"), viewModel.lokiResults.value!!.map { it.source }.toSet())
        assertTrue(listShows("Aurora australis"))
    }
}

/*
 * The VYOOS panel from the app's start: a portal shortcut opens its page in a new tab, a link
 * followed there shows in the address line, is what "Open in browser" hands on and is kept as a
 * read page, and an http URL handed to VYOOS is not loaded.
 * Robolectric's WebView records the loads; the test drives its client as a page load would.
 */
package com.example

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import com.example.data.DepinProfileRecord
import com.example.data.ValhallaRepository
import com.example.testing.FakeAndroidKeyStore
import com.example.ui.ValhallaViewModel
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VyoosPanelTest {

    @get:Rule
    val rule = createEmptyComposeRule()

    private lateinit var activity: MainActivity

    @Before
    fun returningUser() {
        FakeAndroidKeyStore.install()
        FirebaseFirestore.getInstance().reset()
        val uid = FirebaseAuth.getInstance().signIn().uid
        runBlocking {
            ValhallaRepository().saveDepinProfile(DepinProfileRecord(userId = uid, onboardingComplete = true)).getOrThrow()
        }
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor { rule.onAllNodesWithTag("nav_vyoos").fetchSemanticsNodes().isNotEmpty() }
    }

    private val viewModel get() = ViewModelProvider(activity)[ValhallaViewModel::class.java]

    private fun waitFor(condition: () -> Boolean) = rule.waitUntil(15_000, condition)

    private fun shows(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /** The browser's WebView on screen (the WALK engine's is the one with the bridge). */
    private fun browser(): WebView? {
        fun find(view: View): List<WebView> = when (view) {
            is WebView -> listOf(view)
            is ViewGroup -> (0 until view.childCount).flatMap { find(view.getChildAt(it)) }
            else -> emptyList()
        }
        return find(activity.window.decorView).firstOrNull {
            !shadowOf(it).wasDestroyCalled() && shadowOf(it).getJavascriptInterface("CitadelBridge") == null
        }
    }

    @Test
    fun portalShortcutOpensANewTabWhoseFollowedLinkIsAddressedOpenedInTheBrowserAndRecorded() {
        rule.onNodeWithTag("nav_vyoos").performScrollTo().performClick()
        waitFor { browser() != null }
        val web = browser()!!
        waitFor { shadowOf(web).lastLoadedUrl == "https://jup.ag/" }

        rule.onNodeWithText("The Citadel OS").performClick()
        val url = "https://os.citadel-hub.example/"
        waitFor { shadowOf(web).lastLoadedUrl == url }
        waitFor { shows("ALL VYOOS · 4 TABS") && shows("os.citadel-hub.example") }

        // A link followed in the page; Robolectric's WebView titles a page with the URL it loaded.
        val link = "${url}apps"
        shadowOf(web).webViewClient.run {
            onPageStarted(web, link, null)
            onPageFinished(web, link)
        }
        waitFor { shows("os.citadel-hub.example/apps") }
        val page = viewModel.readPages.value.single()
        assertEquals(listOf(url, "os.citadel-hub.example", link), listOf(page.title, page.domain, page.url))
        rule.onNodeWithContentDescription("Open in browser").performTouchInput { click() }
        assertEquals(link, shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun anHttpUrlOpenedInVyoosIsNotLoaded() {
        viewModel.openInVyoos("http://plain.example/")
        waitFor { browser() != null }
        rule.onNodeWithTag("nav_vyoos").assertIsSelected()
        rule.waitForIdle()
        assertNull(shadowOf(browser()!!).lastLoadedUrl)
        rule.onNodeWithText("ALL VYOOS · 3 TABS").assertExists()
    }
}

/*
 * Hosts the Compose UI and turns launch intents into a pending route and voice flag kept in
 * Compose state. onCreate and onNewIntent both pass the intent through applyLaunchIntent, so a
 * running activity recomposes AppNavigation with the new request. AppNavigation's consumed
 * callback clears both values, so each request is acted on once.
 */
package com.example

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.fragment.app.FragmentActivity
import com.example.firebase.configureAppCheck
import com.example.ui.AppNavigation
import com.example.ui.theme.ValhallaTheme

class MainActivity : FragmentActivity() {
    /**
     * Compose state, so writes from onNewIntent after setContent trigger recomposition.
     */
    private var launchRouteExtra by mutableStateOf<String?>(null)
    private var launchVoiceExtra by mutableStateOf(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        configureAppCheck(this, intent)
        applyLaunchIntent(intent)
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
        )
        setContent {
            ValhallaTheme {
                AppNavigation(
                    launchRouteExtra = launchRouteExtra,
                    launchVoiceExtra = launchVoiceExtra,
                    onLaunchRouteConsumed = {
                        launchRouteExtra = null
                        launchVoiceExtra = false
                    },
                )
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Keeps later reads of intent in step with the latest launch.
        setIntent(intent)
        applyLaunchIntent(intent)
    }

    private fun applyLaunchIntent(intent: Intent?) {
        val route = intent?.getStringExtra(EXTRA_VALHALLA_ROUTE)
        val startVoice = intent?.getBooleanExtra(EXTRA_VALHALLA_START_VOICE, false) ?: false
        // A blank or missing route leaves any still-pending route untouched instead of clearing
        // it.
        if (!route.isNullOrBlank()) {
            launchRouteExtra = route
        }
        if (startVoice) {
            // The flag is only ever set to true here, and only the consumed callback resets it.
            launchVoiceExtra = true
            // A voice launch without a route opens the ODIN screen.
            if (launchRouteExtra.isNullOrBlank()) {
                launchRouteExtra = "ODIN"
            }
        }
    }

    companion object {
        const val EXTRA_VALHALLA_ROUTE = "valhalla_route"
        const val EXTRA_VALHALLA_START_VOICE = "valhalla_start_voice"
    }
}

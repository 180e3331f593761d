/*
 * Hosts a bundled HTML/WebGL engine inside a single remembered WebView and wraps it in a Compose
 * control console. Commands go one way, as JavaScript strings passed to evaluateJavascript that
 * call window.CitadelEngine. Results come back the other way through the CitadelBridge object,
 * whose callbacks replace Compose state that the overlays read. The useLiveRemoteWeb and
 * isExecutiveOwner flags decide whether the embedded page or a remote page is loaded, and whether
 * the bridge is attached. The WebView lives as long as this composable and is destroyed when it
 * leaves composition.
 */
package com.example.ui.screens

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowLeft
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.OpenInBrowser
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.example.data.OsPerformanceMode
import com.example.security.NetworkUrlGuard
import com.example.ui.components.CitadelGlassCard
import com.example.ui.theme.EmeraldSignal
import com.example.ui.theme.GlassFrost
import com.example.ui.theme.GlassFrostElevated
import com.example.ui.theme.GlassSoftBorder
import com.example.ui.theme.NordicCyan
import com.example.ui.theme.ObsidianVoid
import com.example.ui.theme.RuneAmber

/**
 * Citadel Walk — WebGL2 shell hosting the bundled `citadel_engine.html` in a WebView,
 * with on-screen controls bridged to the engine over JavaScript.
 */
@Composable
fun WalkSimulatorScreen(
    isExecutiveOwner: Boolean = false,
    performanceMode: OsPerformanceMode,
    hapticsEnabled: Boolean,
    onResetTelemetry: () -> Unit = {}
) {
    // Context is needed for the asset read, for constructing the WebView and for launching the
    // external browser intent.
    val context = LocalContext.current
    val haptics = LocalHapticFeedback.current
    // Plain remember state, not saved state, so these flags and the last telemetry reset to their
    // defaults whenever the screen is recomposed from scratch, for example after activity
    // recreation.
    var useLiveRemoteWeb by remember { mutableStateOf(false) }
    // Only drives which shader chip looks selected; its initial value is never sent to the engine,
    // so it assumes the page starts in that mode.
    var shaderMode by remember { mutableStateOf("CINEMATIC") }
    // Read inside driveMove when each command string is built, so toggling it affects the next tap
    // only, not movement already sent.
    var sprintEnabled by remember { mutableStateOf(false) }
    // Replaced as a whole object on every bridge callback, which recomposes the header subtitle,
    // the HUD overlays and the zero-G and audio chips.
    var telemetry by remember { mutableStateOf(CitadelGpuTelemetry()) }
    // Set by the bridge's onError; when it is non-null, a centered overlay is drawn over the
    // viewport.
    var engineError by remember { mutableStateOf<String?>(null) }
    // The WebView's client is made once, so it reads the performance mode through this.
    val currentPerformanceMode by rememberUpdatedState(performanceMode)

    // Reads the whole asset into one string once per composition lifetime, so recompositions and
    // page reloads reuse it instead of reopening the asset.
    val engineHtml = remember {
        context.assets.open("citadel_engine.html").bufferedReader(Charsets.UTF_8).use { it.readText() }
    }

    // Receives telemetry and error callbacks from the embedded engine
    val jsBridge = remember {
        // Anonymous object remembered so the same instance is attached and reattached by the
        // loading effect; WebView exposes only its @JavascriptInterface methods to page script.
        object {
            /**
             * Called from page script with primitive arguments only; positions arrive as strings
             * and are shown exactly as the engine formatted them, never parsed here.
             */
            @JavascriptInterface
            fun onTelemetry(
                fps: Int,
                renderer: String,
                bodies: Int,
                collisions: Int,
                px: String,
                py: String,
                pz: String,
                yaw: Int,
                zeroG: Boolean,
                audioActive: Boolean
            ) {
                // Builds a fresh telemetry value instead of mutating fields, so Compose sees one
                // state change per frame report.
                telemetry = CitadelGpuTelemetry(
                    fps = fps,
                    gpuRenderer = renderer,
                    activeBodies = bodies,
                    collisions = collisions,
                    posX = px,
                    posY = py,
                    posZ = pz,
                    yawDeg = yaw,
                    zeroG = zeroG,
                    audioActive = audioActive
                )
            }

            /**
             * Lets the page report a failure message that the viewport shows as text.
             */
            @JavascriptInterface
            fun onError(msg: String) {
                // Each call overwrites the previous message, so only the latest error is
                // displayed.
                engineError = msg
            }
        }
    }

    // Created once and remembered, so recompositions never rebuild the engine; AndroidView's
    // factory hands back this same instance.
    val webView = remember {
        WebView(context).apply {
            // JavaScript and DOM storage are required because the engine is a script page and
            // every control is delivered as evaluated script.
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            // File and content access are off because the engine HTML is injected as a string with
            // an https base URL and never needs local URLs.
            settings.allowFileAccess = false
            settings.allowContentAccess = false
            settings.allowFileAccessFromFileURLs = false
            settings.allowUniversalAccessFromFileURLs = false
            // The Safe Browsing setting only exists from API 26, hence the version check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                settings.safeBrowsingEnabled = true
            }
            // Blocks http subresources inside https pages, which covers both the embedded base
            // URLs and the remote page.
            settings.mixedContentMode = android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW
            settings.useWideViewPort = true
            settings.loadWithOverviewMode = true
            // Allows the engine's audio to start without a tap inside the page, since audio is
            // toggled from native chips outside the WebView.
            settings.mediaPlaybackRequiresUserGesture = false
            // Paints the WebView background before the page draws, so the area behind the canvas
            // never flashes the default colour during load.
            setBackgroundColor(Color.parseColor("#05080F"))
            // Exposes the bridge to page script as window.CitadelBridge for the first load; the
            // loading effect later removes or re-adds it.
            addJavascriptInterface(jsBridge, "CitadelBridge")
            webViewClient = object : WebViewClient() {
                // Returning true cancels a navigation, so a link loads only when NetworkUrlGuard
                // approves its URL; a null request turns into an empty string and goes through the
                // same check.
                override fun shouldOverrideUrlLoading(
                    view: WebView?,
                    request: WebResourceRequest?,
                ): Boolean {
                    val target = request?.url?.toString().orEmpty()
                    return !NetworkUrlGuard.isSafeWebNavigationUrl(target)
                }

                // Pushes performance settings once the page has loaded, because the effect that
                // also sends them may fire before CitadelEngine exists.
                override fun onPageFinished(view: WebView?, url: String?) {
                    // This client is created only once, so it reads the current performance mode,
                    // and a page reloaded after a change gets that mode.
                    val performanceMode = currentPerformanceMode
                    val renderScale = performanceMode.renderScale.removeSuffix("x").toFloatOrNull() ?: 1.5f
                    // The engine call is wrapped in an existence check, so a page that never
                    // defines CitadelEngine, such as the remote one, ignores it silently.
                    view?.evaluateJavascript(
                        "if(window.CitadelEngine){window.CitadelEngine.setConfig(${performanceMode.segments}," +
                            "${performanceMode.satellites},${renderScale});}",
                        null,
                    )
                }
            }
        }
    }

    // The live remote page is loaded without the JavaScript bridge
    LaunchedEffect(useLiveRemoteWeb, isExecutiveOwner) {
        // Every load starts a fresh page, so an earlier engine error no longer applies.
        engineError = null
        // The remote page loads only when the user chose Live and is an owner; if ownership drops
        // while Live is selected, the effect runs again and falls back to the embedded page.
        if (useLiveRemoteWeb && isExecutiveOwner) {
            // Interface changes apply on the next page load, so the bridge is removed before
            // loadUrl to keep it away from the remote page.
            webView.removeJavascriptInterface("CitadelBridge")
            // Loaded through loadUrl, which means the navigation guard in the client does not
            // apply to this first request.
            webView.loadUrl("https://walk-portal.example/walk/")
        } else {
            // Re-adding the bridge before loadDataWithBaseURL makes it present on the reloaded
            // embedded page after a switch back from Live.
            webView.addJavascriptInterface(jsBridge, "CitadelBridge")
            // The base URL sets the injected page's origin: owners get the portal origin, everyone
            // else a localhost origin.
            val embeddedBase = if (isExecutiveOwner) "https://walk-portal.example/" else "https://localhost/"
            // Every time this branch runs, the engine HTML is reloaded from memory, resetting the
            // engine's scene and state.
            webView.loadDataWithBaseURL(embeddedBase, engineHtml, "text/html", "UTF-8", null)
        }
    }

    // Runs on first composition and whenever the performance mode changes or the page source
    // switches, but sends nothing while the remote page is shown.
    LaunchedEffect(performanceMode, useLiveRemoteWeb) {
        if (!useLiveRemoteWeb) {
            // Same parsing as in onPageFinished: "2x" loses its suffix and becomes 2.0, while an
            // unparseable value such as "auto" falls back to 1.5.
            val renderScale = performanceMode.renderScale.removeSuffix("x").toFloatOrNull() ?: 1.5f
            // If this fires before the page has finished loading, the existence guard turns it
            // into a no-op and onPageFinished supplies the config instead.
            webView.evaluateJavascript(
                "if(window.CitadelEngine){window.CitadelEngine.setConfig(${performanceMode.segments}," +
                    "${performanceMode.satellites},${renderScale});}",
                null,
            )
        }
    }

    // Keyed on Unit, so the WebView is destroyed only when the screen leaves composition; it
    // cannot be used again after this.
    DisposableEffect(Unit) {
        onDispose {
            // Destroying here releases the engine's GPU context and stops bridge callbacks from
            // arriving after the screen is gone.
            webView.destroy()
        }
    }

    // Sends a movement vector followed by a zero vector 220 ms later from a page-side timer, so
    // each tap gives a short nudge rather than continuous motion.
    fun driveMove(fwd: Float, right: Float) {
        // Light haptic per tap, and only if the user has enabled haptics.
        if (hapticsEnabled) {
            haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
        }
        // Kotlin floats print with a decimal point, so a forward tap with sprint off sends
        // setMove(1.0,0.0,false) and then setMove(0,0,false) after the delay.
        webView.evaluateJavascript(
            "if(window.CitadelEngine){window.CitadelEngine.setMove($fwd,$right,$sprintEnabled);" +
                "setTimeout(()=>window.CitadelEngine&&window.CitadelEngine.setMove(0,0,$sprintEnabled),220);}",
            null,
        )
    }

    // Stacks a header, a viewport that takes the remaining height, and, only for the embedded
    // engine, the control console.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The header pairs the title and renderer summary with the source chips and owner-only
        // actions.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weighted so that long renderer names shrink this text column instead of pushing the
            // chips off screen.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    "Citadel WebGL2 + 3D Physics",
                    style = MaterialTheme.typography.headlineSmall,
                    color = MaterialTheme.colorScheme.onBackground,
                )
                // The renderer name comes from the latest telemetry, while the satellite count and
                // scale come directly from performanceMode, so it shows configured values rather
                // than values the engine confirmed.
                Text(
                    "${telemetry.gpuRenderer} · ${performanceMode.satellites} Sats · ${performanceMode.renderScale}",
                    style = MaterialTheme.typography.labelSmall,
                    color = NordicCyan,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // Switching chips only changes useLiveRemoteWeb; the loading effect keyed on it does
            // the reload.
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Always visible, so every user can return to the embedded engine.
                FilterChip(
                    selected = !useLiveRemoteWeb,
                    onClick = { useLiveRemoteWeb = false },
                    label = { Text("Embedded", style = MaterialTheme.typography.labelSmall) },
                    colors = FilterChipDefaults.filterChipColors(
                        selectedContainerColor = NordicCyan.copy(alpha = 0.22f),
                        selectedLabelColor = NordicCyan,
                    ),
                )
                // Live mode and the external browser button are shown only to owners, which
                // matches the owner check in the loading effect.
                if (isExecutiveOwner) {
                    FilterChip(
                        selected = useLiveRemoteWeb,
                        onClick = { useLiveRemoteWeb = true },
                        label = { Text("Live", style = MaterialTheme.typography.labelSmall) },
                        colors = FilterChipDefaults.filterChipColors(
                            selectedContainerColor = RuneAmber.copy(alpha = 0.22f),
                            selectedLabelColor = RuneAmber,
                        ),
                    )
                    // Opens the remote page in an external app instead of the in-app WebView.
                    val openWeb: () -> Unit = {
                        runCatching {
                            // runCatching absorbs the failure when no installed app can handle the
                            // view intent, so the tap simply does nothing.
                            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://walk-portal.example/walk/")))
                        }
                    }
                    // minimumInteractiveComponentSize keeps the touch target at the accessibility
                    // minimum even though the visible box is 38 dp.
                    IconButton(
                        onClick = openWeb,
                        modifier = Modifier
                            .minimumInteractiveComponentSize()
                            .size(38.dp)
                            .clip(RoundedCornerShape(10.dp))
                            .background(GlassFrost)
                            .border(1.dp, GlassSoftBorder, RoundedCornerShape(10.dp))
                            .testTag("walk_open_web_button"),
                        ) {
                        // The content description gives screen readers a label, since the icon
                        // alone carries no text.
                        Icon(Icons.Default.OpenInBrowser, contentDescription = "Open Citadel Walk (web)")
                    }
                }
            }
        }

        // GPU viewport
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .clip(RoundedCornerShape(18.dp))
                .background(ObsidianVoid)
                .border(1.5.dp, NordicCyan.copy(alpha = 0.45f), RoundedCornerShape(18.dp))
                .testTag("walk_3d_viewport"),
        ) {
            // The factory returns the remembered instance, so the same engine view is reattached
            // instead of recreated.
            AndroidView(
                factory = { webView },
                modifier = Modifier.fillMaxSize(),
            )

            // The HUD reads bridge telemetry, which the remote page cannot send because the bridge
            // is removed, so it is shown only in embedded mode.
            if (!useLiveRemoteWeb) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(10.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                ) {
                    // A translucent backing keeps the counters readable over any frame the engine
                    // draws behind them.
                    Surface(
                        shape = RoundedCornerShape(8.dp),
                        color = ObsidianVoid.copy(alpha = 0.78f),
                    ) {
                        // Frame rate, body count and impact count come straight from the latest
                        // onTelemetry call, so they stay at their defaults until the engine first
                        // reports.
                        Text(
                            text = "${telemetry.fps} FPS · ${telemetry.activeBodies} RIGID BODIES · ${telemetry.collisions} IMPACTS",
                            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                            color = EmeraldSignal,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                    // Shows the camera's position and heading from the same telemetry snapshot.
                    Surface(
                        shape = RoundedCornerShape(8.dp),
                        color = ObsidianVoid.copy(alpha = 0.78f),
                    ) {
                        // Position components are the engine's own strings; yaw is an integer in
                        // degrees.
                        Text(
                            text = "(${telemetry.posX}, ${telemetry.posY}, ${telemetry.posZ}) · ${telemetry.yawDeg}°",
                            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                            color = NordicCyan,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }
            }

            // Drawn after the HUD, so the error box sits on top of both the canvas and the
            // counters.
            if (engineError != null) {
                Surface(
                    modifier = Modifier
                        .align(Alignment.Center)
                        .padding(16.dp)
                        .border(
                            1.dp,
                            GlassSoftBorder,
                            RoundedCornerShape(12.dp),
                        ),
                    shape = RoundedCornerShape(12.dp),
                    color = GlassFrostElevated,
                ) {
                    // engineError is a delegated property, so the earlier null check cannot
                    // smart-cast it, and the fallback to empty text is needed to satisfy the type.
                    Text(
                        text = engineError ?: "",
                        modifier = Modifier.padding(12.dp),
                        color = RuneAmber,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }

        // Control console (dispatches into the WebGL engine)
        if (!useLiveRemoteWeb) {
            // Every control here calls window.CitadelEngine directly, so the console is left out
            // when the remote page is loaded.
            CitadelGlassCard(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(18.dp),
            ) {
                Column(
                    modifier = Modifier.padding(10.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // A horizontally scrolling row lets the action and mode chips overflow on
                    // narrow screens instead of wrapping.
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        item {
                            // Uses the stronger long-press haptic to mark firing, unlike the
                            // lighter one used for movement.
                            Button(
                                onClick = {
                                    if (hapticsEnabled) haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                                    webView.evaluateJavascript("window.CitadelEngine&&window.CitadelEngine.fireImpulseOrb();", null)
                                },
                                modifier = Modifier.testTag("walk_fire_orb_btn"),
                                shape = RoundedCornerShape(10.dp),
                                colors = ButtonDefaults.buttonColors(
                                    containerColor = NordicCyan,
                                    contentColor = ObsidianVoid,
                                ),
                                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp),
                            ) { Text("Fire Orb", style = MaterialTheme.typography.labelSmall) }
                        }
                        // Fire-and-forget: nothing is read back; the impact shows up later in the
                        // body count.
                        item {
                            OutlinedButton(
                                onClick = {
                                    webView.evaluateJavascript("window.CitadelEngine&&window.CitadelEngine.spawnStack();", null)
                                },
                                shape = RoundedCornerShape(10.dp),
                                contentPadding = PaddingValues(horizontal = 10.dp, vertical = 6.dp),
                            ) { Text("Spawn Stack") }
                        }
                        // Selection comes from engine telemetry, not local state, so after a tap
                        // the chip flips only when the next telemetry report carries the new flag.
                        item {
                            FilterChip(
                                selected = telemetry.zeroG,
                                onClick = {
                                    webView.evaluateJavascript("window.CitadelEngine&&window.CitadelEngine.toggleZeroG();", null)
                                },
                                label = {
                                    Text(
                                        if (telemetry.zeroG) "Zero-G ON" else "Zero-G",
                                        style = MaterialTheme.typography.labelSmall,
                                    )
                                },
                                leadingIcon = { Icon(Icons.Default.Public, contentDescription = null) },
                                colors = FilterChipDefaults.filterChipColors(
                                    selectedContainerColor = RuneAmber.copy(alpha = 0.22f),
                                    selectedLabelColor = RuneAmber,
                                ),
                            )
                        }
                        // Same pattern as zero-G: toggleAudio flips the engine's state, and the
                        // chip follows audioActive from the next report.
                        item {
                            FilterChip(
                                selected = telemetry.audioActive,
                                onClick = {
                                    webView.evaluateJavascript("window.CitadelEngine&&window.CitadelEngine.toggleAudio();", null)
                                },
                                label = {
                                    Text(
                                        if (telemetry.audioActive) "Spatial DSP ON" else "Spatial DSP",
                                        style = MaterialTheme.typography.labelSmall,
                                    )
                                },
                                leadingIcon = { Icon(Icons.Default.GraphicEq, contentDescription = null) },
                                colors = FilterChipDefaults.filterChipColors(
                                    selectedContainerColor = EmeraldSignal.copy(alpha = 0.22f),
                                    selectedLabelColor = EmeraldSignal,
                                ),
                            )
                        }
                        // Each pair maps an engine mode identifier to its chip label; the
                        // identifier is inserted into the script inside single quotes.
                        items(
                            listOf(
                                "CINEMATIC" to "Cinematic HDR",
                                "STARLIGHT_BLOOM" to "Starlight Bloom",
                                "NEURAL_WIRE" to "Neural Wire",
                            ),
                        ) { (mode, label) ->
                            FilterChip(
                                selected = shaderMode == mode,
                                onClick = {
                                    shaderMode = mode
                                    webView.evaluateJavascript(
                                        "window.CitadelEngine&&window.CitadelEngine.setVisualMode('$mode');",
                                        null,
                                    )
                                },
                                label = { Text(label, style = MaterialTheme.typography.labelSmall) },
                                colors = FilterChipDefaults.filterChipColors(
                                    selectedContainerColor = NordicCyan.copy(alpha = 0.22f),
                                    selectedLabelColor = NordicCyan,
                                ),
                            )
                        }
                    }

                    // Movement pad on the left, jump, sprint and reset on the right.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Directional pad: strafe left, forward/back, strafe right
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // Arguments are forward then right, so strafing left sends zero
                            // forward and -1 right.
                            IconButton(
                                onClick = { driveMove(0f, -1f) },
                                modifier = Modifier
                                    .minimumInteractiveComponentSize()
                                    .size(40.dp)
                                    .clip(CircleShape)
                                    .background(GlassFrostElevated),
                            ) { Icon(Icons.Default.KeyboardArrowLeft, contentDescription = "Strafe left") }
                            // Forward and back are stacked between the strafe buttons to form a
                            // cross.
                            Column(
                                verticalArrangement = Arrangement.spacedBy(4.dp),
                                horizontalAlignment = Alignment.CenterHorizontally,
                            ) {
                                // Forward is highlighted and tagged for tests; it sends one unit
                                // of forward motion.
                                IconButton(
                                    onClick = { driveMove(1f, 0f) },
                                    modifier = Modifier
                                        .minimumInteractiveComponentSize()
                                        .size(40.dp)
                                        .clip(CircleShape)
                                        .background(NordicCyan)
                                        .testTag("walk_forward_btn"),
                                ) { Icon(Icons.Default.KeyboardArrowUp, contentDescription = "Move forward") }
                                // Negative forward moves the camera backward.
                                IconButton(
                                    onClick = { driveMove(-1f, 0f) },
                                    modifier = Modifier
                                        .minimumInteractiveComponentSize()
                                        .size(40.dp)
                                        .clip(CircleShape)
                                        .background(GlassFrostElevated),
                                ) { Icon(Icons.Default.KeyboardArrowDown, contentDescription = "Move back") }
                            }
                            // Positive right strafes to the right.
                            IconButton(
                                onClick = { driveMove(0f, 1f) },
                                modifier = Modifier
                                    .minimumInteractiveComponentSize()
                                    .size(40.dp)
                                    .clip(CircleShape)
                                    .background(GlassFrostElevated),
                            ) { Icon(Icons.Default.KeyboardArrowRight, contentDescription = "Strafe right") }
                        }

                        // Right-hand group, aligned to the end so its buttons line up with the
                        // card's edge.
                        Column(
                            verticalArrangement = Arrangement.spacedBy(6.dp),
                            horizontalAlignment = Alignment.End,
                        ) {
                            // Jump and the sprint toggle share a row above Reset.
                            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                // Jump needs no argument; the existence guard makes it a no-op
                                // until the engine is defined.
                                OutlinedButton(
                                    onClick = {
                                        webView.evaluateJavascript("window.CitadelEngine&&window.CitadelEngine.jump();", null)
                                    },
                                    shape = RoundedCornerShape(10.dp),
                                    contentPadding = PaddingValues(horizontal = 10.dp, vertical = 4.dp),
                                ) { Text("Jump", style = MaterialTheme.typography.labelSmall) }
                                // Only changes the local flag; nothing goes to the engine until
                                // the next movement tap, which passes it as setMove's third
                                // argument.
                                FilterChip(
                                    selected = sprintEnabled,
                                    onClick = { sprintEnabled = !sprintEnabled },
                                    label = {
                                        Text(
                                            if (sprintEnabled) "Sprint 2x" else "Walk 1x",
                                            style = MaterialTheme.typography.labelSmall,
                                        )
                                    },
                                    leadingIcon = { Icon(Icons.Default.Speed, contentDescription = null) },
                                )
                            }
                            // Resets the engine scene, clears the error overlay and then lets the
                            // host clear its own telemetry through the callback; local state such
                            // as shader mode and sprint is left unchanged.
                            OutlinedButton(
                                onClick = {
                                    webView.evaluateJavascript("window.CitadelEngine&&window.CitadelEngine.reset();", null)
                                    engineError = null
                                    onResetTelemetry()
                                },
                                shape = RoundedCornerShape(10.dp),
                                contentPadding = PaddingValues(horizontal = 10.dp, vertical = 4.dp),
                            ) { Text("Reset", style = MaterialTheme.typography.labelSmall) }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Immutable snapshot of render and scene telemetry, with positions kept as preformatted strings
 * and every field defaulted, so it can be built with no arguments.
 */
private data class CitadelGpuTelemetry(
    val fps: Int = 60,
    val gpuRenderer: String = "WebGL2 PBR GPU",
    val activeBodies: Int = 6,
    val collisions: Int = 0,
    val posX: String = "0.0",
    val posY: String = "1.8",
    val posZ: String = "-4.0",
    val yawDeg: Int = 0,
    val zeroG: Boolean = false,
    val audioActive: Boolean = false,
)

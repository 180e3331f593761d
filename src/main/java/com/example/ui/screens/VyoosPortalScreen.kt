/*
 * Shows an in-app web browser screen: a single WebView plus Compose controls for back, reload,
 * open-externally, a tab strip and portal shortcuts. The caller owns the selected address through
 * activeUrl; clicks on tabs, shortcuts and the new-tab button only report a URL through
 * onSelectUrl, and the WebView navigates when the caller passes a new activeUrl back in. The
 * WebViewClient writes loading state, the displayed URL and the active tab's title back into
 * Compose state, and reports each finished page through onPageVisited. Every navigation, whether
 * loaded, kept in the WebView or opened externally, is first checked with
 * NetworkUrlGuard.isSafeWebNavigationUrl.
 */
package com.example.ui.screens

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.automirrored.rounded.ExitToApp
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.example.data.CitadelDefaults
import com.example.security.NetworkUrlGuard
import com.example.ui.theme.GlassFrostElevated
import com.example.ui.theme.GlassSoftBorder
import com.example.ui.theme.NordicCyan
import com.example.ui.theme.ObsidianVoid
import com.example.ui.theme.RuneAmber

@SuppressLint("SetJavaScriptEnabled")
@Composable
fun VyoosPortalScreen(
    isExecutiveOwner: Boolean = false,
    activeUrl: String,
    onSelectUrl: (String, String) -> Unit,
    onPageVisited: (title: String, url: String) -> Unit
) {
    val context = LocalContext.current

    // The new-tab button uses this address, so it depends on the same owner flag that picks the
    // starting tab set.
    val defaultNewTabUrl = if (isExecutiveOwner) "https://os.portal.example/" else "https://jup.ag/"

    // Keyed on isExecutiveOwner, so changing the flag replaces the whole list, including tabs the
    // user added or renamed. activeTabIdx is not keyed and keeps its old value, which is why
    // onPageFinished checks the index against tabs.indices.
    val tabs = remember(isExecutiveOwner) {
        if (isExecutiveOwner) {
            mutableStateListOf(
                VyoosTab("Citadel OS", "https://os.portal.example/"),
                VyoosTab("DEX Swap Portal", "https://jup.ag/"),
                VyoosTab("Token Account Cleaner", "https://sol-incinerator.com/")
            )
        } else {
            mutableStateListOf(
                VyoosTab("DEX Swap Portal", "https://jup.ag/"),
                VyoosTab("Open Encyclopedia", "https://en.wikipedia.org/"),
                VyoosTab("Token Account Cleaner", "https://sol-incinerator.com/")
            )
        }
    }
    val activeTabIdx = remember { mutableIntStateOf(0) }
    // One state for the composition's lifetime, as the WebView's client made once writes into it;
    // a new activeUrl is written into it by the first LaunchedEffect.
    val currentDisplayUrl = remember { mutableStateOf(activeUrl) }
    val isPageLoading = remember { mutableStateOf(true) }
    val canGoBack = remember { mutableStateOf(false) }

    // Ensure tabs contain the active URL
    LaunchedEffect(activeUrl) {
        val foundIndex = tabs.indexOfFirst { it.url == activeUrl }
        if (foundIndex >= 0) {
            // When several tabs share the URL, the first one is selected.
            activeTabIdx.intValue = foundIndex
        } else if (NetworkUrlGuard.isSafeWebNavigationUrl(activeUrl)) {
            tabs.add(VyoosTab(activeUrl.removePrefix("https://").substringBefore("/"), activeUrl))
            activeTabIdx.intValue = tabs.lastIndex
        }
        currentDisplayUrl.value = activeUrl
    }

    // Created once for the lifetime of this composition and reused by AndroidView below. It is
    // torn down only by the DisposableEffect.
    val webView = remember {
        WebView(context).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            // File and content access are off, so pages cannot read local files or
            // content-provider data.
            settings.allowFileAccess = false
            settings.allowContentAccess = false
            settings.allowFileAccessFromFileURLs = false
            settings.allowUniversalAccessFromFileURLs = false
            // Safe Browsing can only be set from API 26 (O).
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                settings.safeBrowsingEnabled = true
            }
            // HTTP subresources on HTTPS pages are always blocked.
            settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            settings.useWideViewPort = true
            settings.loadWithOverviewMode = true

            // Same dark fill as the surrounding chrome, so an empty or loading page shows no white
            // flash.
            setBackgroundColor(Color.parseColor("#0A0F18"))

            webViewClient = object : WebViewClient() {
                override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                    isPageLoading.value = true
                    if (url != null) {
                        // This also covers navigations that start inside the page, so the address
                        // line follows links and redirects, not just activeUrl.
                        currentDisplayUrl.value = url
                    }
                }

                override fun onPageFinished(view: WebView?, url: String?) {
                    isPageLoading.value = false
                    // Back availability is read only here, after a load completes, and it drives
                    // the enabled state of the back button.
                    canGoBack.value = view?.canGoBack() == true
                    if (url != null) {
                        currentDisplayUrl.value = url
                        // A page with no title or a blank title uses its URL as the title instead.
                        val title = view?.title.orEmpty().ifBlank { url }
                        val index = activeTabIdx.intValue
                        if (index in tabs.indices) {
                            // Overwrites the selected tab with the page actually shown, so later
                            // exact-match lookups in the first LaunchedEffect compare against this
                            // URL.
                            tabs[index] = VyoosTab(title, url)
                        }
                        onPageVisited(title, url)
                    }
                }

                // Only navigations that pass the URL guard stay inside the WebView
                override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                    // A request without a URL is cancelled, because returning true tells the
                    // WebView not to load it.
                    val url = request?.url?.toString() ?: return true
                    // False lets the WebView load the URL. A URL that fails the guard is dropped
                    // and is not handed to another app.
                    return !NetworkUrlGuard.isSafeWebNavigationUrl(url)
                }
            }
        }
    }

    // Load active URL if they differ
    LaunchedEffect(activeUrl) {
        // Skips the load when the WebView already shows that exact URL, so it does not restart the
        // current page. Unsafe activeUrl values are never loaded.
        if (webView.url != activeUrl && NetworkUrlGuard.isSafeWebNavigationUrl(activeUrl)) {
            webView.loadUrl(activeUrl)
        }
    }

    DisposableEffect(Unit) {
        onDispose {
            // Runs when the screen leaves composition; the WebView instance must not be used after
            // this.
            webView.destroy()
        }
    }

    Column(modifier = Modifier.fillMaxSize()) {
        // Browser chrome: controls, tabs and portal shortcuts
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .border(1.dp, GlassSoftBorder),
            color = GlassFrostElevated
        ) {
            Column(
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // Browser Controls Top Row
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    Row(
                        modifier = Modifier.weight(1f),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // canGoBack is checked again at click time because canGoBack.value is
                        // updated only when a page finishes loading.
                        IconButton(
                            onClick = { if (webView.canGoBack()) webView.goBack() },
                            modifier = Modifier.minimumInteractiveComponentSize().size(36.dp),
                            enabled = canGoBack.value
                        ) {
                            Icon(
                                Icons.AutoMirrored.Rounded.ArrowBack,
                                contentDescription = "Back",
                                tint = if (canGoBack.value) NordicCyan else MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        }
                        Column(modifier = Modifier.weight(1f).padding(horizontal = 6.dp)) {
                            // The count is the live tab list size, including tabs added by
                            // activeUrl changes or the new-tab button.
                            Text("ALL VYOOS · ${tabs.size} TABS", color = RuneAmber, style = MaterialTheme.typography.labelSmall)
                            Text(
                                text = currentDisplayUrl.value.removePrefix("https://"),
                                color = MaterialTheme.colorScheme.onSurface,
                                style = MaterialTheme.typography.bodySmall,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                        }
                    }
                    Row(verticalAlignment = Alignment.Top) {
                        // Adds and selects the tab right away, but nothing loads until the caller
                        // returns defaultNewTabUrl as activeUrl. When that happens, the first
                        // LaunchedEffect selects the first tab with that URL, which can be an
                        // earlier tab rather than this one.
                        IconButton(
                            onClick = {
                                tabs.add(VyoosTab("New Tab", defaultNewTabUrl))
                                activeTabIdx.intValue = tabs.lastIndex
                                onSelectUrl("New Tab", defaultNewTabUrl)
                            },
                            modifier = Modifier.minimumInteractiveComponentSize().size(36.dp)
                        ) {
                            Icon(Icons.Rounded.Add, contentDescription = "New Tab", tint = NordicCyan)
                        }
                        IconButton(
                            onClick = { webView.reload() },
                            modifier = Modifier.minimumInteractiveComponentSize().size(36.dp)
                        ) {
                            Icon(Icons.Rounded.Refresh, contentDescription = "Reload", tint = NordicCyan)
                        }
                        // Hands the current page to another app via ACTION_VIEW. Only
                        // guard-approved URLs are sent.
                        IconButton(
                            onClick = {
                                if (NetworkUrlGuard.isSafeWebNavigationUrl(currentDisplayUrl.value)) {
                                    // runCatching absorbs a failed launch, for example when no app
                                    // can handle the intent, so the click does nothing instead of
                                    // crashing.
                                    runCatching {
                                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(currentDisplayUrl.value)))
                                    }
                                }
                            },
                            modifier = Modifier.minimumInteractiveComponentSize().size(36.dp)
                        ) {
                            Icon(Icons.AutoMirrored.Rounded.ExitToApp, contentDescription = "Open in browser", tint = NordicCyan)
                        }
                    }
                }

                // Tabs Navigator Row
                LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Tabs are keyed by position, so a tab whose title or URL is replaced in
                    // onPageFinished stays at the same index.
                    itemsIndexed(tabs) { index, tab ->
                        val isCurrent = activeTabIdx.intValue == index
                        // Selecting a tab only reports its title and URL; the WebView loads it
                        // once the caller supplies it as activeUrl.
                        Surface(
                            onClick = {
                                activeTabIdx.intValue = index
                                onSelectUrl(tab.title, tab.url)
                            },
                            shape = RoundedCornerShape(8.dp),
                            color = ObsidianVoid,
                            border = BorderStroke(1.dp, if (isCurrent) NordicCyan else GlassSoftBorder)
                        ) {
                            Text(
                                text = tab.title,
                                modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
                                color = if (isCurrent) NordicCyan else MaterialTheme.colorScheme.onSurface,
                                style = MaterialTheme.typography.labelSmall,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                        }
                    }
                }

                // Portal Shortcut Row
                val uiShortcuts = remember(isExecutiveOwner) {
                    // Non-owners never see shortcuts whose domain contains "portal.example",
                    // matched without regard to case. Owners see every entry.
                    val portals = CitadelDefaults.ecosystemPortals
                    portals.filter { portal ->
                        isExecutiveOwner || !portal.domain.contains("portal.example", ignoreCase = true)
                    }
                }
                LazyRow(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    contentPadding = PaddingValues(horizontal = 2.dp)
                ) {
                    // Items are keyed by portal id, so the ids in ecosystemPortals must be unique.
                    items(uiShortcuts, key = { it.id }) { portal ->
                        val isActive = currentDisplayUrl.value.contains(portal.domain, ignoreCase = true)
                        Surface(
                            onClick = { onSelectUrl(portal.title, "https://${portal.domain}/") },
                            shape = RoundedCornerShape(8.dp),
                            color = ObsidianVoid,
                            border = BorderStroke(1.dp, if (isActive) RuneAmber else GlassSoftBorder)
                        ) {
                            Text(
                                text = portal.title,
                                modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
                                color = if (isActive) RuneAmber else MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.labelSmall,
                                maxLines = 1
                            )
                        }
                    }
                }
            }
        }

        // Progress Bar
        if (isPageLoading.value) {
            LinearProgressIndicator(
                modifier = Modifier.fillMaxWidth().height(2.dp),
                color = NordicCyan,
                trackColor = ObsidianVoid
            )
        }

        // Native WebView Container
        Box(modifier = Modifier.weight(1f).fillMaxWidth().background(ObsidianVoid)) {
            // The factory returns the remembered instance instead of creating a new one, so
            // navigation history and settings survive recomposition.
            AndroidView(
                factory = { webView },
                modifier = Modifier.fillMaxSize().testTag("vyoos_webview")
            )
        }
    }
}

/**
 * Immutable tab entry pairing a title with its URL string.
 */
private data class VyoosTab(val title: String, val url: String)

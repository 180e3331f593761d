/*
 * Loads one HTTPS page in an off-screen WebView and returns a summary of its DOM: title, headings,
 * element counts, body text and the text of elements matching a caller-given selector. The URL is
 * first checked by NetworkUrlGuard, and a rejected URL returns at once without creating a WebView.
 * A page that loads runs a script after a short delay, and its JSON output is decoded by
 * parseEvaluateOutput into a PlaywrightRunResult. Main-frame errors, script output and the overall
 * timeout all compete to finish the call, and the first one to finish wins.
 */
package com.example.network

import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import com.example.security.NetworkUrlGuard
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

/**
 * Keeps only the application context, so the WebView created for each call does not hold on to the
 * Context passed in.
 */
class OdinChromeDriver(context: Context) {
    private val appContext = context.applicationContext

    /**
     * Every path returns a PlaywrightRunResult instead of throwing: the guard rejected the URL,
     * the page failed to load, the page was captured, or the capture timed out. Latency is
     * measured from the start of the main-thread block, so URL validation is not counted.
     */
    suspend fun runPlaywrightCapture(
        rawUrl: String,
        cssSelectorOrJs: String = "",
        timeoutMs: Long = 14_000L,
    ): PlaywrightRunResult {
        val cleanUrl = rawUrl.trim()
        // The guard check runs on the IO dispatcher, keeping its work off the caller's thread.
        val validation = withContext(Dispatchers.IO) {
            NetworkUrlGuard.validateHttpsPublicUrl(cleanUrl)
        }
        // A rejected URL reports zero latency, because no page load was attempted.
        if (validation is NetworkUrlGuard.ValidationResult.Rejected) {
            // Arguments: url, title, latency, headings, links, buttons, inputs, dom text, custom output, success, error
            return PlaywrightRunResult(
                cleanUrl,
                "Blocked (Hardened URL Guard)",
                0L,
                emptyList(),
                0,
                0,
                0,
                "",
                "",
                false,
                validation.reason
            )
        }

        // WebView must be created and used on the main thread, so the whole capture runs under
        // Dispatchers.Main.
        return withContext(Dispatchers.Main) {
            val start = System.currentTimeMillis()
            // When time runs out, withTimeoutOrNull cancels the inner coroutine, which fires
            // invokeOnCancellation, and then returns null, which selects the timeout result below.
            val result = withTimeoutOrNull(timeoutMs) {
                suspendCancellableCoroutine<PlaywrightRunResult> { continuation ->
                    val webView = WebView(appContext)
                    // Every caller of cleanupAndResume runs on the main looper, so a plain var is
                    // enough to make sure only the first outcome resumes and destroys the WebView.
                    var completed = false

                    fun cleanupAndResume(value: PlaywrightRunResult) {
                        if (completed) return
                        completed = true
                        runCatching {
                            webView.stopLoading()
                            webView.destroy()
                        }
                        // The continuation may already have been cancelled by the timeout, so
                        // resume is called only while it is still active.
                        if (continuation.isActive) {
                            continuation.resume(value)
                        }
                    }

                    // The cancellation handler can run on any thread, so the WebView is destroyed
                    // through a post to the main looper.
                    continuation.invokeOnCancellation {
                        Handler(Looper.getMainLooper()).post {
                            runCatching {
                                webView.stopLoading()
                                webView.destroy()
                            }
                        }
                    }

                    val settings = webView.settings
                    // JavaScript must be enabled for the capture script to run, while file and
                    // content access stay off and mixed content is always refused.
                    settings.javaScriptEnabled = true
                    settings.domStorageEnabled = true
                    settings.allowFileAccess = false
                    settings.allowContentAccess = false
                    settings.allowFileAccessFromFileURLs = false
                    settings.allowUniversalAccessFromFileURLs = false
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        settings.safeBrowsingEnabled = true
                    }
                    settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                    // The suffix is appended to the WebView's default user agent instead of
                    // replacing it.
                    settings.userAgentString = "${settings.userAgentString} ValhallaOS-CitadelWebDriver/1.0"

                    webView.webViewClient = object : WebViewClient() {
                        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                            val nextUrl = request?.url?.toString().orEmpty()
                            // Returning true cancels the navigation, so redirects and link loads
                            // that fail the guard's navigation check never load.
                            return !NetworkUrlGuard.isSafeWebNavigationUrl(nextUrl)
                        }

                        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                            super.onPageStarted(view, url, favicon)
                        }

                        override fun onReceivedError(
                            view: WebView?,
                            request: WebResourceRequest?,
                            error: WebResourceError?
                        ) {
                            // Only a main-frame failure ends the capture early, and errors on
                            // images, scripts or frames are ignored.
                            if (request?.isForMainFrame == true) {
                                val latency = System.currentTimeMillis() - start
                                val message = error?.description?.toString() ?: "Failed to load HTTPS page"
                                cleanupAndResume(
                                    PlaywrightRunResult(
                                        cleanUrl,
                                        "Navigation Error",
                                        latency,
                                        emptyList(),
                                        0,
                                        0,
                                        0,
                                        "",
                                        "",
                                        false,
                                        message
                                    )
                                )
                            }
                        }

                        override fun onPageFinished(view: WebView?, url: String?) {
                            // JSONObject.quote turns the trimmed selector into a quoted, escaped
                            // string literal, so input such as a'b becomes "a'b" inside the script
                            // and cannot end the literal.
                            val safeSelectorLiteral = JSONObject.quote(cssSelectorOrJs.trim())
                            // The script caps its output at 8 headings, 2400 characters of
                            // whitespace-collapsed body text, and 15 matches for the selector
                            // joined by " | ". A selector that is empty or longer than 160
                            // characters is skipped.
                            val playwrightScript = """
                    (function() {
                      try {
                        var headings = Array.from(document.querySelectorAll('h1,h2,h3'))
                          .map(function(el) { return (el.innerText || '').trim(); })
                          .filter(Boolean)
                          .slice(0, 8);
                        var linksCount = document.querySelectorAll('a[href]').length;
                        var buttonsCount = document.querySelectorAll('button,[role="button"]').length;
                        var inputsCount = document.querySelectorAll('input,textarea,select').length;
                        var bodyText = ((document.body && document.body.innerText) || '')
                          .replace(/\s+/g, ' ')
                          .trim()
                          .slice(0, 2400);
                        var sel = $safeSelectorLiteral;
                        var customOut = '';
                        if (sel && sel.length > 0 && sel.length <= 160) {
                          customOut = Array.from(document.querySelectorAll(sel))
                            .map(function(el) { return (el.innerText || el.getAttribute('href') || el.tagName).trim(); })
                            .filter(Boolean)
                            .slice(0, 15)
                            .join(' | ');
                        }
                        return JSON.stringify({
                          title: document.title || '',
                          headings: headings,
                          linksCount: linksCount,
                          buttonsCount: buttonsCount,
                          inputsCount: inputsCount,
                          domText: bodyText,
                          customOut: customOut
                        });
                      } catch (err) {
                        return JSON.stringify({ error: String(err) });
                      }
                    })();
                    """.trimIndent()
                            // Give the page a moment to settle before capturing the DOM
                            Handler(Looper.getMainLooper()).postDelayed({
                                // If an error has already finished the capture, the WebView is
                                // destroyed and must not be used.
                                if (completed) return@postDelayed
                                // evaluateJavascript delivers the script's return value
                                // JSON-encoded. Because the script returns a string, the callback
                                // receives that string wrapped in quotes and escaped.
                                webView.evaluateJavascript(playwrightScript) { rawJson ->
                                    val latency = System.currentTimeMillis() - start
                                    val parsed = parseEvaluateOutput(rawJson)
                                    // Output that cannot be parsed still counts as a success, with
                                    // empty fields and the title taken from the WebView itself.
                                    if (parsed == null) {
                                        cleanupAndResume(
                                            PlaywrightRunResult(
                                                url ?: cleanUrl,
                                                webView.title ?: cleanUrl,
                                                latency,
                                                emptyList(),
                                                0,
                                                0,
                                                0,
                                                "",
                                                "",
                                                true
                                            )
                                        )
                                        return@evaluateJavascript
                                    }
                                    // A missing headings array yields an empty list, and blank
                                    // entries are dropped a second time on this side.
                                    val headingsArray = parsed.optJSONArray("headings")
                                    val headings = if (headingsArray != null) {
                                        (0 until headingsArray.length())
                                            .map { headingsArray.optString(it) }
                                            .filter { it.isNotBlank() }
                                    } else {
                                        emptyList()
                                    }
                                    // Success is decided only by the error field: the script's
                                    // catch block returns just { error }, so success becomes false
                                    // and the counts and text default to 0 and empty.
                                    cleanupAndResume(
                                        PlaywrightRunResult(
                                            url ?: cleanUrl,
                                            parsed.optString("title").ifBlank { cleanUrl },
                                            latency,
                                            headings,
                                            parsed.optInt("linksCount", 0),
                                            parsed.optInt("buttonsCount", 0),
                                            parsed.optInt("inputsCount", 0),
                                            parsed.optString("domText"),
                                            parsed.optString("customOut"),
                                            parsed.optString("error").isBlank(),
                                            parsed.optString("error").ifBlank { null }
                                        )
                                    )
                                }
                            }, 450)
                        }
                    }

                    webView.loadUrl(cleanUrl)
                }
            }

            // The message shows whole seconds by integer division, so 14_000 gives "14s" and 1_500
            // gives "1s".
            result ?: PlaywrightRunResult(
                cleanUrl,
                "Timed Out",
                System.currentTimeMillis() - start,
                emptyList(),
                0,
                0,
                0,
                "",
                "",
                false,
                "Web DOM capture timed out after ${timeoutMs / 1000}s."
            )
        }
    }

    /**
     * Decodes the callback value in two steps. A quoted result is wrapped as {"v":...} so that
     * JSONObject can unescape it, and the inner text is then parsed as the real object; for
     * example "{\"title\":\"A\"}" becomes {"title":"A"}. Any parse failure returns null.
     */
    private fun parseEvaluateOutput(rawJson: String?): JSONObject? {
        // evaluateJavascript reports a null or undefined result as the text null, which is treated
        // like empty input.
        if (rawJson.isNullOrBlank() || rawJson == "null") return null
        return runCatching {
            val normalized = if (rawJson.startsWith("\"") && rawJson.endsWith("\"")) {
                JSONObject("""{"v":$rawJson}""").getString("v")
            } else {
                rawJson
            }
            JSONObject(normalized)
        }.getOrNull()
    }
}

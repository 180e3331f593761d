/*
 * Effect cleanup that halts any page load in progress, then destroys the wrapped WebView when the
 * effect is disposed.
 */
package com.example.ui.screens

import android.webkit.WebView

import androidx.compose.runtime.DisposableEffectResult

class WebViewDisposer(private val webView: WebView) : DisposableEffectResult {
    override fun dispose() {
        webView.stopLoading()
        webView.destroy()
    }
}

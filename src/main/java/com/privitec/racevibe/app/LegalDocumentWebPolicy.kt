package com.privitec.racevibe.app

import android.webkit.CookieManager
import android.webkit.WebSettings
import android.webkit.WebView

/**
 * WebView settings for the legal documents: https pages only, with no local file or content
 * access, no mixed content, no geolocation, no extra windows and no saved form data.
 */
internal object LegalDocumentWebPolicy {
    /**
     * Runs before the client is set and before the first load. JavaScript keeps the WebView
     * default (off).
     */
    fun apply(webView: WebView) {
        webView.settings.apply {
            allowFileAccess = false
            allowContentAccess = false
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            setGeolocationEnabled(false)
            setSupportMultipleWindows(false)
            javaScriptCanOpenWindowsAutomatically = false
            safeBrowsingEnabled = true
            @Suppress("DEPRECATION")
            saveFormData = false
        }
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, false)
    }

    /**
     * Runs before the WebView is detached and destroyed.
     */
    fun clear(webView: WebView) {
        webView.stopLoading()
        webView.clearHistory()
        webView.clearFormData()
        webView.clearCache(true)
    }
}

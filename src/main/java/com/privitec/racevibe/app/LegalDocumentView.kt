/*
 * Displays one legal document in a WebView under a header that holds the title and a Done button.
 * A loading panel and a failure panel with a retry button sit stacked over the WebView. The phase
 * field decides which of the three is visible: move() is the only place it changes, and move()
 * always calls render(). load() checks the document URL through LegalNavigationPolicy before
 * loading it. The WebViewClient cancels disallowed navigations and uses blockedByPolicy so that
 * their follow-up callbacks change nothing. The owner must call destroy() when finished with the
 * view.
 */
package com.privitec.racevibe.app

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

internal class LegalDocumentView(
    context: Context,
    private val document: RaceVibeLegalDocument,
    private val onClose: () -> Unit,
) : LinearLayout(context) {
    private val webView = WebView(context)
    private val loading = LinearLayout(context)
    private val failure = LinearLayout(context)
    /**
     * Starts as LOADING, so the spinner is visible before the first page callback arrives.
     */
    private var phase = LegalDocumentPhase.LOADING
    /**
     * Set when shouldOverrideUrlLoading cancels a navigation. The next onPageFinished, or the next
     * main-frame onReceivedError, clears it and leaves phase unchanged.
     */
    private var blockedByPolicy = false

    init {
        orientation = VERTICAL
        setBackgroundColor(context.getColor(R.color.rv_background))
        addView(header())
        // Applied before the client is attached and before load() at the end of init, so the first
        // request already runs with these settings.
        LegalDocumentWebPolicy.apply(webView)
        webView.webViewClient = client()
        // The WebView is hidden with alpha and not with GONE, so it stays laid out and keeps
        // loading behind the overlay panels.
        webView.alpha = 0f

        loading.apply {
            orientation = VERTICAL
            gravity = Gravity.CENTER
            addView(ProgressBar(context).apply { isIndeterminate = true })
            addView(caption(context.getString(R.string.legal_document_loading)).apply {
                gravity = Gravity.CENTER
            }, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
                topMargin = dp(12)
            })
        }
        failure.apply {
            orientation = VERTICAL
            gravity = Gravity.CENTER
            setPadding(dp(24), 0, dp(24), 0)
            addView(TextView(context).apply {
                setText(R.string.legal_document_failed_title)
                textSize = 17f
                gravity = Gravity.CENTER
                typeface = RaceVibeTypography.bold(resources)
                setTextColor(context.getColor(R.color.rv_ink))
            })
            addView(caption(context.getString(R.string.legal_document_failed_detail)).apply {
                gravity = Gravity.CENTER
            }, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
                topMargin = dp(8)
            })
            addView(Button(context).apply {
                setText(R.string.legal_document_retry)
                isAllCaps = false
                textSize = 16f
                typeface = RaceVibeTypography.bold(resources)
                setTextColor(context.getColor(R.color.rv_action_label))
                minimumHeight = dp(52)
                stateListAnimator = null
                background = rounded(context.getColor(R.color.rv_lime), 22)
                // Retry runs load() again, which checks the URL again and resets blockedByPolicy.
                setOnClickListener { load() }
            }, LayoutParams(LayoutParams.WRAP_CONTENT, dp(52)).apply {
                topMargin = dp(20)
                gravity = Gravity.CENTER_HORIZONTAL
                marginStart = dp(28)
                marginEnd = dp(28)
            })
        }
        // The three children share one area. A height of 0 with weight 1 makes this frame fill the
        // space below the header.
        addView(FrameLayout(context).apply {
            addView(webView, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
            ))
            addView(loading, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
            ))
            addView(failure, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
            ))
        }, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
        render()
        load()
    }

    /**
     * Back only navigates when a page is LOADED and has history. During LOADING or FAILED it
     * returns false, so the caller can close.
     */
    fun handleBack(): Boolean =
        if (phase == LegalDocumentPhase.LOADED && webView.canGoBack()) {
            webView.goBack()
            true
        } else {
            false
        }

    /**
     * The WebView is detached from its parent before destroy(). The view must not call load()
     * afterwards.
     */
    fun destroy() {
        LegalDocumentWebPolicy.clear(webView)
        (webView.parent as? ViewGroup)?.removeView(webView)
        webView.destroy()
    }

    private fun load() {
        // The document's URL never changes, so a null here makes every retry fail the same way
        // without touching the WebView.
        val checkedUri = LegalNavigationPolicy.checkedUri(document)
        if (checkedUri == null) {
            move(LegalDocumentPhase.FAILED)
            return
        }
        // Clears a flag left by an earlier attempt, so it cannot swallow this load's finish or
        // error callback.
        blockedByPolicy = false
        move(LegalDocumentPhase.LOADING)
        // toASCIIString percent-encodes any non-ASCII characters before the URL is handed to the
        // WebView.
        webView.loadUrl(checkedUri.toASCIIString())
    }

    private fun client() = object : WebViewClient() {
        override fun shouldOverrideUrlLoading(
            view: WebView,
            request: WebResourceRequest,
        ): Boolean {
            // Returning false lets the WebView follow the link and returning true cancels it. Only
            // scheme, user info and host are checked, so any path on an allowed host may open.
            if (LegalNavigationPolicy.allowsDocumentNavigation(request.url.toString())) return false
            blockedByPolicy = true
            return true
        }

        // An HTTP 404 first sets FAILED in onReceivedHttpError; when onPageFinished fires
        // afterwards, phase stays FAILED and does not become LOADED.
        override fun onPageFinished(view: WebView, url: String) {
            if (blockedByPolicy) {
                blockedByPolicy = false
            } else if (phase != LegalDocumentPhase.FAILED) {
                move(LegalDocumentPhase.LOADED)
            }
        }

        override fun onReceivedError(
            view: WebView,
            request: WebResourceRequest,
            error: WebResourceError,
        ) {
            // Errors from subresources such as images are ignored; only the main document can fail
            // the load.
            if (!request.isForMainFrame) return
            if (blockedByPolicy) {
                blockedByPolicy = false
            } else {
                move(LegalDocumentPhase.FAILED)
            }
        }

        override fun onReceivedHttpError(
            view: WebView,
            request: WebResourceRequest,
            errorResponse: WebResourceResponse,
        ) {
            // Only main-frame status codes from 400 upward fail the load, for example 404 or 500;
            // 2xx and 3xx responses leave the phase alone.
            if (request.isForMainFrame && errorResponse.statusCode >= 400) {
                move(LegalDocumentPhase.FAILED)
            }
        }
    }

    private fun move(next: LegalDocumentPhase) {
        phase = next
        render()
    }

    private fun render() {
        // All three flags come from phase alone, so exactly one of the web page, the spinner or
        // the failure panel shows.
        webView.alpha = if (phase == LegalDocumentPhase.LOADED) 1f else 0f
        loading.visibility = if (phase == LegalDocumentPhase.LOADING) VISIBLE else GONE
        failure.visibility = if (phase == LegalDocumentPhase.FAILED) VISIBLE else GONE
    }

    private fun header() = LinearLayout(context).apply {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setBackgroundColor(context.getColor(R.color.rv_navigation_surface))
        setPadding(dp(16), dp(6), dp(16), dp(6))
        addView(TextView(context).apply {
            setText(document.titleRes)
            textSize = 17f
            maxLines = 1
            typeface = RaceVibeTypography.bold(resources)
            setTextColor(context.getColor(R.color.rv_ink))
        }, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(Button(context).apply {
            setText(R.string.legal_document_done)
            isAllCaps = false
            textSize = 16f
            typeface = RaceVibeTypography.bold(resources)
            setTextColor(context.getColor(R.color.rv_ink))
            minimumWidth = dp(48)
            minimumHeight = dp(48)
            stateListAnimator = null
            background = ColorDrawable(Color.TRANSPARENT)
            contentDescription = context.getString(R.string.legal_document_done)
            setOnClickListener { onClose() }
        }, LayoutParams(LayoutParams.WRAP_CONTENT, dp(48)))
    }

    private fun caption(text: String) = TextView(context).apply {
        this.text = text
        textSize = 14f
        typeface = RaceVibeTypography.regular(resources)
        setTextColor(context.getColor(R.color.rv_muted))
    }

    private fun rounded(color: Int, radius: Int) = GradientDrawable().apply {
        // The radius is given in dp and converted to pixels, so 22 becomes about 66 px at density
        // 3.0.
        cornerRadius = dp(radius).toFloat()
        setColor(color)
    }

    /**
     * Truncates toward zero: at density 2.75, dp(6) is 16.5 and becomes 16.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()
}

/*
 * Layers a full-size scroll view beneath top- and bottom-anchored chrome views and pads the scroll
 * view by the chrome heights so content can scroll clear of them. attach must run first and
 * replaces every child; before that onMeasure only measures. Each measure pass reads heights
 * measured by the frame itself, then updates the padding.
 */
package com.privitec.racevibe.app

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ScrollView

/** Keeps floating application chrome outside the scroll viewport. */
internal class RaceVibeOverlayShellLayout(
    context: Context
) : FrameLayout(context) {
    private var body: ScrollView? = null
    private var topChrome: List<View> = emptyList()
    private var bottomChrome: List<View> = emptyList()

    init {
        clipChildren = false
        clipToPadding = false
    }

    fun attach(
        body: ScrollView,
        topChrome: List<View>,
        bottomChrome: List<View>
    ) {
        // Both chrome lists must be non-empty, else check throws before any view is removed.
        check(topChrome.isNotEmpty() && bottomChrome.isNotEmpty())
        removeAllViews()
        this.body = body
        this.topChrome = topChrome
        this.bottomChrome = bottomChrome

        // Without clipToPadding false, content would be cut at the padding edge instead of
        // scrolling under the chrome.
        body.clipToPadding = false
        body.isFillViewport = true
        body.translationZ = 0f
        body.overScrollMode = View.OVER_SCROLL_NEVER
        addView(body, LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.MATCH_PARENT
        ))

        topChrome.forEach { chrome ->
            chrome.translationZ = dp(4).toFloat()
            chrome.outlineProvider = null
            addView(chrome, LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT,
                Gravity.TOP
            ))
        }
        bottomChrome.forEach { chrome ->
            chrome.translationZ = dp(4).toFloat()
            chrome.outlineProvider = null
            addView(chrome, LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM
            ))
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val scrollBody = body ?: return
        val tallestTopChrome = topChrome
            .filter { it.visibility != View.GONE }
            .maxOfOrNull { it.measuredHeight } ?: 0
        // Top gets a 16dp gap below the tallest visible chrome: 56px at density 2 gives 88px;
        // bottom has no gap.
        val reservedTop = tallestTopChrome + dp(16)
        val reservedBottom = bottomChrome
            .filter { it.visibility != View.GONE }
            .maxOfOrNull { it.measuredHeight } ?: 0
        // Early return keeps setPadding from running when heights are unchanged.
        if (scrollBody.paddingTop == reservedTop &&
            scrollBody.paddingBottom == reservedBottom
        ) return
        scrollBody.setPadding(
            scrollBody.paddingLeft,
            reservedTop,
            scrollBody.paddingRight,
            reservedBottom
        )
    }

    /**
     * Truncates toward zero: 4dp at density 2.75 gives 11px.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
}

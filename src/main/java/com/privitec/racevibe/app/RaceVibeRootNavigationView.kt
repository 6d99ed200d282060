package com.privitec.racevibe.app

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Header chrome: a 56dp row under the top padding that applySystemBarInsets sets, showing either
 * the brand mark with a root title or a back button with a pushed title. The navigation ridge
 * closes its bottom edge.
 */
internal class RaceVibeRootNavigationView(context: Context) : FrameLayout(context) {
    private val row = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setPadding(dp(16), 0, dp(16), 0)
    }

    init {
        // The ridge hangs below the header's bounds, so neither this view nor its parent may clip.
        clipChildren = false
        clipToPadding = false
        setBackgroundColor(context.getColor(R.color.rv_navigation_surface))
        // Only the row gives the header its height; the top padding from the insets adds above it.
        addView(row, LayoutParams(LayoutParams.MATCH_PARENT, dp(AppChromeOverlayPolicy.headerHeightDp), Gravity.BOTTOM))
        // As in the duty-schedule header: the 22dp ridge sits on the bottom edge, shifted 14dp down.
        addView(
            HeaderNavigationRidgeView(context).apply { translationY = dp(14).toFloat() },
            LayoutParams(LayoutParams.MATCH_PARENT, dp(HeaderNavigationPresentationPolicy.ridgeHeightDp), Gravity.BOTTOM),
        )
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Overflow past the header must also pass the parent's clip.
        (parent as? ViewGroup)?.apply {
            clipChildren = false
            clipToPadding = false
        }
    }

    /** Root form: the 36dp brand mark, then the title. Replaces the previous content. */
    fun bindRoot(title: String) {
        row.removeAllViews()
        row.addView(
            ImageView(context).apply {
                setImageResource(R.drawable.ic_app_mark)
                scaleType = ImageView.ScaleType.FIT_CENTER
                setPadding(dp(4), dp(4), dp(4), dp(4))
                background = GradientDrawable().apply {
                    setColor(context.getColor(R.color.rv_surface))
                    cornerRadius = dp(10).toFloat()
                }
                clipToOutline = true
                // The title beside it names the screen; the mark is decoration.
                importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
            },
            LinearLayout.LayoutParams(dp(36), dp(36)),
        )
        row.addView(titleView(title), LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f).apply {
            leftMargin = dp(12)
        })
    }

    /** Pushed form: a 48dp back button calling [onBack], then the title. Replaces the previous content. */
    fun bindPushed(title: String, onBack: () -> Unit) {
        row.removeAllViews()
        row.addView(
            Button(context).apply {
                text = "‹"
                textSize = 30f
                isAllCaps = false
                minWidth = 0
                minimumWidth = 0
                minHeight = 0
                minimumHeight = 0
                // The bottom padding lifts the tall "‹" glyph so it sits centred in its 48dp box.
                setPadding(0, 0, 0, dp(6))
                stateListAnimator = null
                elevation = 0f
                setTextColor(context.getColor(R.color.rv_ink))
                backgroundTintList = null
                background = pressedBackground()
                contentDescription = context.getString(R.string.event_detail_back)
                setOnClickListener { onBack() }
            },
            // The negative margin keeps the glyph near the 16dp keyline while the tap area stays 48dp.
            LinearLayout.LayoutParams(dp(48), dp(48)).apply { leftMargin = -dp(4) },
        )
        row.addView(titleView(title), LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f).apply {
            leftMargin = dp(4)
        })
    }

    private fun titleView(value: String) = TextView(context).apply {
        text = value
        textSize = 17f
        typeface = RaceVibeTypography.bold(resources)
        setTextColor(context.getColor(R.color.rv_ink))
        maxLines = 1
        ellipsize = TextUtils.TruncateAt.END
    }

    /** The pressed state must come before the empty catch-all, which would otherwise always win. */
    private fun pressedBackground(): StateListDrawable = StateListDrawable().apply {
        addState(intArrayOf(android.R.attr.state_pressed), GradientDrawable().apply {
            setColor(context.getColor(R.color.rv_navigation_pressed))
            cornerRadius = dp(14).toFloat()
        })
        addState(IntArray(0), GradientDrawable().apply {
            setColor(Color.TRANSPARENT)
            cornerRadius = dp(14).toFloat()
        })
    }

    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
}

package com.privitec.racevibe.app

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Full-screen introduction: the approved pages in a pager, a skip button, the position dots and a
 * next button that reads "start" on the last page. Skip, and next on the last page, call onFinish.
 */
class AppIntroView(
    context: Context,
    onFinish: () -> Unit,
) : FrameLayout(context) {
    private val state = AppIntroState()
    private val pages = AppIntroNarrative.approved

    private val pager = AppIntroPagerView(
        context,
        reduceMotion = { !AppShellOpeningMotion.isAllowed(context) },
        onPageSettled = {
            state.moveTo(it)
            update()
        },
    )

    private val dots = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER
    }

    private val next = Button(context).apply {
        isAllCaps = false
        textSize = 16f
        typeface = RaceVibeTypography.bold(resources)
        minimumHeight = dp(52)
        // Clearing the animator and tint lets the lime drawable show unchanged.
        stateListAnimator = null
        backgroundTintList = null
        setTextColor(context.getColor(R.color.rv_action_label))
        background = GradientDrawable().apply {
            setColor(context.getColor(R.color.rv_lime))
            cornerRadius = dp(18).toFloat()
        }
        setOnClickListener { if (state.advance()) onFinish() else pager.setPage(state.page, true) }
    }

    init {
        setBackgroundColor(context.getColor(R.color.rv_background))
        pages.forEachIndexed { index, page -> pager.addIntroPage(pageView(index, page)) }
        val skip = Button(context).apply {
            setText(R.string.app_intro_skip)
            isAllCaps = false
            textSize = 15f
            stateListAnimator = null
            backgroundTintList = null
            setBackgroundColor(Color.TRANSPARENT)
            setTextColor(context.getColor(R.color.rv_muted))
            minimumHeight = dp(48)
            contentDescription = context.getString(R.string.app_intro_skip)
            setOnClickListener { onFinish() }
        }
        val rights = TextView(context).apply {
            text = resources.openRawResource(AppIntroRightsBoundary.resource).bufferedReader().use { it.readText() }.trim()
            textSize = 11f
            gravity = Gravity.CENTER
            setTextColor(context.getColor(R.color.rv_muted))
        }
        addView(
            LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp(24), dp(8), dp(24), dp(24))
                addView(skip, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                    gravity = Gravity.END
                })
                addView(pager, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
                addView(dots, top(16))
                addView(rights, top(12))
                addView(next, top(16))
            },
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT),
        )
        applySystemBarInsets()
        update()
    }

    private fun pageView(index: Int, page: AppIntroPage): View = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        val title = context.getString(page.title)
        contentDescription =
            "${context.getString(R.string.app_intro_page_accessibility)} ${index + 1}/${pages.size}. $title. " +
                context.getString(page.body)
        addView(
            ImageView(context).apply {
                setImageResource(page.image)
                scaleType = ImageView.ScaleType.FIT_CENTER
                importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
            },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f),
        )
        addView(TextView(context).apply {
            text = title
            textSize = 24f
            typeface = RaceVibeTypography.bold(resources)
            gravity = Gravity.CENTER
            setTextColor(context.getColor(R.color.rv_ink))
        }, top(24))
        addView(TextView(context).apply {
            setText(page.body)
            textSize = 16f
            gravity = Gravity.CENTER
            setLineSpacing(dp(4).toFloat(), 1f)
            setTextColor(context.getColor(R.color.rv_muted))
        }, top(10))
    }

    private fun update() {
        val label = if (state.isLastPage) R.string.app_intro_start else R.string.app_intro_next
        next.setText(label)
        next.contentDescription = context.getString(label)
        dots.removeAllViews()
        val current = state.page
        pages.indices.forEach { index ->
            dots.addView(
                View(context).apply {
                    background = GradientDrawable().apply {
                        shape = GradientDrawable.OVAL
                        setColor(context.getColor(if (index == current) R.color.rv_ink else R.color.rv_divider))
                    }
                },
                LinearLayout.LayoutParams(dp(8), dp(8)).apply { leftMargin = dp(4); rightMargin = dp(4) },
            )
        }
        dots.contentDescription =
            "${context.getString(R.string.app_intro_position_accessibility)} ${state.page + 1}/${pages.size}"
    }

    private fun top(value: Int) =
        LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            topMargin = dp(value)
        }

    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
}

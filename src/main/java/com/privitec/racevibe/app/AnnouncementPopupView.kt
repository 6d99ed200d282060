/*
 * Builds a popup card entirely in code: a grab handle, an overline, a title, a height-capped
 * scrolling body and a confirm button. bind fills in the text and picks the overline wording and
 * colour from whether the notice is urgent. The button calls onConfirm, and applyBottomInset lifts
 * the content above a bottom system inset. Only the top corners are rounded, so the card reads as
 * a sheet anchored to the bottom edge.
 */
package com.privitec.racevibe.app

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

class AnnouncementPopupView(
    context: Context,
) : LinearLayout(context) {
    private val overline = TextView(context).apply {
        textSize = 12f
        letterSpacing = 0.08f
        typeface = RaceVibeTypography.bold(resources)
    }
    private val title = TextView(context).apply {
        textSize = 22f
        typeface = RaceVibeTypography.bold(resources)
        setTextColor(context.getColor(R.color.rv_ink))
    }
    private val body = TextView(context).apply {
        textSize = 15f
        // Adds 4dp of extra space between body lines without scaling the line height.
        setLineSpacing(4.dp.toFloat(), 1f)
        setTextColor(context.getColor(R.color.rv_muted))
    }
    private val confirm = Button(context).apply {
        setText(R.string.announcement_popup_confirm)
        isAllCaps = false
        minimumHeight = 52.dp
        // Clearing the state animator and the tint lets the custom rounded drawable show its own
        // colour, without press elevation changes.
        stateListAnimator = null
        backgroundTintList = null
        setTextColor(context.getColor(R.color.rv_action_label))
        background = GradientDrawable().apply {
            setColor(context.getColor(R.color.rv_lime))
            cornerRadius = 18.dp.toFloat()
        }
        contentDescription = context.getString(R.string.announcement_popup_confirm)
    }

    /**
     * The default is a no-op, so a click before a caller assigns a handler does nothing.
     */
    var onConfirm: () -> Unit = {}

    init {
        orientation = VERTICAL
        setPadding(24.dp, 20.dp, 24.dp, 24.dp)
        background = GradientDrawable().apply {
            setColor(context.getColor(R.color.rv_background))
            // cornerRadii holds four x/y pairs in the order top-left, top-right, bottom-right,
            // bottom-left. Filling the first four values rounds only the top corners, by 28dp.
            cornerRadii = FloatArray(8) { index -> if (index < 4) 28.dp.toFloat() else 0f }
        }
        addView(
            View(context).apply {
                background = GradientDrawable().apply {
                    setColor(context.getColor(R.color.rv_divider))
                    cornerRadius = 3.dp.toFloat()
                }
            },
            LayoutParams(40.dp, 5.dp).apply { gravity = Gravity.CENTER_HORIZONTAL },
        )
        addView(overline, top(16))
        addView(title, top(8))
        addView(
            BoundedScrollView(context).apply {
                isVerticalScrollBarEnabled = true
                addView(body)
            },
            top(10),
        )
        addView(confirm, top(18))
        confirm.setOnClickListener { onConfirm() }
    }

    fun applyBottomInset(bottom: Int) {
        // The padding is recomputed from the 24dp base each time, so repeated calls don't
        // accumulate. The inset is added in raw pixels; for example, an inset of 48 gives 24dp
        // plus 48px.
        setPadding(paddingLeft, paddingTop, paddingRight, 24.dp + bottom)
    }

    fun bind(notice: AnnouncementNotice) {
        val urgent = notice.type == AnnouncementType.URGENT_POPUP
        overline.setText(
            if (urgent) {
                R.string.announcement_popup_urgent_overline
            } else {
                R.string.announcement_popup_overline
            },
        )
        overline.setTextColor(
            context.getColor(
                if (urgent) R.color.rv_cheer_text else R.color.rv_progress_text,
            ),
        )
        title.text = notice.title
        body.text = notice.body
        // Accessibility services read the whole popup as the title followed by the body.
        contentDescription = "${notice.title}. ${notice.body}"
    }

    /**
     * Children fill the width, wrap their height and get a top margin given in dp.
     */
    private fun top(value: Int): LayoutParams =
        LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            topMargin = value.dp
        }

    private val Int.dp: Int
        get() = (this * resources.displayMetrics.density).toInt()

    private class BoundedScrollView(context: Context) : ScrollView(context) {
        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            // The incoming height spec is replaced with AT_MOST 46% of the screen height. For
            // example, a 2000px-tall display limits the body to 920px.
            val maximumHeight = (resources.displayMetrics.heightPixels * 0.46f).toInt()
            super.onMeasure(
                widthMeasureSpec,
                MeasureSpec.makeMeasureSpec(maximumHeight, MeasureSpec.AT_MOST),
            )
        }
    }
}

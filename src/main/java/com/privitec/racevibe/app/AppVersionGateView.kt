package com.privitec.racevibe.app

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Blocking screen shown while the version policy requires an update: the mark, the title, the
 * policy's message, a store button and a retry button, plus a line shown when the store failed to
 * open.
 */
internal class AppVersionGateView(
    context: Context,
    onRetry: () -> Unit,
    private val onOpenStore: (String) -> Unit,
) : LinearLayout(context) {
    private val message = TextView(context).apply {
        textSize = 15f
        gravity = Gravity.CENTER
        setLineSpacing(dp(4).toFloat(), 1f)
        setTextColor(context.getColor(R.color.rv_muted))
    }
    private val openStore = Button(context).apply {
        setText(R.string.version_policy_open_store)
        isAllCaps = false
        minimumHeight = dp(52)
        // Clearing the animator and tint lets the lime drawable show unchanged.
        stateListAnimator = null
        backgroundTintList = null
        setTextColor(context.getColor(R.color.rv_action_label))
        background = GradientDrawable().apply {
            setColor(context.getColor(R.color.rv_lime))
            cornerRadius = dp(18).toFloat()
        }
        contentDescription = context.getString(R.string.version_policy_open_store)
    }
    private val storeError = TextView(context).apply {
        setText(R.string.version_policy_store_error)
        textSize = 14f
        gravity = Gravity.CENTER
        setTextColor(context.getColor(R.color.rv_cheer_text))
        visibility = View.GONE
    }

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        setPadding(dp(24), dp(48), dp(24), dp(24))
        setBackgroundColor(context.getColor(R.color.rv_background))
        addView(
            ImageView(context).apply {
                setImageResource(R.drawable.ic_app_mark)
                setPadding(dp(4), dp(4), dp(4), dp(4))
                background = GradientDrawable().apply {
                    setColor(context.getColor(R.color.rv_surface))
                    cornerRadius = dp(10).toFloat()
                }
                clipToOutline = true
                contentDescription = context.getString(R.string.version_policy_icon)
            },
            LayoutParams(dp(76), dp(76)),
        )
        addView(
            TextView(context).apply {
                setText(R.string.version_policy_title)
                textSize = 22f
                gravity = Gravity.CENTER
                typeface = RaceVibeTypography.bold(resources)
                setTextColor(context.getColor(R.color.rv_ink))
            },
            top(24),
        )
        addView(message, top(10))
        addView(openStore, top(28))
        addView(
            Button(context).apply {
                setText(R.string.version_policy_retry)
                isAllCaps = false
                minimumHeight = dp(52)
                contentDescription = context.getString(R.string.version_policy_retry)
                setOnClickListener { onRetry() }
            },
            top(8),
        )
        addView(storeError, top(12))
    }

    /** Shows [policy]'s message; the store button opens its store URL. */
    fun bind(policy: AppVersionPolicy, storeError: Boolean) {
        message.text = policy.message
        // requiresUpdate only holds with a store URL, so the gate is never shown without one.
        openStore.setOnClickListener { onOpenStore(policy.storeUrl!!) }
        this.storeError.visibility = if (storeError) View.VISIBLE else View.GONE
    }

    private fun top(value: Int) =
        LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            topMargin = dp(value)
        }

    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
}

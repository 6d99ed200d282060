package com.privitec.racevibe.app

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView

/**
 * One cheer of RunnerCheerInboxView: its sender and message, and a "more" control that opens, under
 * the message, the report reasons or the block confirmation. A moderated cheer shows the hidden
 * body and no actions. The moderation operation shows its progress, success, or failure with a
 * retry that repeats the same action.
 */
internal class CheerCard(context: Context) : LinearLayout(context) {
    var cheer: InboxCheer? = null
        private set

    private var operation: RunnerCheerModerationOperation = RunnerCheerModerationOperation.Idle
    private var onReport: (InboxCheer, RunnerCheerReportReason) -> Unit = { _, _ -> }
    private var onBlockSender: (InboxCheer) -> Unit = {}

    /** What is open under the message; kept across binds of the same cheer. */
    private var panel = Panel.NONE

    private enum class Panel { NONE, MENU, REPORT, BLOCK }

    private val sender = TextView(context).apply {
        textSize = 12f
        typeface = RaceVibeTypography.bold(resources)
        setTextColor(context.getColor(R.color.rv_cheer_text))
    }
    private val message = TextView(context).apply {
        textSize = 16f
        setTextColor(context.getColor(R.color.rv_ink))
    }
    private val actions = LinearLayout(context).apply { orientation = VERTICAL }
    private val status = TextView(context).apply {
        textSize = 13f
        setTextColor(context.getColor(R.color.rv_muted))
        accessibilityLiveRegion = ACCESSIBILITY_LIVE_REGION_POLITE
    }

    init {
        orientation = VERTICAL
        setPadding(dp(16), dp(14), dp(16), dp(14))
        background = GradientDrawable().apply {
            cornerRadius = dp(16).toFloat()
            setColor(context.getColor(R.color.rv_cheer_soft))
        }
        addView(sender)
        addView(message, top(4))
        addView(status, top(8))
        addView(actions, top(4))
    }

    fun bind(
        cheer: InboxCheer,
        operation: RunnerCheerModerationOperation,
        onReport: (InboxCheer, RunnerCheerReportReason) -> Unit,
        onBlockSender: (InboxCheer) -> Unit,
    ) {
        if (this.cheer?.cheerRef != cheer.cheerRef) panel = Panel.NONE
        this.cheer = cheer
        this.operation = operation
        this.onReport = onReport
        this.onBlockSender = onBlockSender
        render()
    }

    private fun render() {
        val cheer = cheer ?: return
        sender.text = cheer.displaySender
        message.text = if (cheer.moderated) context.getString(R.string.cheer_inbox_moderated_body) else cheer.message
        contentDescription = context.getString(R.string.cheer_inbox_sender_line) + ", " + message.text
        val current = operation
        status.text = when (current) {
            RunnerCheerModerationOperation.Idle -> ""
            is RunnerCheerModerationOperation.Submitting -> context.getString(progressText(current.action))
            is RunnerCheerModerationOperation.Succeeded -> context.getString(successText(current.action))
            is RunnerCheerModerationOperation.Failed -> context.getString(failureText(current.failure))
        }
        status.visibility = if (current == RunnerCheerModerationOperation.Idle) GONE else VISIBLE
        actions.removeAllViews()
        if (current is RunnerCheerModerationOperation.Failed) {
            actions.addView(action(context.getString(R.string.cheer_inbox_retry)) { repeat(cheer, current.action) })
        }
        // No actions on a moderated cheer, and none while a request runs.
        if (cheer.moderated || current is RunnerCheerModerationOperation.Submitting) return
        when (panel) {
            Panel.NONE -> actions.addView(action(context.getString(R.string.cheer_inbox_more)) { open(Panel.MENU) }.apply {
                contentDescription = context.getString(R.string.cheer_inbox_more_hint)
            })
            Panel.MENU -> {
                actions.addView(action(context.getString(R.string.cheer_inbox_report)) { open(Panel.REPORT) })
                actions.addView(action(context.getString(R.string.cheer_inbox_block_sender)) { open(Panel.BLOCK) })
                actions.addView(action(context.getString(R.string.cheer_inbox_cancel)) { open(Panel.NONE) })
            }
            Panel.REPORT -> {
                actions.addView(title(context.getString(R.string.cheer_inbox_report_title)), top(8))
                RunnerCheerReportReason.entries.forEach { reason ->
                    actions.addView(action(context.getString(reasonLabel(reason))) {
                        panel = Panel.NONE
                        onReport(cheer, reason)
                    })
                }
                actions.addView(action(context.getString(R.string.cheer_inbox_cancel)) { open(Panel.NONE) })
            }
            Panel.BLOCK -> {
                actions.addView(title(context.getString(R.string.cheer_inbox_block_confirm_title)), top(8))
                actions.addView(TextView(context).apply {
                    text = context.getString(R.string.cheer_inbox_block_confirm_message)
                    textSize = 13f
                    setTextColor(context.getColor(R.color.rv_muted))
                }, top(4))
                actions.addView(action(context.getString(R.string.cheer_inbox_block_sender)) {
                    panel = Panel.NONE
                    onBlockSender(cheer)
                })
                actions.addView(action(context.getString(R.string.cheer_inbox_cancel)) { open(Panel.NONE) })
            }
        }
    }

    private fun open(next: Panel) {
        panel = next
        render()
    }

    private fun repeat(cheer: InboxCheer, action: RunnerCheerModerationAction) = when (action) {
        is RunnerCheerModerationAction.Report -> onReport(cheer, action.reason)
        RunnerCheerModerationAction.BlockSender -> onBlockSender(cheer)
    }

    private fun title(value: String): TextView = TextView(context).apply {
        text = value
        textSize = 14f
        typeface = RaceVibeTypography.bold(resources)
        setTextColor(context.getColor(R.color.rv_ink))
    }

    private fun action(label: String, onClick: () -> Unit): TextView = TextView(context).apply {
        text = label
        textSize = 14f
        typeface = RaceVibeTypography.bold(resources)
        setTextColor(context.getColor(R.color.rv_cheer_text))
        gravity = Gravity.CENTER_VERTICAL
        minHeight = dp(44)
        isClickable = true
        isFocusable = true
        setOnClickListener { onClick() }
    }

    private fun top(value: Int): LayoutParams =
        LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { topMargin = dp(value) }

    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
}

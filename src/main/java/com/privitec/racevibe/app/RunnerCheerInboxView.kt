/*
 * Shows the first few inbox cheers as stacked cards under an optional title, and reports each
 * cheer once when its card first becomes visible on screen. bind fills the reusable card list and
 * hides any spare cards. While the view is attached, scroll and global-layout listeners call
 * reportAppeared, which records refs in appeared and fires onDisplayed. Report and block callbacks
 * are handed to each card inside bind, so reassigning them takes effect on the next bind. The
 * top-level functions map moderation reasons, actions and failures to string resources.
 */
package com.privitec.racevibe.app

import android.content.Context
import android.graphics.Rect
import android.view.ViewTreeObserver
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.StringRes

class RunnerCheerInboxView(context: Context) : LinearLayout(context) {
    private val title = TextView(context).apply {
        setText(R.string.cheer_inbox_title)
        textSize = 13f
        typeface = RaceVibeTypography.bold(resources)
        setTextColor(context.getColor(R.color.rv_cheer_text))
    }
    /**
     * Cards are only ever added, never removed; card i shows entry i of the bound list.
     */
    private val cards = ArrayList<CheerCard>()
    private val shown = mutableListOf<String>()
    /**
     * Keeps insertion order, so shownCheerRefs returns refs in the order they first became
     * visible.
     */
    private val appeared = linkedSetOf<String>()

    init {
        orientation = VERTICAL
        visibility = GONE
        addView(title, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }

    var onDisplayed: (InboxCheer) -> Unit = {}

    fun shownCheerRefs(): List<String> = appeared.toList()

    private val visibilityWatch = ViewTreeObserver.OnScrollChangedListener { reportAppeared() }
    private val layoutWatch = ViewTreeObserver.OnGlobalLayoutListener { reportAppeared() }

    var onReport: (InboxCheer, RunnerCheerReportReason) -> Unit = { _, _ -> }
    var onBlockSender: (InboxCheer) -> Unit = {}

    // Reports each bound cheer once, the first time its card is actually visible on screen.
    private fun reportAppeared() {
        // isShown is false when this view or an ancestor is hidden or detached, so nothing counts
        // as seen then.
        if (!isShown) return
        val visible = Rect()
        for (card in cards) {
            val cheer = card.cheer ?: continue
            // Hidden spare cards may still hold an old cheer; the VISIBLE check keeps them from
            // being reported. A card that is fully clipped or has zero visible height is skipped
            // as well.
            if (card.visibility != VISIBLE || !card.getGlobalVisibleRect(visible) || visible.height() <= 0) continue
            // add returns false for a ref already recorded, so onDisplayed fires at most once per
            // ref until bind drops that ref.
            if (appeared.add(cheer.cheerRef)) onDisplayed(cheer)
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        viewTreeObserver.addOnScrollChangedListener(visibilityWatch)
        viewTreeObserver.addOnGlobalLayoutListener(layoutWatch)
    }

    override fun onDetachedFromWindow() {
        // Calling remove on an observer that is no longer alive throws IllegalStateException, so
        // the check guards the removals.
        if (viewTreeObserver.isAlive) {
            viewTreeObserver.removeOnScrollChangedListener(visibilityWatch)
            viewTreeObserver.removeOnGlobalLayoutListener(layoutWatch)
        }
        super.onDetachedFromWindow()
    }

    fun bind(
        cheers: List<InboxCheer>,
        operations: Map<String, RunnerCheerModerationOperation>,
        limit: Int = MaximumShown,
        showsTitle: Boolean = true,
    ) {
        title.visibility = if (showsTitle) VISIBLE else GONE
        // For example, five cheers with limit 3 bind only the first three. A negative limit makes
        // take throw.
        val visible = cheers.take(limit)
        shown.clear()
        shown.addAll(visible.map(InboxCheer::cheerRef))
        // If appeared is {a, b} and the new list is [b, c], appeared becomes {b}, so a is reported
        // again if it comes back later.
        appeared.retainAll(shown.toSet())
        // An empty list hides the whole view, title included.
        visibility = if (visible.isEmpty()) GONE else VISIBLE
        while (cards.size < visible.size) {
            CheerCard(context).also { card ->
                cards.add(card)
                addView(card, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
                    topMargin = dp(8)
                })
            }
        }
        cards.forEachIndexed { index, card ->
            val cheer = visible.getOrNull(index)
            // Extra cards from an earlier, longer list are hidden rather than removed.
            if (cheer == null) card.visibility = GONE else {
                card.visibility = VISIBLE
                // A cheer with no entry in operations is drawn as Idle.
                card.bind(cheer, operations[cheer.cheerRef] ?: RunnerCheerModerationOperation.Idle, onReport, onBlockSender)
            }
        }
    }

    /**
     * Truncates toward zero: 8 at density 2.75 gives 22.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    private companion object {
        const val MaximumShown = 3
    }

}

/**
 * The when is exhaustive over the enum, so adding a reason does not compile until it has a label.
 */
@StringRes
internal fun reasonLabel(reason: RunnerCheerReportReason): Int = when (reason) {
    RunnerCheerReportReason.ABUSE -> R.string.cheer_inbox_report_reason_abuse
    RunnerCheerReportReason.SPAM -> R.string.cheer_inbox_report_reason_spam
    RunnerCheerReportReason.SAFETY_CONCERN -> R.string.cheer_inbox_report_reason_safety
}

@StringRes
internal fun progressText(action: RunnerCheerModerationAction): Int = when (action) {
    is RunnerCheerModerationAction.Report -> R.string.cheer_inbox_report_progress
    RunnerCheerModerationAction.BlockSender -> R.string.cheer_inbox_block_progress
}

@StringRes
internal fun successText(action: RunnerCheerModerationAction): Int = when (action) {
    is RunnerCheerModerationAction.Report -> R.string.cheer_inbox_report_success
    RunnerCheerModerationAction.BlockSender -> R.string.cheer_inbox_block_success
}

@StringRes
internal fun failureText(failure: RunnerCheerModerationFailure): Int = when (failure) {
    RunnerCheerModerationFailure.INVALID_INPUT -> R.string.cheer_inbox_error_invalid_input
    RunnerCheerModerationFailure.INVALID_SESSION -> R.string.cheer_inbox_error_invalid_session
    RunnerCheerModerationFailure.NOT_FOUND -> R.string.cheer_inbox_error_not_found
    RunnerCheerModerationFailure.RATE_LIMITED -> R.string.cheer_inbox_error_rate_limited
    RunnerCheerModerationFailure.NETWORK_UNAVAILABLE ->
        R.string.cheer_inbox_error_network_unavailable
    RunnerCheerModerationFailure.SERVICE_UNAVAILABLE ->
        R.string.cheer_inbox_error_service_unavailable
    RunnerCheerModerationFailure.RESPONSE_REJECTED ->
        R.string.cheer_inbox_error_response_rejected
}

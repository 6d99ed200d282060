/*
 * Builds and shows a bottom-anchored dialog listing every given cheer under a small rounded bar
 * and a count title. A RunnerCheerInboxView renders the cheers and receives the report, block and
 * displayed callbacks and the operations map. Opening and closing are logged to
 * RunnerRaceDiagnostics, and on dismissal the caller gets the refs the inbox view reports as
 * shown.
 */
package com.privitec.racevibe.app

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/**
 * Shows all given cheers in a bottom sheet dialog. Returns null when there are no cheers;
 * on dismiss, [onDismiss] receives the refs of the cheers that were shown.
 */
internal fun Activity.presentRunnerCheerSheet(
    cheers: List<InboxCheer>,
    operations: Map<String, RunnerCheerModerationOperation>,
    onReport: (InboxCheer, RunnerCheerReportReason) -> Unit,
    onBlockSender: (InboxCheer) -> Unit,
    onDisplayed: (InboxCheer) -> Unit,
    onDismiss: (List<String>) -> Unit,
): Dialog? {
    // An empty list shows nothing and returns null, so callers must handle a null dialog.
    if (cheers.isEmpty()) return null
    val density = resources.displayMetrics.density
    // Converts dp to whole pixels by truncation; at density 2.75, dp(20) gives 55.
    fun dp(value: Int) = (value * density).toInt()
    val cheerList = RunnerCheerInboxView(this).apply {
        this.onReport = onReport
        this.onBlockSender = onBlockSender
        this.onDisplayed = onDisplayed
        // The limit equals the list size so every cheer is bound, and the view's title is hidden
        // because the sheet adds its own.
        bind(
            cheers = cheers,
            operations = operations,
            limit = cheers.size,
            showsTitle = false,
        )
    }
    val content = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(20), dp(12), dp(20), dp(24))
        background = RunnerCheerSheetSurface.rounded(getColor(R.color.rv_background), dp(24).toFloat())
    }
    content.addView(
        View(content.context).apply {
            // The 999dp radius far exceeds the 4dp bar height, so both ends render fully rounded.
            background = RunnerCheerSheetSurface.rounded(getColor(R.color.rv_divider), dp(999).toFloat())
        },
        LinearLayout.LayoutParams(dp(40), dp(4)).apply {
            gravity = Gravity.CENTER_HORIZONTAL
            bottomMargin = dp(18)
        },
    )
    content.addView(TextView(content.context).apply {
        text = context.getString(R.string.cheer_sheet_title, cheers.size)
        textSize = 20f
        typeface = RaceVibeTypography.bold(resources)
        setTextColor(getColor(R.color.rv_ink))
    })
    content.addView(cheerList, LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT,
    ))

    val dialog = Dialog(this)
    // This must run before setContentView, or the dialog throws.
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
    val root = FrameLayout(this).apply {
        setPadding(dp(8), 0, dp(8), 0)
        addView(
            ScrollView(context).apply { addView(content) },
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM,
            ),
        )
    }
    dialog.setContentView(root)
    // Touching the dimmed area outside closes the sheet and fires the dismiss listener.
    dialog.setCanceledOnTouchOutside(true)
    // The refs are read at dismissal, so they include every cheer the inbox view recorded while
    // the sheet was open.
    dialog.setOnDismissListener {
        RunnerRaceDiagnostics.cheerSheet("CLOSE", cheerList.shownCheerRefs().size)
        onDismiss(cheerList.shownCheerRefs())
    }
    dialog.show()
    RunnerRaceDiagnostics.cheerSheet("OPEN", cheers.size)
    // Clearing the window background and decor padding lets the rounded content span the full
    // width at the bottom edge.
    dialog.window?.apply {
        setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        setDimAmount(0.46f)
        setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        setGravity(Gravity.BOTTOM)
        decorView.setPadding(0, 0, 0, 0)
    }
    return dialog
}

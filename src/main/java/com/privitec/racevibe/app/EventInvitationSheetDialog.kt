/*
 * Shows the invitation sheet as a dimmed dialog pinned to the bottom of the screen. Submissions go
 * straight to the sheet's callback. The sheet's close action dismisses the dialog, and every
 * dismissal, including a tap outside, calls onClosed. The window resizes for the keyboard. bind
 * forwards each new state to the sheet.
 */
package com.privitec.racevibe.app

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.ViewGroup
import android.view.WindowManager

internal class EventInvitationSheetDialog(
    context: Context,
    onSubmit: (String) -> Unit,
    private val onClosed: () -> Unit,
) : Dialog(context) {
    val sheet = EventInvitationSheetView(context).apply {
        setOnSubmit(onSubmit)
        setOnClose(::dismiss)
    }

    init {
        setContentView(sheet)
        setCanceledOnTouchOutside(true)
        // This listener runs for every dismissal path, so onClosed is the single place to clear
        // the caller's reference to the dialog.
        setOnDismissListener { onClosed() }
        window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
            attributes = attributes.apply {
                gravity = Gravity.BOTTOM
                dimAmount = 0.42f
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // A screen width of 600dp or more gets a fixed 600dp sheet, which is 1200 px at density
        // 2.0, while narrower screens get the full width.
        val sheetWidth =
            if (context.resources.configuration.screenWidthDp >= 600) {
                (600 * context.resources.displayMetrics.density).toInt()
            } else {
                ViewGroup.LayoutParams.MATCH_PARENT
            }
        window?.setLayout(sheetWidth, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    fun bind(state: EventInvitationState) = sheet.bind(state)
}

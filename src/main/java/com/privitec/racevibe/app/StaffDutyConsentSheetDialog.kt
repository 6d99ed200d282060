/*
 * Shows StaffDutyConsentSheetView in a dialog pinned to the bottom of the window over a 42% dim.
 * The dialog closes when the view's onClose fires or the user taps outside it.
 */
package com.privitec.racevibe.app

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.ViewGroup
import android.view.WindowManager

/** Bottom sheet dialog hosting the staff duty consent view. */
class StaffDutyConsentSheetDialog(context: Context) : Dialog(context) {
    private val sheet = StaffDutyConsentSheetView(context)

    init {
        sheet.onClose = { dismiss() }
        setContentView(sheet)
        setCanceledOnTouchOutside(true)
        window?.apply {
            // With a transparent window background, only the sheet view's own drawing shows.
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            attributes = attributes.apply {
                gravity = Gravity.BOTTOM
                dimAmount = 0.42f
            }
        }
    }

    override fun onStart() {
        super.onStart()
        val metrics = context.resources.displayMetrics
        // Screens at least 600dp wide get a 600dp sheet, e.g. 1200px at density 2.0; narrower
        // screens use full width.
        val sheetWidth = when {
            context.resources.configuration.screenWidthDp >= 600 -> (600 * metrics.density).toInt()
            else -> ViewGroup.LayoutParams.MATCH_PARENT
        }
        // Height is 88% of display height, e.g. 1760px on a 2000px screen.
        window?.setLayout(sheetWidth, (metrics.heightPixels * 0.88f).toInt())
    }
}

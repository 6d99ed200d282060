package com.privitec.racevibe.app

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/** Body of the duty consent bottom sheet: title, the scrolling notice and a close button. */
class StaffDutyConsentSheetView(context: Context) : LinearLayout(context) {
    var onClose: () -> Unit = {}

    init {
        orientation = VERTICAL
        setPadding(dp(24), dp(20), dp(24), dp(24))
        // The dialog window is transparent, so the sheet draws its own top-rounded surface.
        background = GradientDrawable().apply {
            setColor(context.getColor(R.color.rv_surface))
            val radius = dp(24).toFloat()
            cornerRadii = floatArrayOf(radius, radius, radius, radius, 0f, 0f, 0f, 0f)
        }
        addView(TextView(context).apply {
            setText(R.string.staff_duty_consent_sheet_title)
            textSize = 20f
            typeface = RaceVibeTypography.bold(resources)
            setTextColor(context.getColor(R.color.rv_ink))
        })
        addView(
            ScrollView(context).apply {
                addView(TextView(context).apply {
                    setText(R.string.staff_duty_consent_sheet_body)
                    textSize = 15f
                    setTextColor(context.getColor(R.color.rv_muted))
                })
            },
            LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f).apply { topMargin = dp(12) },
        )
        addView(
            Button(context).apply {
                setText(R.string.staff_duty_consent_sheet_close)
                isAllCaps = false
                minimumHeight = dp(52)
                setOnClickListener { onClose() }
            },
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { topMargin = dp(16) },
        )
    }

    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
}

/*
 * Hosts RunnerVerificationView in a full-screen dialog and paints the window and system bars in
 * the app background color. The view gets the event name and submit callback, and closes the
 * dialog through its dismiss lambda. Each time the dialog starts, bar icon contrast is set from
 * the current night-mode setting.
 */
package com.privitec.racevibe.app

import android.app.Dialog
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.view.View
import android.view.ViewGroup

class RunnerVerificationDialog(
    context: Context,
    eventName: String,
    onSubmit: (String, String, Boolean) -> Unit,
) : Dialog(context, android.R.style.Theme_DeviceDefault_NoActionBar) {
    /**
     * The trailing lambda hands the panel a way to dismiss this dialog.
     */
    val panel = RunnerVerificationView(context, eventName, onSubmit) { dismiss() }

    init { panel.setBackgroundColor(context.getColor(R.color.rv_background))
        setContentView(panel, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)) }

    override fun onStart() {
        super.onStart()
        // True only when the night bits equal UI_MODE_NIGHT_YES; an undefined or NO night mode
        // counts as light.
        val dark = context.resources.configuration.uiMode and android.content.res.Configuration.UI_MODE_NIGHT_MASK ==
            android.content.res.Configuration.UI_MODE_NIGHT_YES
        // If the dialog has no window, all styling below is skipped.
        val window = window ?: return
        window.setBackgroundDrawable(ColorDrawable(window.context.getColor(R.color.rv_background)))
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        @Suppress("DEPRECATION")
        run {
            window.statusBarColor = window.context.getColor(R.color.rv_background)
            window.navigationBarColor = window.context.getColor(R.color.rv_background)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // The second argument is the mask, so both light-bar flags are cleared in dark mode
            // and set otherwise.
            window.insetsController?.setSystemBarsAppearance(
                if (dark) 0 else android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS or
                    android.view.WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS,
                android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS or
                    android.view.WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS,
            )
        } else {
            // Below API 30 the same choice goes through decor-view visibility flags; assigning 0
            // in dark mode also clears any other visibility bits.
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility =
                if (dark) 0 else View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
        }
    }
}

/*
 * A full-screen dialog that cannot be cancelled and hosts AppIntroView. When the view finishes,
 * its callback hands the store to AppIntroPresentationPolicy.finish and then dismisses the dialog.
 * onStart makes the window fill the screen and matches the system bar colours and icon contrast to
 * the current night mode.
 */
package com.privitec.racevibe.app

import android.app.Dialog
import android.content.Context
import android.content.res.Configuration
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsetsController

class AppIntroDialog(
    context: Context,
    private val store: AppIntroCompletionStore,
) : Dialog(context, android.R.style.Theme_DeviceDefault_NoActionBar) {
    init {
        // Back presses cannot close the dialog, so it closes only through the view's completion
        // callback.
        setCancelable(false)
        val view = AppIntroView(context) {
            AppIntroPresentationPolicy.finish(store)
            dismiss()
        }
        setContentView(view)
    }

    override fun onStart() {
        super.onStart()
        // Dark is true only when the night-mode bits of uiMode equal UI_MODE_NIGHT_YES.
        val dark =
            context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK ==
                Configuration.UI_MODE_NIGHT_YES
        window?.apply {
            setBackgroundDrawable(ColorDrawable(context.getColor(R.color.rv_background)))
            // A MATCH_PARENT layout makes the dialog fill the screen instead of wrapping its
            // content.
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            statusBarColor = context.getColor(R.color.rv_background)
            navigationBarColor = context.getColor(R.color.rv_navigation_surface)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val appearance = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS or
                    WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS
                // The second argument is the mask, so passing 0 as the value in dark mode clears
                // both light-bar flags and gives light icons.
                insetsController?.setSystemBarsAppearance(
                    if (dark) 0 else appearance,
                    appearance,
                )
            } else {
                @Suppress("DEPRECATION")
                decorView.systemUiVisibility = if (dark) 0 else
                    View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or
                        View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
            }
        }
    }
}

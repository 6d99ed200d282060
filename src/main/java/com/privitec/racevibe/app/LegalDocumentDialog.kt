/*
 * Shows a LegalDocumentView full-screen in a dialog, where both the view's Done button and back
 * handling end in dismiss(). Back presses go to the view first and close the dialog only when the
 * view declines them. Any dismissal destroys the view's WebView. onStart sizes the window, colors
 * the system bars, and picks icon contrast from the night-mode setting.
 */
package com.privitec.racevibe.app

import android.app.Dialog
import android.content.Context
import android.content.res.Configuration
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.view.View
import android.view.WindowInsetsController
import android.widget.FrameLayout

internal class LegalDocumentDialog(
    context: Context,
    document: RaceVibeLegalDocument,
) : Dialog(context, android.R.style.Theme_DeviceDefault_NoActionBar) {
    /**
     * The close callback only calls dismiss(); the WebView is torn down by the dismiss listener
     * set below.
     */
    private val panel = LegalDocumentView(context, document) { dismiss() }

    init {
        val root = FrameLayout(context).apply {
            setBackgroundColor(context.getColor(R.color.rv_background))
            addView(panel, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
            ))
        }
        root.applySystemBarInsets()
        setContentView(root)
        // This listener runs however the dialog is dismissed, so the panel's WebView is destroyed
        // here and not in the close callback.
        setOnDismissListener { panel.destroy() }
    }

    override fun onBackPressed() {
        // handleBack() returns true only after stepping back within a loaded page's history; in
        // every other case back closes the dialog.
        if (!panel.handleBack()) dismiss()
    }

    override fun onStart() {
        super.onStart()
        val isDark = context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK ==
            Configuration.UI_MODE_NIGHT_YES
        window?.apply {
            setBackgroundDrawable(ColorDrawable(context.getColor(R.color.rv_background)))
            // Dialog windows do not fill the screen by default, so the layout is set explicitly to
            // match the parent in both directions.
            setLayout(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
            )
            statusBarColor = context.getColor(R.color.rv_navigation_surface)
            navigationBarColor = context.getColor(R.color.rv_background)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // The mask names both light-bar flags, so passing 0 in dark mode clears both of
                // them, while light mode sets both.
                insetsController?.setSystemBarsAppearance(
                    if (isDark) 0 else WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS or
                        WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS,
                    WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS or
                        WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS,
                )
            } else {
                // Below API 30 the same choice goes through the deprecated systemUiVisibility
                // flags, with 0 clearing the light-bar flags for dark mode.
                @Suppress("DEPRECATION")
                decorView.systemUiVisibility = if (isDark) {
                    0
                } else {
                    View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
                }
            }
        }
    }
}

/*
 * Pads a view by the system bar insets and, each time insets reach it, repaints the hosting
 * activity's status and navigation bars with one surface colour, using dark icons in light mode
 * and light icons in night mode. The listener reads typed insets on API 30 and later and
 * deprecated fields before that, and the appearance helper splits on the same version.
 */
package com.privitec.racevibe.app

import android.app.Activity
import android.content.res.Configuration
import android.os.Build
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import kotlin.math.max

fun View.applySystemBarInsets(
    includeTop: Boolean = true,
    includeBottom: Boolean = true,
) {
    // This replaces any listener already set on the view; returning the insets unconsumed lets
    // child views still receive them.
    setOnApplyWindowInsetsListener { view, insets ->
        (view.context as? Activity)?.let { activity ->
            applyRaceVibeSystemBarAppearance(activity, view)
        }
        val top: Int
        val bottom: Int
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val systemBars = insets.getInsets(WindowInsets.Type.systemBars())
            val tappable = insets.getInsets(WindowInsets.Type.tappableElement())
            top = systemBars.top
            // The larger bottom value wins, so bottom padding clears both the system bars and the
            // tappable area; for example, 24 against 48 gives 48.
            bottom = max(systemBars.bottom, tappable.bottom)
        } else {
            @Suppress("DEPRECATION")
            top = insets.systemWindowInsetTop
            @Suppress("DEPRECATION")
            bottom = insets.systemWindowInsetBottom
        }
        // Left and right padding are set to 0, which overwrites any horizontal padding the view
        // already had.
        view.setPadding(
            0,
            if (includeTop) top else 0,
            0,
            if (includeBottom) bottom else 0,
        )
        insets
    }
    // This forces a first dispatch, so padding applies without waiting for the next insets change.
    requestApplyInsets()
}

private fun applyRaceVibeSystemBarAppearance(
    activity: Activity,
    attachedView: View,
) {
    val isDark = activity.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK ==
        Configuration.UI_MODE_NIGHT_YES
    @Suppress("DEPRECATION")
    activity.window.statusBarColor = activity.getColor(R.color.rv_navigation_surface)
    @Suppress("DEPRECATION")
    activity.window.navigationBarColor = activity.getColor(R.color.rv_navigation_surface)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        val lightControls = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS or
            WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS
        // The mask names both flags, so in night mode both light-icon bits are cleared.
        attachedView.windowInsetsController?.setSystemBarsAppearance(
            if (isDark) 0 else lightControls,
            lightControls,
        )
    } else {
        @Suppress("DEPRECATION")
        attachedView.systemUiVisibility = if (isDark) {
            attachedView.systemUiVisibility and
                (View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or
                    View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR)
                .inv()
        } else {
            attachedView.systemUiVisibility or
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or
                View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
        }
    }
}

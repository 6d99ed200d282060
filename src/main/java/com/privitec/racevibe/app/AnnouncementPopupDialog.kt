/*
 * Shows a notice as a dimmed, bottom-anchored dialog that back presses and outside touches cannot
 * cancel, and reports its dismissal to the caller. Insets set the bottom padding, onStart sizes
 * the window and asks for insets again, and bind fills the view.
 */
package com.privitec.racevibe.app

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.view.Gravity
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowManager

class AnnouncementPopupDialog(
  context: Context,
  onConfirmed: () -> Unit,
) : Dialog(context) {
  private val view = AnnouncementPopupView(context)

  init {
    view.onConfirm = { dismiss() }
    setContentView(view)
    setCanceledOnTouchOutside(false)
    setCancelable(false)
    // onConfirmed fires on every dismissal, whether it comes through the view's confirm hook or a
    // direct dismiss() call.
    setOnDismissListener { onConfirmed() }
    window?.apply {
      // A transparent window background leaves only the view's own drawing visible.
      setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
      addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
      attributes = attributes.apply { gravity = Gravity.BOTTOM; dimAmount = 0.42f }
    }
    // Pad the sheet above the navigation bar and gesture area.
    view.setOnApplyWindowInsetsListener { targetView, insets ->
      val bottomInset = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        // On API 30 and above, the larger of the system-bar and tappable-element bottom insets is
        // used.
        maxOf(
          insets.getInsets(WindowInsets.Type.systemBars()).bottom,
          insets.getInsets(WindowInsets.Type.tappableElement()).bottom,
        )
      } else {
        @Suppress("DEPRECATION")
        insets.systemWindowInsetBottom
      }
      (targetView as AnnouncementPopupView).applyBottomInset(bottomInset)
      // The insets are returned unchanged, not consumed.
      insets
    }
  }

  /**
   * Runs each time the dialog starts. For example, a screen 800dp wide at density 2.0 gives a
   * window 1200px wide.
   */
  override fun onStart() {
    super.onStart()
    // Cap the width at 600dp on wide screens; otherwise fill the screen width.
    val width = if (context.resources.configuration.screenWidthDp >= 600) {
      (600 * context.resources.displayMetrics.density).toInt()
    } else {
      ViewGroup.LayoutParams.MATCH_PARENT
    }
    window?.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
    // Re-apply insets for the current layout.
    view.requestApplyInsets()
  }

  fun bind(notice: AnnouncementNotice) = view.bind(notice)
}

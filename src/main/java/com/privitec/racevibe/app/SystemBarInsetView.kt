/*
 * Draws nothing and sizes itself from padding: width follows the parent's spec, and height
 * resolves top plus bottom padding against it, so 24 plus 0 gives 24 unless a tighter bound
 * applies.
 */
package com.privitec.racevibe.app

import android.content.Context
import android.view.View

internal class SystemBarInsetView(context: Context) : View(context) {
    // Height is taken from the vertical padding only.
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(
            getDefaultSize(suggestedMinimumWidth, widthMeasureSpec),
            resolveSize(paddingTop + paddingBottom, heightMeasureSpec),
        )
    }
}

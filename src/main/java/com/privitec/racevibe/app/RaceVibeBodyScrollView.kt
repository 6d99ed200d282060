/*
 * A ScrollView that lets content be dragged past its top or bottom edge by shifting translationY,
 * then animates it back to rest on release. onInterceptTouchEvent claims a drag from child views
 * once it passes touch slop toward an edge that cannot scroll further. onTouchEvent then applies
 * each move's delta. The two handlers share gestureStartY, previousY and elasticGesture, and both
 * reset them on ACTION_DOWN.
 */
package com.privitec.racevibe.app

import android.content.Context
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.view.animation.DecelerateInterpolator
import android.widget.ScrollView

class RaceVibeBodyScrollView(context: Context) : ScrollView(context) {
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var gestureStartY = 0f
    private var previousY = 0f
    /**
     * Set once a drag has offset the content, so that ACTION_UP or ACTION_CANCEL animates it back.
     */
    private var elasticGesture = false

    init {
        overScrollMode = OVER_SCROLL_NEVER
    }

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                gestureStartY = event.y
                previousY = event.y
                elasticGesture = false
            }
            MotionEvent.ACTION_MOVE -> {
                val totalDelta = event.y - gestureStartY
                // Measured from the down point rather than the last move, so jitter within touch
                // slop still reaches children.
                val pullingAtTop = totalDelta > touchSlop && !canScrollUpwards()
                val pullingAtBottom = totalDelta < -touchSlop && !canScrollDownwards()
                // Returning true takes the gesture from children, and the parent is asked not to
                // intercept it.
                if (pullingAtTop || pullingAtBottom) {
                    previousY = event.y
                    elasticGesture = true
                    parent?.requestDisallowInterceptTouchEvent(true)
                    return true
                }
            }
        }
        return super.onInterceptTouchEvent(event)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                gestureStartY = event.y
                previousY = event.y
                elasticGesture = false
            }
            MotionEvent.ACTION_MOVE -> {
                val delta = event.y - previousY
                previousY = event.y
                val current = translationY
                val pullingAtTop = delta > 0 && !canScrollUpwards()
                val pullingAtBottom = delta < 0 && !canScrollDownwards()
                // The finger moves against the existing offset, which is allowed even away from an
                // edge so the content can be pushed back.
                val reversing = current != 0f && sign(delta) != sign(current)
                // Past an edge the content follows the finger with damping, limited to 64dp either way
                if (pullingAtTop || pullingAtBottom || reversing) {
                    elasticGesture = true
                    val damping = if (reversing) 1f else 0.35f
                    val limit = dp(64).toFloat()
                    val proposed = (current + delta * damping).coerceIn(-limit, limit)
                    // Example: current 20 and delta -30 while reversing gives proposed -10, and
                    // since the signs differ translationY becomes 0 instead of crossing to the
                    // other side.
                    translationY = if (sign(current) == sign(proposed) || !reversing) proposed else 0f
                    return true
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // The offset eases to 0 over 220 ms, and the event is still passed to the base
                // class.
                if (elasticGesture || translationY != 0f) {
                    animate().translationY(0f).setDuration(220).setInterpolator(DecelerateInterpolator()).start()
                    elasticGesture = false
                    return super.onTouchEvent(event)
                }
                if (event.actionMasked == MotionEvent.ACTION_UP) performClick()
            }
        }
        return super.onTouchEvent(event)
    }

    override fun performClick(): Boolean = super.performClick()

    private fun verticalScrollLimit(): Int {
        val content = getChildAt(0) ?: return 0
        // Example: a 1500 px child in a 1000 px view with 20 px top and bottom padding gives 540,
        // and shorter content gives 0.
        return (content.height - (height - paddingTop - paddingBottom)).coerceAtLeast(0)
    }

    private fun canScrollUpwards(): Boolean = scrollY > 0

    private fun canScrollDownwards(): Boolean = scrollY < verticalScrollLimit()

    private fun sign(value: Float): Int = when {
        value > 0f -> 1
        value < 0f -> -1
        else -> 0
    }

    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
}

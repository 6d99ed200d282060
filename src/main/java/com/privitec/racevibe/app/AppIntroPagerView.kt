/*
 * Lays every child side by side at one viewport width and pages between them by moving the view's
 * own scroll offset, never the children. Touch handling in onInterceptTouchEvent and onTouchEvent
 * shares the down position, drag flag and velocity tracker; a mostly horizontal move past touch
 * slop starts a drag, and release goes through settleAfterDrag to setPage. setPage either jumps or
 * runs the animator kept in settler, and only commit changes currentPage, updates which child
 * accessibility sees and calls onPageSettled. Accessibility scroll actions reach the same setPage
 * path through step.
 */
package com.privitec.racevibe.app

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.os.Bundle
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.accessibility.AccessibilityNodeInfo
import android.view.animation.PathInterpolator
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Framework-only horizontal pager for the introduction.
 *
 * Dragging follows the horizontal finger distance; on release the pager settles on the nearest page,
 * or on the neighboring page when the gesture was a fling.
 */
internal class AppIntroPagerView(
    context: Context,
    private val reduceMotion: () -> Boolean,
    private val onPageSettled: (Int) -> Unit,
) : ViewGroup(context) {
  private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
  private val minimumFlingVelocity = ViewConfiguration.get(context).scaledMinimumFlingVelocity
  /**
   * Symmetric ease-in-out curve, so a settle starts and ends slowly.
   */
  private val settleInterpolator = PathInterpolator(0.42f, 0f, 0.58f, 1f)

  /**
   * Changes only in commit, so during a drag or a running settle it still names the last settled
   * page.
   */
  var currentPage = 0
    private set

  private var downX = 0f
  private var downY = 0f
  private var lastX = 0f
  private var dragging = false
  /**
   * Non-null while an animated settle runs; onLayout checks it so a relayout does not snap the
   * scroll partway through.
   */
  private var settler: ValueAnimator? = null
  private var velocityTracker: VelocityTracker? = null

  init {
    isFocusable = false
    importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
  }

  /**
   * Every child is measured exactly at the pager's size, whatever its own layout params ask for.
   */
  override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
    val width = MeasureSpec.getSize(widthMeasureSpec)
    val height = MeasureSpec.getSize(heightMeasureSpec)
    val childWidth = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY)
    val childHeight = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
    for (index in 0 until childCount) {
      getChildAt(index).measure(childWidth, childHeight)
    }
    setMeasuredDimension(width, height)
  }

  /**
   * Child i spans i to i+1 page widths, so at width 1080 page 2 sits at 2160..3240; resetting the
   * scroll keeps currentPage in view after a size change.
   */
  override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
    val pageWidth = right - left
    for (index in 0 until childCount) {
      getChildAt(index).layout(index * pageWidth, 0, (index + 1) * pageWidth, bottom - top)
    }
    val activeSettler = settler
    if (activeSettler?.isRunning != true) {
      scrollTo(currentPage * pageWidth, 0)
    }
    applyPageAccessibility()
  }

  fun setPage(index: Int, animate: Boolean) {
    val target = index.coerceIn(0, (childCount - 1).coerceAtLeast(0))
    // Cancelling a ValueAnimator also fires onAnimationEnd, so the interrupted settle commits its
    // own target first.
    settler?.cancel()
    // Width 0 means no layout yet, so there is nothing to animate across.
    if (!animate || reduceMotion() || width == 0) {
      scrollTo(target * width, 0)
      commit(target)
      return
    }

    // Starts from the current scrollX, so a settle continues from wherever a drag left the pages.
    val animator = ValueAnimator.ofInt(scrollX, target * width).apply {
      duration = PageSettleDurationMs
      interpolator = settleInterpolator
      addUpdateListener { scrollTo(it.animatedValue as Int, 0) }
      addListener(
          object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
              settler = null
              commit(target)
            }
          }
      )
    }
    animator.start()
    settler = animator
  }

  /**
   * Down returns false so children still receive taps; only the move that first crosses slop
   * horizontally steals the gesture for onTouchEvent.
   */
  override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
    return when (event.actionMasked) {
      MotionEvent.ACTION_DOWN -> {
        settler?.cancel()
        settler = null
        beginTracking(event)
        dragging = false
        false
      }
      MotionEvent.ACTION_MOVE -> {
        track(event)
        val horizontal = event.x - downX
        val vertical = event.y - downY
        if (!dragging && abs(horizontal) > touchSlop && abs(horizontal) > abs(vertical)) {
          dragging = true
          lastX = event.x
          // Keeps ancestors from taking the rest of this horizontal gesture.
          parent?.requestDisallowInterceptTouchEvent(true)
          true
        } else {
          false
        }
      }
      MotionEvent.ACTION_UP,
      MotionEvent.ACTION_CANCEL -> {
        // A tap that stopped a settle leaves the scroll between pages; this finishes moving to the
        // page that cancel just committed.
        if (!dragging && scrollX != currentPage * width) setPage(currentPage, animate = true)
        dragging = false
        endTracking()
        false
      }
      else -> false
    }
  }

  override fun onTouchEvent(event: MotionEvent): Boolean {
    when (event.actionMasked) {
      MotionEvent.ACTION_DOWN -> {
        settler?.cancel()
        settler = null
        beginTracking(event)
        return true
      }
      MotionEvent.ACTION_MOVE -> {
        track(event)
        if (!dragging) {
          val horizontal = event.x - downX
          val vertical = event.y - downY
          // Same slop test as interception, for gestures no child consumed.
          if (abs(horizontal) > touchSlop && abs(horizontal) > abs(vertical)) {
            dragging = true
            lastX = event.x
          }
        }
        if (dragging) {
          // Finger moving left by 30 px gives delta +30, scrolling toward the next page, clamped
          // to the first and last page.
          val delta = (lastX - event.x).roundToInt()
          lastX = event.x
          scrollTo((scrollX + delta).coerceIn(0, maximumScrollX()), 0)
        }
        return true
      }
      MotionEvent.ACTION_UP -> {
        if (dragging) settleAfterDrag() else performClick()
        // After settleAfterDrag dragging is still true here, so this only handles the
        // tap-during-settle case.
        if (!dragging && scrollX != currentPage * width) setPage(currentPage, animate = true)
        dragging = false
        endTracking()
        return true
      }
      MotionEvent.ACTION_CANCEL -> {
        // A cancelled drag or interrupted settle returns to the current page instead of choosing one.
        if (dragging || scrollX != currentPage * width) setPage(currentPage, animate = true)
        dragging = false
        endTracking()
        return true
      }
      else -> return super.onTouchEvent(event)
    }
  }

  override fun performClick(): Boolean = super.performClick()

  /**
   * Only offers forward and right when a later page exists, backward and left when an earlier one
   * does.
   */
  override fun onInitializeAccessibilityNodeInfo(info: AccessibilityNodeInfo) {
    super.onInitializeAccessibilityNodeInfo(info)
    info.className = "android.widget.HorizontalScrollView"
    info.isScrollable = childCount > 1
    if (currentPage < childCount - 1) {
      info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_FORWARD)
      info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_RIGHT)
    }
    if (currentPage > 0) {
      info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_BACKWARD)
      info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_LEFT)
    }
  }

  override fun performAccessibilityAction(action: Int, arguments: Bundle?): Boolean {
    if (super.performAccessibilityAction(action, arguments)) return true
    return when (action) {
      AccessibilityNodeInfo.ACTION_SCROLL_FORWARD,
      AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_RIGHT.id -> step(1)
      AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD,
      AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_LEFT.id -> step(-1)
      else -> false
    }
  }

  private fun step(offset: Int): Boolean {
    val target = currentPage + offset
    // Returns false at either end so the service knows nothing moved.
    if (target !in 0 until childCount) return false
    setPage(target, animate = true)
    return true
  }

  /**
   * Velocity is in pixels per second. With width 1000 and scrollX 1400, nearest is round(1.4) = 1;
   * a fast leftward finger (negative velocity) instead targets currentPage + 1, so a fling moves
   * one page from the settled page and setPage clamps at the ends.
   */
  private fun settleAfterDrag() {
    val tracker = velocityTracker
    tracker?.computeCurrentVelocity(1000)
    val velocity = tracker?.xVelocity ?: 0f
    val nearest = if (width == 0) currentPage else (scrollX.toFloat() / width).roundToInt()
    val target = when {
      abs(velocity) < minimumFlingVelocity -> nearest
      velocity < 0f -> currentPage + 1
      else -> currentPage - 1
    }
    setPage(target, animate = true)
  }

  private fun commit(page: Int) {
    // Runs before the early return so visibility is refreshed even when the page is unchanged.
    applyPageAccessibility()
    if (page == currentPage) return
    currentPage = page
    applyPageAccessibility()
    onPageSettled(page)
  }

  /**
   * Only the current page is exposed; the others hide their descendants from accessibility.
   */
  private fun applyPageAccessibility() {
    for (index in 0 until childCount) {
      getChildAt(index).importantForAccessibility =
          if (index == currentPage) IMPORTANT_FOR_ACCESSIBILITY_YES
          else IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
    }
  }

  /**
   * Left edge of the last page, for example 3000 for four pages of width 1000.
   */
  private fun maximumScrollX(): Int =
      ((childCount - 1) * width).coerceAtLeast(0)

  private fun beginTracking(event: MotionEvent) {
    downX = event.x
    downY = event.y
    lastX = event.x
    // Down can reach both onInterceptTouchEvent and onTouchEvent in one gesture, so the earlier
    // tracker is recycled first.
    velocityTracker?.recycle()
    velocityTracker = VelocityTracker.obtain().also { it.addMovement(event) }
  }

  private fun track(event: MotionEvent) {
    velocityTracker?.addMovement(event)
  }

  private fun endTracking() {
    velocityTracker?.recycle()
    velocityTracker = null
  }

  override fun onDetachedFromWindow() {
    // Cancelling here still commits the running settle's target through onAnimationEnd.
    settler?.cancel()
    settler = null
    endTracking()
    super.onDetachedFromWindow()
  }

  companion object {
    const val PageSettleDurationMs = 240L
  }
}

/*
 * Keeps the introduction's current page index clamped between zero and pageCount minus one;
 * pageCount must be positive.
 */
package com.privitec.racevibe.app

internal class AppIntroState(private val pageCount: Int = AppIntroNarrative.approved.size) {
  init {
    require(pageCount > 0)
  }

  var page: Int = 0
    private set

  val isLastPage: Boolean
    get() = page == pageCount - 1

  /**
   * Returns true without moving on the last page; otherwise steps forward and returns false.
   */
  fun advance(): Boolean {
    if (isLastPage) return true
    page += 1
    return false
  }

  fun moveTo(index: Int) {
    page = index.coerceIn(0, pageCount - 1)
  }

  /** QA-only navigation to any page. */
  fun moveToForQa(index: Int) = moveTo(index)
}

@file:JvmName("AppIntroPagerViewKt")

package com.privitec.racevibe.app

import android.view.View
import android.view.ViewGroup

/** Adds [page] so that it fills the whole viewport of the pager. */
internal fun ViewGroup.addIntroPage(page: View) {
  // AppIntroPagerView measures each child to its own full size whatever these params say.
  addView(page, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
}

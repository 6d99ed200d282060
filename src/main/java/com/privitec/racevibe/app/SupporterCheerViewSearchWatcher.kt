/*
 * Keeps a search button enabled only when the screen is not locked and validSupporterQuery accepts
 * the current text, dimming it to 0.55 alpha when disabled.
 */
package com.privitec.racevibe.app

import android.text.Editable
import android.text.TextWatcher
import android.widget.Button

/** Enables the search action only while unlocked and the query is valid. */
class SearchWatcher(
    private val go: Button,
    private val locked: Boolean
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // A null sequence is checked as empty text.
        go.isEnabled = !locked && validSupporterQuery(s?.toString().orEmpty())
        go.alpha = if (go.isEnabled) 1f else 0.55f
    }

    override fun afterTextChanged(s: Editable?) = Unit
}

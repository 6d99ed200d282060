/*
 * Refreshes a compose screen on each text edit: it shows the length as code points and enables
 * send only while CheerMessagePolicy.normalize returns non-null, dimming it to 0.55 alpha
 * otherwise.
 */
package com.privitec.racevibe.app

import android.text.Editable
import android.text.TextWatcher
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

/** Updates supporter-visible counts, not UTF-8 bytes, after each character change. */
class ComposerWatcher(
    private val countView: TextView,
    private val owner: SupporterCheerView,
    private val input: EditText,
    private val send: Button
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // Counts code points, so an emoji stored as a surrogate pair adds 1, not 2.
        countView.text = owner.context.getString(
            R.string.cheer_compose_count,
            input.text.toString().codePointCount(0, input.length())
        )
        send.isEnabled = CheerMessagePolicy.normalize(input.text.toString()) != null
        send.alpha = if (send.isEnabled) 1f else 0.55f
    }

    override fun afterTextChanged(s: Editable?) = Unit
}

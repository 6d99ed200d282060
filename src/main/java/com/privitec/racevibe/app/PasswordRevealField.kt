package com.privitec.racevibe.app

import android.graphics.Color
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout

/**
 * Puts a password field and a Show/Hide toggle in one row. The field keeps its password input
 * type; only the transformation changes, so the cursor stays where it was.
 */
object PasswordRevealField {
    /**
     * The field must not have a parent yet; it is added to the returned row.
     */
    fun wrap(field: EditText): View {
        val context = field.context
        val toggle = Button(context).apply {
            isAllCaps = false
            stateListAnimator = null
            setTextColor(context.getColor(R.color.rv_muted))
            setBackgroundColor(Color.TRANSPARENT)
        }
        var revealed = false
        fun show() {
            toggle.setText(if (revealed) R.string.account_password_hide else R.string.account_password_reveal)
            toggle.contentDescription = context.getString(
                if (revealed) R.string.account_password_hide_accessibility else R.string.account_password_reveal_accessibility,
            )
        }
        show()
        toggle.setOnClickListener {
            revealed = !revealed
            val selection = field.selectionEnd
            field.transformationMethod = if (revealed) null else PasswordTransformationMethod.getInstance()
            field.setSelection(selection.coerceIn(0, field.text.length))
            show()
        }
        // The owner toggles field.isEnabled (busy, every keystroke); the toggle follows it before
        // each draw.
        val preDraw = ViewTreeObserver.OnPreDrawListener {
            if (toggle.isEnabled != field.isEnabled) toggle.isEnabled = field.isEnabled
            true
        }
        field.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                v.viewTreeObserver.addOnPreDrawListener(preDraw)
            }

            override fun onViewDetachedFromWindow(v: View) {
                v.viewTreeObserver.removeOnPreDrawListener(preDraw)
            }
        })
        return LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            addView(field, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(toggle, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT))
        }
    }
}

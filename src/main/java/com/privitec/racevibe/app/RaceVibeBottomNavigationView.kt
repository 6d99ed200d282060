package com.privitec.racevibe.app

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout

/**
 * Bottom tab bar. A decorative ridge is drawn above its top edge, and the tab buttons are rebuilt
 * on every bind.
 */
internal class RaceVibeBottomNavigationView(
    context: Context
) : FrameLayout(context) {
    private val tabRow = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER
        setPadding(dp(8), 0, dp(8), 0)
    }

    init {
        // Construction fails with IllegalStateException if AppShellTab gains or loses an entry, so
        // the five-cell layout is never built for a different count.
        check(AppShellTab.entries.size == 5)
        minimumHeight = dp(72)
        // The ridge is moved above this view's bounds, so neither this view nor its parent may
        // clip children.
        clipChildren = false
        clipToPadding = false
        setBackgroundResource(R.drawable.rv_bottom_navigation_background)
        elevation = 0f
        addView(tabRow, LayoutParams(LayoutParams.MATCH_PARENT, dp(72), Gravity.BOTTOM))
        val ridgeHeight = dp(18)
        addView(BottomNavigationRidgeView(context).apply {
            // Shifting up by its full height puts the ridge entirely outside the bar, resting on
            // the top edge.
            translationY = -ridgeHeight.toFloat()
        }, LayoutParams(LayoutParams.MATCH_PARENT, ridgeHeight, Gravity.TOP))
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        (parent as? ViewGroup)?.apply {
            // The parent must also stop clipping, or the ridge above the top edge is cut off.
            clipChildren = false
            clipToPadding = false
        }
    }

    fun bind(
        selected: AppShellTab?,
        onSelect: (AppShellTab) -> Unit,
        hasUnreadCheer: Boolean = false,
        hasStaffCredential: Boolean = false
    ) {
        // Each bind replaces every cell and its click listener, so repeated calls do not stack
        // buttons. A null selection leaves all tabs inactive.
        tabRow.removeAllViews()
        AppShellTabPolicy.tabs(hasStaffCredential).forEach { tab ->
            val active = tab == selected
            val button = Button(context).apply {
                text = context.getString(tab.label())
                textSize = 11f
                setTypeface(if (active) RaceVibeTypography.bold(resources) else RaceVibeTypography.regular(resources))
                isAllCaps = false
                gravity = Gravity.CENTER
                minWidth = 0
                minimumWidth = 0
                minimumHeight = dp(64)
                compoundDrawablePadding = dp(4)
                // Removes the platform button's press elevation animation, so tabs stay flat.
                stateListAnimator = null
                setCompoundDrawablesWithIntrinsicBounds(0, tab.icon(), 0, 0)
                compoundDrawableTintList = ColorStateList.valueOf(
                    context.getColor(
                        if (active) R.color.rv_navigation_content else R.color.rv_muted
                    )
                )
                setTextColor(context.getColor(
                    if (active) R.color.rv_navigation_content else R.color.rv_muted
                ))
                // Clears the theme tint, which would otherwise recolour the state background
                // below.
                backgroundTintList = null
                background = navigationBackground(active)
                isSelected = active
                contentDescription = context.getString(
                    if (active) R.string.app_tab_selected_accessibility
                    else R.string.app_tab_accessibility,
                    context.getString(tab.label())
                )
                setOnClickListener { onSelect(tab) }
            }
            tabRow.addView(FrameLayout(context).apply {
                foregroundGravity = Gravity.CENTER
                addView(button, LayoutParams(dp(68), dp(64), Gravity.CENTER))
                if (tab == AppShellTab.CHEER && hasUnreadCheer) {
                    addView(FrameLayout(context).apply {
                        background = unreadRing()
                        addView(View(context).apply {
                            background = unreadCore()
                            // The dot is hidden from accessibility because the unread state is
                            // spoken through the button's description instead.
                            importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
                        }, LayoutParams(dp(8), dp(8), Gravity.CENTER))
                        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
                    }, LayoutParams(dp(12), dp(12), Gravity.TOP or Gravity.CENTER_HORIZONTAL).apply {
                        // CENTER_HORIZONTAL plus a left margin moves the dot 48dp right of the
                        // cell's centre.
                        leftMargin = dp(48)
                    })
                    // Adds the unread notice to the spoken label.
                    button.contentDescription =
                        "${button.contentDescription}, 새 응원 소식 있음"
                }
            }, LinearLayout.LayoutParams(0, dp(72), 1f))
        }
    }

    /**
     * Fades only the tabs. The bar background and the ridge stay fully opaque.
     */
    internal fun setOpeningContentAlpha(value: Float) {
        tabRow.alpha = value
    }

    /**
     * StateListDrawable uses the first state that matches. The empty state matches everything, so
     * the pressed state must be added before it.
     */
    private fun navigationBackground(active: Boolean): StateListDrawable =
        StateListDrawable().apply {
            addState(
                intArrayOf(android.R.attr.state_pressed),
                rounded(context.getColor(
                    if (active) R.color.rv_navigation_selection_pressed
                    else R.color.rv_navigation_pressed
                ))
            )
            addState(
                intArrayOf(),
                rounded(if (active) context.getColor(R.color.rv_navigation_selection) else Color.TRANSPARENT)
            )
        }

    private fun rounded(color: Int): GradientDrawable =
        GradientDrawable().apply {
            setColor(color)
            cornerRadius = dp(18).toFloat()
        }

    private fun unreadRing(): GradientDrawable =
        GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(context.getColor(R.color.rv_surface))
        }

    private fun unreadCore(): GradientDrawable =
        GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(context.getColor(R.color.rv_cheer))
        }

    private fun AppShellTab.label(): Int = when (this) {
        AppShellTab.HOME -> R.string.app_tab_home
        AppShellTab.EVENTS -> R.string.app_tab_events
        AppShellTab.CHEER -> R.string.app_tab_cheer
        AppShellTab.STAFF -> R.string.app_tab_staff
        AppShellTab.MY -> R.string.app_tab_my
    }

    private fun AppShellTab.icon(): Int = when (this) {
        AppShellTab.HOME -> R.drawable.ic_tab_home
        AppShellTab.EVENTS -> R.drawable.ic_tab_events
        AppShellTab.CHEER -> R.drawable.ic_tab_cheer
        AppShellTab.STAFF -> R.drawable.ic_tab_staff
        AppShellTab.MY -> R.drawable.ic_tab_my
    }

    /**
     * Truncates toward zero, e.g. 18dp at density 2.625 is 47.25, which becomes 47px.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

}

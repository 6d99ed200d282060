/*
 * Builds the staff duty-schedule header in code as a vertical stack: a title row, a horizontally
 * scrolling chip row, the day-jump row with its search, and a navigation ridge. The host assigns
 * the callback properties and calls bind with each new StaffDutySchedulePresentation. Each bind
 * rewrites the timestamp and rebuilds the chips and day buttons from that model. Taps leave only
 * through the callbacks: back, filter chips, day buttons and the debounced search query. The one
 * piece of local state is whether search is open, and bind reads it so a rebind keeps the day row
 * hidden while the search row stands in its place.
 */
package com.privitec.racevibe.app

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.BaseInputConnection
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import java.time.Instant

/**
 * Top chrome of the duty-schedule surface: back action, the received
 * timestamp, the filter chip row, and the day-jump row with its collapsible
 * search. Built in code; every tap target is 48dp, or 44dp for the chips.
 */
internal class StaffDutyScheduleHeaderView(context: Context) : LinearLayout(context) {
    /**
     * Called by the back button; the default does nothing, so a host that never assigns it gets an
     * inert arrow.
     */
    var onBack: () -> Unit = {}
    /**
     * The header never moves its own chip selection; a tapped chip only reports its filter, and
     * the highlight changes when the next bind brings a model with that filter.
     */
    var onSelectFilter: (StaffDutyScheduleFilter) -> Unit = {}

    /** The day start (race zone) of a tapped day button. */
    var onJumpToDay: (Long) -> Unit = {}

    /** The search field's debounced, raw query text. */
    var onQueryChanged: (String) -> Unit = {}

    /**
     * The zeroed minimum widths let the 48dp layout slot, not the theme, size the button, and the
     * 6dp bottom padding shifts the glyph upward inside that box.
     */
    private val back = Button(context).apply {
        text = "‹"
        textSize = 30f
        isAllCaps = false
        minWidth = 0
        minimumWidth = 0
        setPadding(0, 0, 0, dp(6))
        stateListAnimator = null
        elevation = 0f
        setTextColor(context.getColor(R.color.rv_ink))
        // The pressed-only drawable replaces the platform button background, so the arrow shows no
        // fill until touched.
        background = pressedBackground()
        contentDescription = context.getString(R.string.app_tab_staff)
        setOnClickListener { onBack() }
    }

    private val title = TextView(context).apply {
        setText(R.string.staff_schedule_title)
        textSize = 17f
        typeface = RaceVibeTypography.bold(resources)
        gravity = Gravity.CENTER
        setTextColor(context.getColor(R.color.rv_ink))
    }

    /**
     * Stays empty until bindReceivedAt runs; its width follows its text, and only the title's
     * right margin keeps the two apart.
     */
    private val receivedAt = TextView(context).apply {
        textSize = 13f
        typeface = RaceVibeTypography.bold(resources)
        gravity = Gravity.END or Gravity.CENTER_VERTICAL
        setTextColor(context.getColor(R.color.rv_muted))
        fontFeatureSettings = "tnum" // tabular digits
    }

    /**
     * A frame overlays the three views instead of laying them out in a row, so the title is
     * centred on the full width whatever the side views measure. The title box is 56dp tall, and
     * each side view is 48dp tall with a 4dp bottom margin, so it has 4dp free above and below
     * within the title's height (56 − 48 − 4 = 4).
     */
    private val titleRow = FrameLayout(context).apply {
        addView(
            title,
            FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dp(56),
                Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL,
            )
                // Margins keep the centered title clear of the back button
                // and the timestamp.
                .apply {
                    // 64dp covers the back button's 12dp margin plus its 48dp width with 4dp to
                    // spare; the wider right margin leaves room for the timestamp, whose width
                    // varies with its text.
                    leftMargin = dp(64)
                    rightMargin = dp(104)
                },
        )
        addView(
            back,
            FrameLayout.LayoutParams(dp(48), dp(48), Gravity.START or Gravity.BOTTOM)
                .apply {
                    leftMargin = dp(12)
                    bottomMargin = dp(4)
                },
        )
        addView(
            receivedAt,
            FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                dp(48),
                Gravity.END or Gravity.BOTTOM,
            ).apply {
                rightMargin = dp(16)
                bottomMargin = dp(4)
            },
        )
    }

    /**
     * Emptied and refilled by bindChips on every bind.
     */
    private val chipRow = LinearLayout(context).apply {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setPadding(dp(16), 0, dp(16), 0)
    }

    /**
     * The chips may be wider than the screen, so they scroll sideways, with neither a scroll bar
     * nor an overscroll effect.
     */
    private val chipScroll = HorizontalScrollView(context).apply {
        isHorizontalScrollBarEnabled = false
        overScrollMode = View.OVER_SCROLL_NEVER
        addView(chipRow, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
    }

    // Day buttons share the row's width; the search button keeps its own slot
    // at the row end.
    private val dayRow = StaffDutyScheduleDayRowLayout(context)

    /**
     * An outlined transparent square in its own fixed slot at the end of the jump row; tapping it
     * swaps the day row for the search row.
     */
    private val searchButton = Button(context).apply {
        text = "🔍"
        isAllCaps = false
        textSize = 16f
        minWidth = 0
        minimumWidth = dp(48)
        minHeight = dp(48)
        minimumHeight = dp(48)
        setPadding(0, 0, 0, 0)
        stateListAnimator = null
        elevation = 0f
        background = GradientDrawable().apply {
            setColor(Color.TRANSPARENT)
            cornerRadius = dp(6).toFloat()
            setStroke(dp(1), context.getColor(R.color.rv_input_border))
        }
        contentDescription = context.getString(R.string.staff_schedule_search_open)
        setOnClickListener { openSearch() }
    }

    /**
     * Its text reaches onQueryChanged only through the watcher that init installs.
     */
    private val searchField = EditText(context).apply {
        setHint(R.string.staff_schedule_search_hint)
        textSize = 15f
        setSingleLine()
        setTextColor(context.getColor(R.color.rv_ink))
        setHintTextColor(context.getColor(R.color.rv_muted))
        setPadding(dp(12), dp(8), dp(12), dp(8))
        minHeight = dp(48)
        minimumHeight = dp(48)
        background = GradientDrawable().apply {
            setColor(context.getColor(R.color.rv_surface))
            cornerRadius = dp(6).toFloat()
            setStroke(dp(1), context.getColor(R.color.rv_input_border))
        }
        // The field names itself for assistive technology, not only via its hint.
        contentDescription = context.getString(R.string.staff_schedule_search_hint)
    }

    /**
     * Does more than clear the text: closeSearch also hides the search row, restores the day row
     * and reports an empty query.
     */
    private val searchClear = Button(context).apply {
        text = "✕"
        isAllCaps = false
        textSize = 15f
        minWidth = 0
        minimumWidth = dp(48)
        minHeight = dp(48)
        minimumHeight = dp(48)
        setPadding(0, 0, 0, 0)
        stateListAnimator = null
        elevation = 0f
        setTextColor(context.getColor(R.color.rv_ink))
        background = GradientDrawable().apply {
            setColor(Color.TRANSPARENT)
            cornerRadius = dp(6).toFloat()
        }
        contentDescription = context.getString(R.string.staff_schedule_search_clear)
        setOnClickListener { closeSearch() }
    }

    /**
     * Starts hidden; openSearch shows it and closeSearch hides it again.
     */
    private val searchRow = LinearLayout(context).apply {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        visibility = GONE
        addView(searchField, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(searchClear, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
            leftMargin = dp(6)
        })
    }

    private val jumpRow = LinearLayout(context).apply {
        orientation = HORIZONTAL
        setPadding(dp(StaffDutyScheduleJumpMetrics.HorizontalPaddingDp), 0, dp(StaffDutyScheduleJumpMetrics.HorizontalPaddingDp), 0)
        gravity = Gravity.TOP
        // The day row takes the remaining width, the magnifier only its own
        // slot; when open, the search row takes the place of both.
        addView(dayRow, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(searchButton, LayoutParams(dp(StaffDutyScheduleJumpMetrics.MagnifierDp), dp(StaffDutyScheduleJumpMetrics.MagnifierDp)).apply { leftMargin = dp(StaffDutyScheduleJumpMetrics.GapDp) })
        // dayRow and searchRow both carry weight 1, but openSearch and closeSearch keep only one
        // of them visible, and LinearLayout leaves GONE children out of the weight split, so the
        // visible row gets all the leftover width.
        addView(searchRow, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
    }

    /**
     * Set only by openSearch and closeSearch; bindJumpRow reads it so a rebind does not show the
     * day row under an open search.
     */
    private var searchOpen = false

    /**
     * Holds the most recently posted query task so the next keystroke or closeSearch can cancel it
     * with removeCallbacks; the empty initial Runnable makes the first cancel a no-op.
     */
    private var searchDebounce: Runnable = Runnable {}

    init {
        orientation = VERTICAL
        // Let children draw past the header's bounds.
        clipChildren = false
        clipToPadding = false
        setBackgroundColor(context.getColor(R.color.rv_navigation_surface))
        addView(titleRow, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        addView(
            chipScroll,
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { topMargin = dp(8) },
        )
        addView(
            jumpRow,
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
                topMargin = dp(8)
                bottomMargin = dp(10)
            },
        )
        // Called once, here; each further call would add another watcher, and every query would
        // then be posted once per watcher.
        installSearchWatcher()
        // The navigation ridge closes the header, shifted 14dp down.
        addView(
            HeaderNavigationRidgeView(context).apply { translationY = dp(14).toFloat() },
            LayoutParams(LayoutParams.MATCH_PARENT, dp(22)),
        )
    }

    override fun onAttachedToWindow() {
        // The parent is only known once the view is attached, so init cannot change these flags.
        super.onAttachedToWindow()
        // Overflow past the header must also pass the parent's clip.
        (parent as? ViewGroup)?.apply {
            clipChildren = false
            clipToPadding = false
        }
    }

    /**
     * Each call redraws from the model alone, discarding the previous chips and day buttons; only
     * the search text and the open state carry over between calls.
     */
    fun bind(value: StaffDutySchedulePresentation) {
        bindReceivedAt(value)
        bindChips(value)
        bindJumpRow(value)
    }

    private fun bindJumpRow(model: StaffDutySchedulePresentation) {
        // Without a snapshot, or on a full-screen failure, there are no days
        // to jump to.
        val available = model.snapshot != null && !model.failureIsFullScreen
        jumpRow.visibility = if (available) VISIBLE else GONE
        if (!available) {
            // Do not leave a search open once its row is hidden.
            if (searchOpen) closeSearch()
            return
        }
        // Day buttons are rebuilt every time, so their selection, enabled and today states always
        // come straight from the current model.
        dayRow.removeAllViews()
        model.dayButtons.forEach { button -> dayRow.addView(dayButton(button)) }
        // bind can run after openSearch has hidden the day row, so an open search keeps it hidden
        // here.
        dayRow.visibility = if (searchOpen) GONE else VISIBLE
    }

    private fun dayButton(button: StaffDutyScheduleDayButton): View {
        // Converting in the race zone rather than the device zone labels a day start near midnight
        // with the race-zone calendar day the model meant, and the Int month and day numbers fill
        // both format strings.
        val date = Instant.ofEpochMilli(button.dayStartMs)
            .atZone(StaffDutyScheduleFormat.raceZone).toLocalDate()
        val label = context.getString(
            R.string.staff_schedule_day_button,
            date.monthValue,
            date.dayOfMonth,
        )
        val accessibility = context.getString(
            R.string.staff_schedule_day_button_accessibility,
            date.monthValue,
            date.dayOfMonth,
        )
        // The label is a plain child; the surrounding frame is the clickable day.
        val labelView = TextView(context).apply {
            text = label
            textSize = 15f
            fontFeatureSettings = "tnum"
            typeface = if (button.selected) {
                RaceVibeTypography.bold(resources)
            } else {
                RaceVibeTypography.regular(resources)
            }
            setTextColor(
                context.getColor(
                    when {
                        // The disabled check comes first, so a day that is both disabled and
                        // selected gets the disabled ink, while keeping the bold typeface and the
                        // selection fill.
                        !button.enabled -> R.color.rv_disabled_ink
                        button.selected -> R.color.rv_navigation_content
                        else -> R.color.rv_ink
                    },
                ),
            )
            // The button's contentDescription carries the day's identity for
            // assistive technology.
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }
        // Today wears a small accent dot.
        val todayDot = View(context).apply {
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(context.getColor(R.color.rv_lime))
            }
            visibility = if (button.today) VISIBLE else GONE
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }
        return FrameLayout(context).apply {
            minimumHeight = dp(48)
            // A selected day is a filled block with no border; an unselected one is a surface fill
            // with a border that dims when the day is disabled.
            background = GradientDrawable().apply {
                cornerRadius = dp(6).toFloat()
                if (button.selected) {
                    setColor(context.getColor(R.color.rv_navigation_selection))
                } else {
                    setColor(context.getColor(R.color.rv_surface))
                    setStroke(
                        dp(1),
                        context.getColor(
                            if (button.enabled) R.color.rv_input_border else R.color.rv_disabled_face,
                        ),
                    )
                }
            }
            addView(labelView, FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER,
            ))
            // A 4dp dot inset 6dp from the top-right corner, so it sits clear of the centred
            // label.
            addView(todayDot, FrameLayout.LayoutParams(dp(4), dp(4), Gravity.END or Gravity.TOP).apply {
                topMargin = dp(6)
                rightMargin = dp(6)
            })
            contentDescription = accessibility
            isEnabled = button.enabled
            isClickable = button.enabled
            // Selection is exposed to assistive technology as the selected state.
            isSelected = button.selected
            // setOnClickListener would make the frame clickable again, so a disabled day gets no
            // listener and never calls onJumpToDay.
            if (button.enabled) setOnClickListener { onJumpToDay(button.dayStartMs) }
        }
    }

    private fun installSearchWatcher() {
        searchField.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

            // Runs after every edit, including the one that closeSearch makes when it empties the
            // field.
            override fun afterTextChanged(s: Editable?) {
                // Mid-composition IME keystrokes must not reach the filter.
                if (s != null && BaseInputConnection.getComposingSpanStart(s) >= 0) return
                // Debounce the query by 150ms.
                val query = s?.toString().orEmpty()
                // Cancelling the pending task first means only the last text of a quick burst is
                // delivered: typing a, b, c within 150ms posts three tasks, but only the one
                // carrying "abc" survives to run.
                removeCallbacks(searchDebounce)
                searchDebounce = Runnable { onQueryChanged(query) }
                postDelayed(searchDebounce, 150)
            }
        })
    }

    /**
     * Every close clears the field, so search opens empty. Focus is requested before showSoftInput
     * because the input method acts on the focused view.
     */
    private fun openSearch() {
        searchOpen = true
        dayRow.visibility = GONE
        searchButton.visibility = GONE
        searchRow.visibility = VISIBLE
        searchField.requestFocus()
        (context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
            ?.showSoftInput(searchField, InputMethodManager.SHOW_IMPLICIT)
    }

    /**
     * Used by the clear button and by bindJumpRow. It cancels any pending query, empties the
     * field, swaps the rows back, hides the keyboard, and then reports an empty query at once.
     */
    private fun closeSearch() {
        searchOpen = false
        removeCallbacks(searchDebounce)
        searchField.setText("")
        searchRow.visibility = GONE
        searchButton.visibility = VISIBLE
        dayRow.visibility = VISIBLE
        // Hide the keyboard along with the cleared field.
        (context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
            ?.hideSoftInputFromWindow(searchField.windowToken, 0)
        onQueryChanged("")
    }

    /**
     * A model with no receipt time hides the timestamp entirely instead of showing an empty label.
     */
    private fun bindReceivedAt(model: StaffDutySchedulePresentation) {
        val receivedAtMs = model.receivedAtMs
        if (receivedAtMs == null) {
            receivedAt.text = ""
            receivedAt.visibility = GONE
            return
        }
        receivedAt.visibility = VISIBLE
        val ageMs = model.ageMs
        // A stale model with no age falls back to the clock text, but the colour below still gives it
        // the warning colour.
        receivedAt.text = if (model.stale && ageMs != null) {
            // Whole hours since receipt.
            context.getString(
                R.string.staff_schedule_received_hours_ago,
                StaffDutySchedulePolicy.relativeAgeHours(ageMs).toInt(),
            )
        } else {
            context.getString(
                R.string.staff_schedule_received_at,
                StaffDutyScheduleFormat.clock(receivedAtMs, StaffDutyScheduleFormat.raceZone),
            )
        }
        // The colour depends on stale alone, whichever of the two texts was chosen above.
        receivedAt.setTextColor(
            context.getColor(if (model.stale) R.color.rv_warn else R.color.rv_muted),
        )
    }

    /**
     * Order is All, then Mine, then either the Mine count or the separator, the group chips and
     * the pending chip. Only the first child has no gap params, so it sits flush against the row's
     * 16dp padding.
     */
    private fun bindChips(model: StaffDutySchedulePresentation) {
        chipRow.removeAllViews()
        chipRow.addView(
            chip(context.getString(R.string.staff_schedule_filter_all), model.filter == StaffDutyScheduleFilter.All) {
                onSelectFilter(StaffDutyScheduleFilter.All)
            },
        )
        chipRow.addView(
            chip(context.getString(R.string.staff_schedule_filter_mine), model.filter == StaffDutyScheduleFilter.Mine) {
                onSelectFilter(StaffDutyScheduleFilter.Mine)
            },
            gap(),
        )
        if (model.filter == StaffDutyScheduleFilter.Mine) {
            // The mine-filter count summary.
            chipRow.addView(
                TextView(context).apply {
                    text = context.getString(R.string.staff_schedule_mine_count, model.mineCount)
                    textSize = 13f
                    typeface = RaceVibeTypography.bold(resources)
                    setTextColor(context.getColor(R.color.rv_muted))
                    fontFeatureSettings = "tnum"
                },
                gap(),
            )
            // Under the Mine filter the group chips and the pending chip are left out.
            return
        }
        // With no group labels the method stops here, so the pending chip is not shown either,
        // even when pendingBlockCount is above zero.
        if (model.groupLabels.isEmpty()) return
        // A faint separator sets the group chips apart from the All/Mine choice.
        chipRow.addView(
            TextView(context).apply {
                setText(R.string.staff_schedule_filter_separator)
                textSize = 15f
                setTextColor(context.getColor(R.color.rv_muted))
                importantForAccessibility = android.view.View.IMPORTANT_FOR_ACCESSIBILITY_NO
            },
            gap(),
        )
        model.groupLabels.forEach { label ->
            chipRow.addView(
                chip(label, model.filter == StaffDutyScheduleFilter.Group(label)) {
                    onSelectFilter(StaffDutyScheduleFilter.Group(label))
                },
                gap(),
            )
        }
        // With zero pending blocks the Pending chip is left out, so that filter is never offered
        // empty.
        if (model.pendingBlockCount > 0) {
            // Chip for the blocks still pending.
            chipRow.addView(
                chip(
                    context.getString(R.string.staff_schedule_filter_pending, model.pendingBlockCount),
                    model.filter == StaffDutyScheduleFilter.Pending,
                ) { onSelectFilter(StaffDutyScheduleFilter.Pending) },
                gap(),
            )
        }
    }

    /**
     * A new params object on each call, because every addView needs its own; the 8dp left margin
     * spaces each child from the one before it.
     */
    private fun gap(): LayoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        .apply { leftMargin = dp(8) }

    /**
     * Builds a pill-shaped filter button. The 22dp corner radius is half of the 44dp minimum
     * height, so the ends are fully round.
     */
    private fun chip(label: String, selected: Boolean, action: () -> Unit): Button =
        Button(context).apply {
            text = label
            isAllCaps = false
            textSize = 14f
            typeface = if (selected) RaceVibeTypography.bold(resources) else RaceVibeTypography.regular(resources)
            minWidth = 0
            minimumWidth = 0
            minHeight = dp(44)
            minimumHeight = dp(44)
            setPadding(dp(16), 0, dp(16), 0)
            stateListAnimator = null
            elevation = 0f
            // Besides changing the look, the selected flag exposes the chip's selection as a view
            // state.
            isSelected = selected
            setTextColor(context.getColor(if (selected) R.color.rv_navigation_content else R.color.rv_ink))
            background = GradientDrawable().apply {
                cornerRadius = dp(22).toFloat()
                if (selected) {
                    setColor(context.getColor(R.color.rv_navigation_selection))
                } else {
                    setColor(Color.TRANSPARENT)
                    setStroke(dp(1), context.getColor(R.color.rv_input_border))
                }
            }
            setOnClickListener { action() }
        }

    /**
     * StateListDrawable uses the first state set that matches, so the pressed entry must come
     * before the empty catch-all; added the other way round, the pressed colour would never show.
     */
    private fun pressedBackground(): StateListDrawable {
        val drawable = StateListDrawable()
        drawable.addState(
            intArrayOf(android.R.attr.state_pressed),
            GradientDrawable().apply {
                setColor(context.getColor(R.color.rv_navigation_pressed))
                cornerRadius = dp(14).toFloat()
            },
        )
        drawable.addState(
            IntArray(0),
            GradientDrawable().apply {
                setColor(Color.TRANSPARENT)
                cornerRadius = dp(14).toFloat()
            },
        )
        return drawable
    }

    /**
     * Converts dp to pixels by truncating: at a density of 2.625, 6dp gives 15.75 and becomes
     * 15px.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
}

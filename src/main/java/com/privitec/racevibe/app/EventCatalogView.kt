/*
 * Builds a vertical catalog screen of events and rebuilds it from scratch on every bind call. The
 * screen has an optional invitation button, a search field and a row of status filter buttons,
 * followed by a body picked by load state: a spinner, an error with retry, or filtered event cards
 * with an offline banner when needed. The search text and the chosen filter live in the view, so
 * they survive rebuilds. Typing and filter taps call bind again with the arguments captured in
 * their closures from the bind that built them. Action buttons are disabled while busy, and each
 * card's open button passes its event id to onOpen.
 */
package com.privitec.racevibe.app

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.view.children
import androidx.core.view.setPadding

/**
 * The caller's state and events are not stored in fields; they survive only inside the listener
 * closures built by the latest bind.
 */
internal class EventCatalogView(context: Context) : LinearLayout(context) {
    /**
     * Holds at most 80 characters because afterTextChanged truncates. It is trimmed only when
     * matched, so the field keeps the user's spaces.
     */
    private var query = ""
    private var filter = EventCatalogFilter.ALL

    init {
        orientation = VERTICAL
    }

    fun bind(
        state: EventCatalogLoadState,
        events: List<CatalogEvent>,
        busy: Boolean,
        onRetry: () -> Unit,
        onOpen: (String) -> Unit,
        onInvitation: (() -> Unit)? = null,
    ) {
        // Every bind discards all children, including the search field and filter bar, so the
        // field's text, cursor and focus must be restored by hand afterwards.
        removeAllViews()
        onInvitation?.let { open ->
            addView(action(context.getString(R.string.event_invitation_open), enabled = !busy, onClick = open))
        }
        // With no invitation button above it, the search field takes no top margin and sits flush
        // at the top.
        addView(searchField(state, events, busy, onRetry, onOpen, onInvitation), top(if (onInvitation == null) 0 else 12))
        addView(filterBar(state, events, busy, onRetry, onOpen, onInvitation), top(12))
        when (state) {
            EventCatalogLoadState.IDLE,
            EventCatalogLoadState.LOADING,
            -> {
                // IDLE is shown exactly like LOADING, so a catalog that has not started loading
                // still shows a spinner.
                addView(ProgressBar(context).apply {
                    isIndeterminate = true
                    contentDescription = context.getString(R.string.event_catalog_loading)
                }, centered(24.dp))
                addView(message(context.getString(R.string.event_catalog_loading)), top(12))
            }

            EventCatalogLoadState.ERROR -> {
                addView(message(context.getString(R.string.event_catalog_error)), top(20))
                addView(action(context.getString(R.string.event_catalog_retry), enabled = !busy, onClick = onRetry), top(12))
            }

            EventCatalogLoadState.READY,
            EventCatalogLoadState.OFFLINE,
            -> {
                if (state == EventCatalogLoadState.OFFLINE) {
                    addView(banner(context.getString(R.string.event_catalog_offline)), top(16))
                }
                // An event is kept only if it passes the status filter and the query. For example,
                // the query " park " trims to "park" and keeps an event whose name or location
                // contains "Park" in any case. The LIVE filter keeps only IN_PROGRESS events.
                val visible = events.filter { event ->
                    val passesFilter = when (filter) {
                        EventCatalogFilter.ALL -> true
                        EventCatalogFilter.UPCOMING -> event.summary.status == EventStatus.UPCOMING
                        EventCatalogFilter.LIVE -> event.summary.status == EventStatus.IN_PROGRESS
                        EventCatalogFilter.FINISHED -> event.summary.status == EventStatus.COMPLETED
                    }
                    val needle = query.trim()
                    passesFilter && (
                        needle.isEmpty() ||
                            event.summary.name.contains(needle, ignoreCase = true) ||
                            event.summary.locationLabel.contains(needle, ignoreCase = true)
                        )
                }
                // Tests the full list, not the filtered one. No events at all offers a retry,
                // while events hidden by the filter or search only get a message, because
                // reloading would not help.
                if (events.isEmpty()) {
                    addView(message(context.getString(R.string.event_catalog_empty)), top(20))
                    addView(action(context.getString(R.string.event_catalog_retry), enabled = !busy, onClick = onRetry), top(12))
                } else if (visible.isEmpty()) {
                    addView(message(context.getString(R.string.event_catalog_filter_empty)), top(20))
                } else {
                    // The count is the visible number, so 3 matches out of 10 loaded events
                    // reports 3.
                    addView(body(context.getString(R.string.event_catalog_ready, visible.size)), top(12))
                    visible.forEach { event -> addView(eventCard(event, busy, onOpen), top(12)) }
                }
            }
        }
    }

    private fun searchField(
        state: EventCatalogLoadState,
        events: List<CatalogEvent>,
        busy: Boolean,
        onRetry: () -> Unit,
        onOpen: (String) -> Unit,
        onInvitation: (() -> Unit)?,
    ): EditText = EditText(context).apply {
        hint = context.getString(R.string.event_catalog_search_hint)
        contentDescription = context.getString(R.string.event_catalog_search_accessibility)
        setSingleLine()
        inputType = InputType.TYPE_CLASS_TEXT
        minimumHeight = 54.dp
        setPadding(18.dp, 0, 18.dp, 0)
        background = GradientDrawable().apply {
            setColor(context.getColor(R.color.rv_surface))
            setStroke(1.dp, context.getColor(R.color.rv_divider))
            cornerRadius = 18.dp.toFloat()
        }
        // The saved query is set before the watcher is attached, so restoring it does not fire
        // afterTextChanged. The cursor is then moved to the end.
        setText(query)
        setSelection(text.length)
        addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable?) {
                // Comparing the truncated value skips a rebuild when the first 80 characters did
                // not change, such as an 81st typed character.
                val value = s?.toString().orEmpty().take(80)
                if (value == query) return
                query = value
                // The rebuild is posted, not run here, because bind() removes this EditText while
                // its own text-change callback is still running. The new field takes the focus
                // back from a field that had it, so typing goes on.
                val typing = hasFocus()
                post {
                    bind(state, events, busy, onRetry, onOpen, onInvitation)
                    // Only direct children are searched, and the search field is the sole EditText
                    // added at that level, so first() finds the new field.
                    if (typing) children.filterIsInstance<EditText>().first().requestFocus()
                }
            }
        })
    }

    private fun filterBar(
        state: EventCatalogLoadState,
        events: List<CatalogEvent>,
        busy: Boolean,
        onRetry: () -> Unit,
        onOpen: (String) -> Unit,
        onInvitation: (() -> Unit)?,
    ): HorizontalScrollView = HorizontalScrollView(context).apply {
        // Filter buttons scroll sideways instead of wrapping when they do not fit the width.
        isHorizontalScrollBarEnabled = false
        addView(LinearLayout(context).apply {
            orientation = HORIZONTAL
            // Buttons appear in enum declaration order: all, upcoming, live, finished.
            EventCatalogFilter.entries.forEach { candidate ->
                addView(Button(context).apply {
                    text = context.getString(candidate.label)
                    isAllCaps = false
                    minWidth = 0
                    minimumWidth = 0
                    minimumHeight = 42.dp
                    setPadding(17.dp, 0, 17.dp, 0)
                    stateListAnimator = null
                    // The selected filter gets lime fill with action-label text, and the others
                    // get surface fill with muted text; its content description also marks it as
                    // selected.
                    setTextColor(context.getColor(if (candidate == filter) R.color.rv_action_label else R.color.rv_muted))
                    background = rounded(
                        context.getColor(if (candidate == filter) R.color.rv_lime else R.color.rv_surface),
                        20.dp.toFloat(),
                    )
                    contentDescription = context.getString(
                        if (candidate == filter) {
                            R.string.event_catalog_filter_selected_accessibility
                        } else {
                            R.string.event_catalog_filter_accessibility
                        },
                        context.getString(candidate.label),
                    )
                    setOnClickListener {
                        // Tapping the current filter does nothing. Any other tap rebuilds right
                        // away, not posted, and the text filter is kept as it is.
                        if (candidate == filter) return@setOnClickListener
                        filter = candidate
                        bind(state, events, busy, onRetry, onOpen, onInvitation)
                    }
                }, LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                ).apply { marginEnd = 8.dp })
            }
        })
    }

    private fun eventCard(event: CatalogEvent, busy: Boolean, onOpen: (String) -> Unit): LinearLayout =
        LinearLayout(context).apply {
            orientation = VERTICAL
            setPadding(18.dp, 18.dp, 18.dp, 18.dp)
            background = rounded(context.getColor(R.color.rv_surface), 20.dp.toFloat())
            // A 126dp header holds a centered 84dp app mark and a status badge pinned to the
            // top-start corner with 12dp margins.
            addView(FrameLayout(context).apply {
                background = rounded(context.getColor(R.color.rv_ink), 16.dp.toFloat())
                addView(ImageView(context).apply {
                    setImageResource(R.drawable.ic_app_mark)
                    scaleType = ImageView.ScaleType.CENTER_INSIDE
                    // The mark is decorative and hidden from accessibility, so screen readers rely
                    // on the card's own description.
                    contentDescription = null
                    importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                }, FrameLayout.LayoutParams(84.dp, 84.dp, Gravity.CENTER))
                addView(TextView(context).apply {
                    // Status labels come from the home screen strings, so card badges read the
                    // same as there.
                    text = context.getString(
                        when (event.summary.status) {
                            EventStatus.UPCOMING -> R.string.home_event_upcoming
                            EventStatus.IN_PROGRESS -> R.string.home_event_live
                            EventStatus.COMPLETED -> R.string.home_event_finished
                        },
                    )
                    textSize = 12f
                    typeface = RaceVibeTypography.bold(resources)
                    setTextColor(context.getColor(R.color.rv_action_label))
                    setPadding(12.dp, 6.dp, 12.dp, 6.dp)
                    background = rounded(context.getColor(R.color.rv_lime), 14.dp.toFloat())
                }, FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.TOP or Gravity.START,
                ).apply { setMargins(12.dp, 12.dp, 0, 0) })
            }, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                126.dp,
            ))
            addView(TextView(context).apply {
                text = event.summary.name
                textSize = 21f
                typeface = RaceVibeTypography.bold(resources)
                setTextColor(context.getColor(R.color.rv_ink))
            }, top(16))
            addView(body(
                context.getString(
                    R.string.event_catalog_details,
                    event.summary.dateLabel,
                    event.summary.locationLabel,
                ),
            ), top(8))
            // courseCount is passed twice: first as the quantity that picks the plural form, then
            // as the format argument shown in the text.
            addView(
                body(
                    context.resources.getQuantityString(
                        R.plurals.event_catalog_course_count,
                        event.summary.courseCount,
                        event.summary.courseCount,
                    ),
                ),
                top(6),
            )
            addView(body(
                when {
                    // A hidden invitation takes priority, so an event that is both hidden and
                    // account-accessible shows only the hidden-invite text.
                    event.hiddenInvitation -> context.getString(R.string.event_catalog_hidden_invite)
                    event.accountAccessible -> context.getString(R.string.event_catalog_account_access)
                    else -> context.getString(R.string.event_catalog_public_access)
                },
            ), top(6))
            addView(
                action(
                    context.getString(R.string.event_catalog_open_detail),
                    enabled = !busy,
                ) { onOpen(event.summary.eventId) },
                top(12),
            )
            // Sets one spoken summary of name, date and location for the whole card.
            contentDescription = context.getString(
                R.string.event_catalog_card_accessibility,
                event.summary.name,
                event.summary.dateLabel,
                event.summary.locationLabel,
            )
        }

    private fun heading(value: String): TextView = TextView(context).apply {
        text = value
        textSize = 28f
        typeface = RaceVibeTypography.bold(resources)
        setTextColor(context.getColor(R.color.rv_ink))
    }

    private fun message(value: String): TextView = TextView(context).apply {
        text = value
        textSize = 17f
        gravity = Gravity.CENTER
        setTextColor(context.getColor(R.color.rv_ink))
        // Gives state messages a fixed minimum height so the loading, error and empty layouts keep
        // a similar size.
        minHeight = 96.dp
    }

    private fun banner(value: String): TextView = TextView(context).apply {
        text = value
        textSize = 14f
        setTextColor(context.getColor(R.color.rv_muted))
        setPadding(12.dp)
        background = rounded(context.getColor(R.color.rv_surface), 14.dp.toFloat())
        // A polite live region lets accessibility services announce the offline banner when it
        // appears, without interrupting current speech.
        accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
    }

    private fun body(value: String): TextView = TextView(context).apply {
        text = value
        textSize = 15f
        setTextColor(context.getColor(R.color.rv_muted))
    }

    private fun action(value: String, enabled: Boolean, onClick: () -> Unit): Button = Button(context).apply {
        text = value
        isAllCaps = false
        isEnabled = enabled
        minHeight = 52.dp
        stateListAnimator = null
        elevation = 0f
        contentDescription = value
        setTextColor(context.getColor(R.color.rv_action_label))
        // Clearing the tint list stops the theme's button tint from recoloring the lime rounded
        // drawable set on the next line.
        backgroundTintList = null
        background = rounded(context.getColor(R.color.rv_lime), 22.dp.toFloat())
        // Disabled buttons are also dimmed, because the custom background does not change with the
        // enabled state.
        alpha = if (enabled) 1f else 0.55f
        setOnClickListener { onClick() }
    }

    /**
     * Takes dp and converts them itself; callers pass plain numbers such as 12.
     */
    private fun top(value: Int) = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
        topMargin = value.dp
    }
    /**
     * Unlike top, this takes a pixel margin, which is why the spinner passes 24.dp.
     */
    private fun centered(top: Int) = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
        gravity = Gravity.CENTER_HORIZONTAL
        topMargin = top
    }
    private fun rounded(color: Int, radius: Float) = GradientDrawable().apply {
        setColor(color)
        cornerRadius = radius
    }
    /**
     * Truncates instead of rounding. For example, 12dp at density 2.625 gives 31.5, which becomes
     * 31 pixels.
     */
    private val Int.dp get() = (this * resources.displayMetrics.density).toInt()

    /**
     * label is a string resource id, used both as the button text and inside its accessibility
     * description.
     */
    private enum class EventCatalogFilter(val label: Int) {
        ALL(R.string.event_catalog_filter_all),
        UPCOMING(R.string.event_catalog_filter_upcoming),
        LIVE(R.string.event_catalog_filter_live),
        FINISHED(R.string.event_catalog_filter_finished),
    }
}

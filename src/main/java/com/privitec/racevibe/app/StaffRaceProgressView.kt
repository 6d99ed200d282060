/*
 * Renders a staff race progress snapshot as a vertical page rebuilt from scratch on each bind.
 * bind always shows the event name, then a loading line and a failure block with retry when they
 * apply, and stops there when there is no snapshot. Given a snapshot it adds one chip per course,
 * the selected course's counts, the generation time, stale and source notices, an empty notice,
 * and rows for runners whose courseId matches the selected id. Chips and the retry button call the
 * current callback fields when clicked, so a setter takes effect at once.
 */
package com.privitec.racevibe.app

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.ViewGroup
import android.widget.Button
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView

/**
 * The staff race progress page, rebuilt on every bind: the event, course chips, the selected
 * course's counts, the data's age and source, and one row per runner on that course.
 */
internal class StaffRaceProgressView(context: Context, private val eventName: String) : LinearLayout(context) {
    /**
     * Read inside click lambdas at click time, not captured when the views are built.
     */
    private var retry: () -> Unit = {}
    private var selectCourse: (String) -> Unit = {}

    init {
        orientation = VERTICAL
        setPadding(dp(20), dp(8), dp(20), dp(24))
    }

    fun setOnRetry(action: () -> Unit) {
        retry = action
    }

    fun setOnSelectCourse(action: (courseId: String) -> Unit) {
        selectCourse = action
    }

    fun bind(value: StaffRaceProgressPresentation) {
        removeAllViews()
        addView(heading(eventName).apply { textSize = 20f }, top(8))
        // Loading, failure and snapshot are independent, so any combination can appear together.
        if (value.loading) addView(body(context.getString(R.string.staff_progress_loading)), top(8))
        value.failure?.let { failure ->
            addView(heading(context.getString(R.string.staff_progress_error_title)), top(16))
            addView(body(context.getString(failureText(failure))), top(6))
            addView(
                Button(context).apply {
                    setText(R.string.staff_progress_retry)
                    isAllCaps = false
                    minimumHeight = dp(52)
                    setOnClickListener { retry() }
                },
                top(12),
            )
        }
        // Without a snapshot the page ends after the loading and failure parts.
        val snapshot = value.snapshot ?: return
        addView(overline(context.getString(R.string.staff_progress_course_label)), top(16))
        val chips = LinearLayout(context).apply { orientation = HORIZONTAL }
        // A chip is highlighted only when its id equals selectedCourseId; if no course matches,
        // none is highlighted and no runner rows follow.
        snapshot.courses.forEach { course ->
            chips.addView(
                chip(course.courseId, course.courseId == value.selectedCourseId) { selectCourse(course.courseId) },
                LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply { rightMargin = dp(8) },
            )
        }
        // Scrolls the chip row sideways so many courses do not squeeze each other.
        addView(HorizontalScrollView(context).apply {
            isHorizontalScrollBarEnabled = false
            addView(chips)
        }, top(6))
        value.selectedCourse?.let { course -> addView(summary(course), top(12)) }
        // ageMs only decides whether the line appears; the time shown comes from generatedAtMs in
        // the race zone.
        value.ageMs?.let {
            val clock = StaffDutyScheduleFormat.clock(snapshot.generatedAtMs, StaffDutyScheduleFormat.raceZone)
            addView(body("${context.getString(R.string.staff_progress_generated_at)} $clock"), top(12))
        }
        if (value.stale) {
            addView(body(context.getString(R.string.staff_progress_stale)).apply {
                setTextColor(context.getColor(R.color.rv_warn))
            }, top(4))
        }
        // PARTIAL adds an explanatory line under its status; CURRENT shows just the status.
        when (snapshot.sourceStatus) {
            StaffRaceProgressSourceStatus.CURRENT ->
                addView(body(context.getString(R.string.staff_progress_source_current)), top(4))
            StaffRaceProgressSourceStatus.PARTIAL -> {
                addView(body(context.getString(R.string.staff_progress_source_partial)), top(4))
                addView(body(context.getString(R.string.staff_progress_source_partial_body)), top(2))
            }
        }
        if (value.confirmedEmpty) {
            addView(heading(context.getString(R.string.staff_progress_empty_title)), top(16))
            addView(body(context.getString(R.string.staff_progress_empty_body)), top(4))
        }
        // Runner rows follow the same id match as the chip highlight.
        snapshot.runners.filter { it.courseId == value.selectedCourseId }.forEach { row ->
            addView(runnerRow(row), top(8))
        }
    }

    /**
     * Five label and count rows on a tinted card, with one spoken description covering them all.
     */
    private fun summary(course: StaffCourseProgress) = LinearLayout(context).apply {
        orientation = VERTICAL
        setPadding(dp(18), dp(16), dp(18), dp(16))
        background = GradientDrawable().apply {
            setColor(context.getColor(R.color.rv_progress_soft))
            cornerRadius = dp(20).toFloat()
        }
        addView(overline(context.getString(R.string.staff_progress_summary_title)))
        val counts = listOf(
            R.string.staff_progress_active to course.activeCount,
            R.string.staff_progress_finished to course.finishedCount,
            R.string.staff_progress_location_current to course.locationCurrentCount,
            R.string.staff_progress_location_stale to course.locationStaleCount,
            R.string.staff_progress_location_not_received to course.locationNotReceivedCount,
        )
        counts.forEach { (label, count) -> addView(countRow(label, count), top(6)) }
        // e.g. a description reading the summary prefix, then the active label with 12 and the
        // finished label with 3, and so on for the five counts in order.
        contentDescription = context.getString(R.string.staff_progress_summary_accessibility) + ": " +
            counts.joinToString(", ") { (label, count) -> "${context.getString(label)} $count" }
    }

    /**
     * The label takes spare width and the count sits at the end with tabular figures so counts
     * line up across rows.
     */
    private fun countRow(label: Int, count: Int) = LinearLayout(context).apply {
        orientation = HORIZONTAL
        addView(body(context.getString(label)), LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(heading("$count ${context.getString(R.string.staff_progress_unit)}").apply {
            textSize = 15f
            fontFeatureSettings = "tnum"
        })
    }

    /**
     * The row shows only the race status and the location status joined by " · ", e.g. the active
     * label then the stale label.
     */
    private fun runnerRow(row: StaffRunnerProgressRow) = body(
        context.getString(
            when (row.raceStatus) {
                StaffRaceStatus.ACTIVE -> R.string.staff_progress_active
                StaffRaceStatus.FINISHED -> R.string.staff_progress_finished
            },
        ) + " · " + context.getString(
            when (row.locationStatus) {
                StaffLocationStatus.CURRENT -> R.string.staff_progress_location_current
                StaffLocationStatus.STALE -> R.string.staff_progress_location_stale
                StaffLocationStatus.NOT_RECEIVED -> R.string.staff_progress_location_not_received
            },
        ),
    ).apply {
        setTextColor(context.getColor(R.color.rv_ink))
        setPadding(dp(14), dp(10), dp(14), dp(10))
        background = GradientDrawable().apply {
            setColor(context.getColor(R.color.rv_surface))
            setStroke(dp(1), context.getColor(R.color.rv_divider))
            cornerRadius = dp(12).toFloat()
        }
    }

    /**
     * Maps each failure to its message; as an expression the when needs a branch for every value
     * to compile.
     */
    private fun failureText(failure: StaffRaceProgressFailure): Int = when (failure) {
        StaffRaceProgressFailure.INVALID_SESSION -> R.string.staff_progress_error_session
        StaffRaceProgressFailure.NOT_AUTHORIZED -> R.string.staff_progress_error_not_authorized
        StaffRaceProgressFailure.NETWORK_UNAVAILABLE -> R.string.staff_progress_error_network
        StaffRaceProgressFailure.RATE_LIMITED -> R.string.staff_progress_error_rate
        StaffRaceProgressFailure.SERVICE_UNAVAILABLE -> R.string.staff_progress_error_service
        StaffRaceProgressFailure.RESPONSE_REJECTED -> R.string.staff_progress_error_response
    }

    /**
     * Zero minimum widths let a chip shrink to its label, and a null stateListAnimator drops the
     * default button press elevation; selection shows a filled shape, otherwise an outline.
     */
    private fun chip(label: String, selected: Boolean, action: () -> Unit) = Button(context).apply {
        text = label
        isAllCaps = false
        minWidth = 0
        minimumWidth = 0
        minimumHeight = dp(44)
        setPadding(dp(16), 0, dp(16), 0)
        stateListAnimator = null
        isSelected = selected
        typeface = if (selected) RaceVibeTypography.bold(resources) else RaceVibeTypography.regular(resources)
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

    private fun overline(value: String) = TextView(context).apply {
        text = value
        textSize = 12f
        letterSpacing = 0.08f
        typeface = RaceVibeTypography.bold(resources)
        setTextColor(context.getColor(R.color.rv_progress_text))
    }

    private fun heading(value: String) = TextView(context).apply {
        text = value
        textSize = 17f
        typeface = RaceVibeTypography.bold(resources)
        setTextColor(context.getColor(R.color.rv_ink))
    }

    private fun top(value: Int) =
        LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            topMargin = dp(value)
        }

    /**
     * Converts dp to pixels, truncating the fractional part.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
}

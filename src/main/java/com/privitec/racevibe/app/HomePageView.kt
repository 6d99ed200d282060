/*
 * bind chooses one layout per HomePageState and connects the caller's callbacks straight to the
 * buttons it creates. Each card builder starts from card() and fills it with the shared text and
 * button helpers. top() supplies full-width params whose dp top margin spaces every child. Data
 * flows one way: projection fields become text, and taps report back an event id, an event slug or
 * the whole staff summary.
 */
package com.privitec.racevibe.app

import android.content.Context
import android.view.ViewGroup
import android.widget.LinearLayout

/**
 * The home tab, rebuilt from a [HomeProjection] on every bind: loading, signed out, error, or the
 * ready page with the runner, supporter and staff cards and the empty notice.
 */
internal class HomePageView(context: Context) : LinearLayout(context) {
    /**
     * Padding is set once here, because bind removes only the children and leaves padding alone.
     */
    init {
        orientation = VERTICAL
        setPadding(dp(20), dp(8), dp(20), dp(24))
    }

    /**
     * offlineSchedule defaults to null and onOpenSchedule to a no-op. Callers without an offline
     * schedule can leave both out, and the offline card then never appears.
     */
    fun bind(
        projection: HomeProjection,
        onRetry: () -> Unit,
        onBrowseEvents: () -> Unit,
        onSignIn: () -> Unit,
        onOpenEvent: (String) -> Unit,
        onOpenStaff: (HomeStaffSummary) -> Unit,
        offlineSchedule: StaffDutyScheduleOfflineDoor? = null,
        onOpenSchedule: (String) -> Unit = {},
    ) {
        // Each bind replaces every view and listener from the previous one.
        removeAllViews()
        when (projection.page) {
            // The loading page has text only, with no retry or navigation button.
            HomePageState.LOADING -> addView(body(context.getString(R.string.home_loading)), top(16))
            HomePageState.SIGNED_OUT -> {
                addView(title(R.string.my_signed_out_title), top(16))
                addView(body(context.getString(R.string.my_signed_out_detail)), top(6))
                addView(primary(R.string.account_login, onSignIn), top(20))
                addView(secondary(R.string.home_browse_events, onBrowseEvents), top(8))
            }
            HomePageState.ERROR -> {
                addView(title(R.string.home_unavailable_title), top(16))
                addView(body(context.getString(R.string.home_unavailable_detail)), top(6))
                addView(primary(R.string.home_retry, onRetry), top(20))
                // The offline schedule card appears only on the error page and only when a door is
                // passed. Its button hands back door.eventSlug, not an event id.
                offlineSchedule?.let { door ->
                    addView(card().apply {
                        addView(heading(context.getString(R.string.home_schedule_offline_title)))
                        addView(body(context.getString(R.string.home_schedule_offline_body)), top(4))
                        addView(secondary(R.string.home_staff_action) { onOpenSchedule(door.eventSlug) }, top(12))
                    }, top(16))
                }
            }
            // The cards go in a fixed order: runner, supporter, staff. Each one is added only if
            // its summary is non-null.
            HomePageState.READY -> {
                projection.runner?.let { addView(runnerCard(it, onOpenEvent), top(12)) }
                projection.supporter?.let { addView(supporterCard(it, onOpenEvent), top(12)) }
                projection.staff?.let { addView(staffCard(it, onOpenStaff), top(12)) }
                // The empty notice reads projection.empty directly instead of checking the three
                // summaries. The notice therefore shows exactly when the projection sets the flag,
                // whether or not cards were added.
                if (projection.empty) {
                    addView(title(R.string.home_empty_participation_title), top(16))
                    addView(body(context.getString(R.string.home_empty_participation_detail)), top(6))
                    addView(primary(R.string.home_browse_events, onBrowseEvents), top(20))
                }
            }
        }
    }

    private fun runnerCard(runner: HomeRunnerSummary, onOpenEvent: (String) -> Unit) = card().apply {
        addView(overline(R.string.home_runner_credential_overline, R.color.rv_progress_text))
        addView(heading(runner.eventName), top(6))
        val bibLabel = context.getString(R.string.home_runner_bib_label)
        // Tabular figures keep the bib digits at equal widths. The content description swaps the
        // visible label for the accessibility prefix, so bib 0427 is read as that prefix followed
        // by 0427.
        addView(heading("$bibLabel ${runner.bib}").apply {
            fontFeatureSettings = "tnum"
            contentDescription = "${context.getString(R.string.home_runner_bib_accessibility)} ${runner.bib}"
        }, top(10))
        addView(body(runner.courseLabel), top(4))
        addView(
            overline(
                when (runner.eventStatus) {
                    EventStatus.IN_PROGRESS -> R.string.home_event_live
                    EventStatus.UPCOMING -> R.string.home_event_upcoming
                    EventStatus.COMPLETED -> R.string.home_event_finished
                },
                R.color.rv_ink,
            ),
            top(10),
        )
        // The elapsed line is left out entirely when there is no elapsed text.
        runner.elapsedText?.let { elapsed ->
            addView(body(elapsed).apply { fontFeatureSettings = "tnum" }, top(4))
        }
        addView(primary(R.string.home_runner_action) { onOpenEvent(runner.eventId) }, top(16))
    }

    private fun supporterCard(supporter: HomeSupporterSummary, onOpenEvent: (String) -> Unit) = card().apply {
        val presentation = supporter.presentation
        addView(overline(R.string.home_supporter_section, R.color.rv_cheer_text))
        addView(heading(supporter.eventName), top(6))
        addView(body(presentation.statusText), top(6))
        // A finished race shows its total time; a missing clock says so.
        val elapsed = presentation.elapsedText?.let {
            val label = if (presentation.state == TrackingState.FINISHED) {
                R.string.supporter_total_elapsed
            } else {
                R.string.supporter_elapsed
            }
            "${context.getString(label)} $it"
        } ?: context.getString(R.string.supporter_elapsed_unavailable)
        addView(body(elapsed).apply { fontFeatureSettings = "tnum" }, top(4))
        addView(secondary(R.string.home_event_detail_action) { onOpenEvent(supporter.eventId) }, top(16))
    }

    /**
     * The tap hands back the whole summary, not just an id, so the caller can open staff details
     * without a lookup.
     */
    private fun staffCard(staff: HomeStaffSummary, onOpenStaff: (HomeStaffSummary) -> Unit) = card().apply {
        addView(overline(R.string.home_staff_section, R.color.rv_progress_text))
        addView(body(context.getString(R.string.home_staff_verified)), top(4))
        addView(heading(staff.displayName), top(6))
        addView(body(staff.roleTitle), top(4))
        addView(body(staff.eventName), top(2))
        addView(secondary(R.string.home_staff_action) { onOpenStaff(staff) }, top(16))
    }

    /**
     * A title is a heading at 20 sp, used for page-level messages rather than cards.
     */
    private fun title(label: Int) = heading(context.getString(label)).apply { textSize = 20f }

    private fun top(value: Int) =
        LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            topMargin = dp(value)
        }

    /**
     * Converts dp to px and truncates toward zero, as in the invitation sheet.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
}

/*
 * Builds the supporter cheer screen by removing every child and re-adding views on each bind. It
 * branches on sign-in, the chosen event and the coordinator's load state before adding the
 * availability, followed-runners and search cards. Actions go out through the lambdas given to
 * bind. Besides the next bind, the screen redraws itself only when a runner's composer is opened
 * and when a failed search is retried. Fields outlive each rebuild: query and draft mirror the two
 * text inputs, composerRef marks the open composer, shownReceipt remembers the last receipt seen,
 * searchBox points at the current result column, and rebind repeats the last bind.
 */
package com.privitec.racevibe.app

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.widget.doAfterTextChanged
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * The CHEER tab, rebuilt from the supporter coordinator on every bind: sign-in prompt, race
 * choice, cheer window, followed runners with their race progress and the cheer composer, and the
 * runner search. The typed query, the draft and the runner being cheered live in fields, so they
 * survive a rebuild.
 */
class SupporterCheerView(context: Context) : LinearLayout(context) {
    /**
     * Kept in step with the search field by its text listener and written back into each new
     * field, so a rebuild keeps what was typed.
     */
    private var query = ""
    /**
     * The composer's text, kept the same way. receiptChanged empties it when a receipt with a new
     * cheer reference arrives.
     */
    private var draft = ""
    /**
     * The publicRef of the one runner whose composer is open. If that runner leaves the list, no
     * composer shows until another is chosen.
     */
    private var composerRef: String? = null
    /**
     * The cheerRef of the last receipt receiptChanged acted on, null until the first receipt is
     * seen.
     */
    private var shownReceipt: String? = null
    /**
     * Null from the start of each bind until searchCard creates the result column, so fillSearch
     * draws nothing when a bind returns early.
     */
    private var searchBox: LinearLayout? = null
    /**
     * Set at each bind to repeat that bind with the same arguments, nowMs included, so a local
     * redraw shows times as of the last bind.
     */
    private var rebind: () -> Unit = {}

    init {
        orientation = VERTICAL
        setPadding(dp(20), dp(8), dp(20), dp(24))
    }

    /**
     * Tries each stage in turn and returns at the first that cannot go on: not signed in, no
     * chosen event, loading or error, or no follow snapshot. Only with follows does it add the
     * following card, the failure banner, refresh and search.
     */
    internal fun bind(
        signedIn: Boolean,
        events: List<CatalogEvent>,
        supporter: SupporterCheerCoordinator,
        nowMs: Long,
        onSignIn: () -> Unit,
        onSelectEvent: (String) -> Unit,
        onSearch: (String) -> Unit,
        onToggleFollow: (String, Boolean) -> Unit,
        onSubmit: (String, String) -> Unit,
        onRetrySubmit: () -> Unit,
        onRefreshSubmit: () -> Unit,
        onReload: () -> Unit,
    ) {
        // Each bind replaces every view; choosing a runner to cheer rebuilds with the same values.
        removeAllViews()
        searchBox = null
        rebind = {
            bind(signedIn, events, supporter, nowMs, onSignIn, onSelectEvent, onSearch, onToggleFollow, onSubmit,
                onRetrySubmit, onRefreshSubmit, onReload)
        }
        // Signed out, only the sign-in prompt appears and no event chips are drawn.
        if (!signedIn) {
            addView(title(context.getString(R.string.cheer_login_title)), top(16))
            addView(body(context.getString(R.string.cheer_login_detail)), top(6))
            addView(primary(context.getString(R.string.cheer_login_action), true, onSignIn), top(20))
            return
        }
        addView(overline(R.string.cheer_choose_event), top(12))
        if (events.isEmpty()) addView(body(context.getString(R.string.cheer_no_event)), top(6))
        events.forEach { event ->
            val selected = event.summary.eventId == supporter.eventId
            val status = context.getString(
                when (event.summary.status) {
                    EventStatus.UPCOMING -> R.string.cheer_event_status_upcoming
                    EventStatus.IN_PROGRESS -> R.string.cheer_event_status_live
                    EventStatus.COMPLETED -> R.string.cheer_event_status_finished
                },
            )
            // The chip text joins the event name and the localized status with a middle dot.
            // Tapping calls onSelectEvent even for the chip already selected.
            addView(chip("${event.summary.name} · $status", selected) { onSelectEvent(event.summary.eventId) }.apply {
                // The selected chip's spoken label puts the selected wording before its visible
                // text.
                if (selected) contentDescription = "${context.getString(R.string.cheer_event_selected_accessibility)}, $text"
            }, top(8))
        }
        // With events listed but none chosen, the page ends after the chips.
        if (supporter.eventId == null) return
        when (supporter.state) {
            // Idle and loading look the same: a spinner and a loading line, nothing more.
            SupporterCheerLoadState.IDLE, SupporterCheerLoadState.LOADING -> {
                addView(ProgressBar(context).apply {
                    isIndeterminate = true
                    contentDescription = context.getString(R.string.cheer_loading)
                }, top(20))
                addView(body(context.getString(R.string.cheer_loading)), top(8))
                return
            }
            // An error replaces the whole page below the chips. Its retry reloads everything
            // rather than retrying a single action.
            SupporterCheerLoadState.ERROR -> {
                addView(title(context.getString(R.string.cheer_following_unavailable)), top(20))
                supporter.failure?.let { addView(body(failureText(it)), top(6)) }
                addView(primary(context.getString(R.string.cheer_retry), true, onReload), top(16))
                return
            }
            SupporterCheerLoadState.READY, SupporterCheerLoadState.OFFLINE -> Unit
        }
        val offline = supporter.state == SupporterCheerLoadState.OFFLINE
        // Offline keeps the page built from the saved data, adds a banner and narrows several
        // sections below.
        if (offline) addView(banner(context.getString(R.string.cheer_offline)), top(16))
        supporter.availability?.let { addView(availabilityCard(it, offline), top(16)) }
        // Runs before the composer reads draft, so a new receipt clears the field in this same
        // rebuild rather than the next.
        supporter.receiptChanged()
        // Without a follow snapshot the page stops after availability, so neither the following
        // card nor the search card appears.
        val follows = supporter.follows ?: return
        addView(followingCard(supporter, follows, offline, nowMs, onToggleFollow, onSubmit, onRetrySubmit, onRefreshSubmit), top(12))
        // A failed follow change or search keeps the page and says why.
        supporter.failure?.takeIf { !offline }?.let {
            // Offline hides this banner. A reached limit uses the following card's limit text
            // instead of the generic limit error.
            addView(banner(if (it == SupporterFailure.LIMIT_REACHED) context.getString(R.string.home_supporter_limit) else failureText(it)), top(12))
        }
        addView(primary(context.getString(R.string.cheer_refresh), true, onReload), top(12))
        // Search and follow changes lock when offline or whenever the supporter window is in any
        // state other than OPEN.
        val locked = offline || follows.supporterWindow.state != SupporterWindowState.OPEN
        addView(searchCard(supporter, follows, locked, onSearch, onToggleFollow), top(12))
    }

    private fun SupporterCheerCoordinator.receiptChanged() {
        // A newly accepted cheer empties the composer; a later rebuild keeps what is typed next.
        val receipt = submissionReceipt ?: return
        if (receipt.cheerRef != shownReceipt) {
            shownReceipt = receipt.cheerRef
            draft = ""
        }
    }

    private fun availabilityCard(value: CheerAvailability, offline: Boolean) = card().apply {
        // Each reason maps to a short state heading and a longer explanation.
        val (state, detail) = when (value.reason) {
            CheerAvailabilityReason.OPEN -> R.string.cheer_availability_state_open to R.string.cheer_availability_open
            CheerAvailabilityReason.SCHEDULED -> R.string.cheer_availability_state_scheduled to R.string.cheer_availability_scheduled
            CheerAvailabilityReason.CLOSED -> R.string.cheer_availability_state_closed to R.string.cheer_availability_closed
            CheerAvailabilityReason.SUSPENDED -> R.string.cheer_availability_state_suspended to R.string.cheer_availability_suspended
            CheerAvailabilityReason.ROSTER_NOT_READY -> R.string.cheer_availability_state_roster to R.string.cheer_availability_roster
        }
        addView(heading(context.getString(state)))
        // Offline, the saved window says nothing of now.
        if (!offline) addView(body(context.getString(detail)), top(4))
        // Opening and closing times are shown in the event's zone, not the device's.
        CheerAvailabilityPolicy.period(value)?.let {
            // Builds the label, then the start and end separated by a dash, then the zone label,
            // all from the policy's period. tnum asks the font for tabular figures so the digits
            // line up.
            addView(body("${context.getString(R.string.cheer_availability_period_compact)} ${it.startsAt} – ${it.endsAt} ${it.timeZoneLabel}").apply {
                fontFeatureSettings = "tnum"
            }, top(4))
        }
        // Offline adds a note that the window shown is the saved copy.
        if (offline) addView(body(context.getString(R.string.cheer_availability_cached)), top(4))
    }

    private fun followingCard(
        supporter: SupporterCheerCoordinator,
        follows: SupporterFollowSnapshot,
        offline: Boolean,
        nowMs: Long,
        onToggleFollow: (String, Boolean) -> Unit,
        onSubmit: (String, String) -> Unit,
        onRetrySubmit: () -> Unit,
        onRefreshSubmit: () -> Unit,
    ) = card().apply {
        addView(overline(R.string.cheer_following_title))
        // Counts followed refs against a fixed cap of ten, for example 3/10. At ten or more, the
        // limit line below is added too.
        addView(body("${context.getString(R.string.cheer_following_count)} ${follows.publicRefs.size}/10"), top(4))
        // The empty text depends on runners while the count uses publicRefs. When publicRefs has
        // two entries but runners is empty, 2/10 shows above the empty line.
        if (supporter.runners.isEmpty()) addView(body(context.getString(R.string.cheer_following_empty)), top(8))
        if (follows.publicRefs.size >= 10) addView(body(context.getString(R.string.home_supporter_limit)), top(4))
        // ZoneId.of throws on a null or malformed id. runCatching turns either case into a null
        // zone, which drops the arrival windows from every runner row.
        val zone = runCatching { ZoneId.of(supporter.availability?.timeZone) }.getOrNull()
        supporter.runners.forEach { runner ->
            addView(runnerRow(runner, nowMs, zone, offline), top(14))
            // Offline rows show progress only, so the compose and unfollow buttons and any open
            // composer are skipped.
            if (offline) return@forEach
            val row = LinearLayout(context).apply { orientation = HORIZONTAL }
            // Compose is enabled only when the availability explicitly allows text cheers. Without
            // availability it is disabled.
            row.addView(secondary(context.getString(R.string.cheer_compose_action), supporter.availability?.allowsTextCheer == true) {
                // Opening a composer records the runner and rebuilds from the last bind's
                // arguments. Any other open composer closes, because only one ref is kept.
                composerRef = runner.publicRef
                rebind()
            }, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
            // Unfollow is always enabled while online. It and compose share the row equally
            // through zero widths with weight one.
            row.addView(secondary(context.getString(R.string.cheer_unfollow), true) {
                onToggleFollow(runner.publicRef, false)
            }, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f).apply { marginStart = dp(8) })
            addView(row, top(8))
            // The composer sits directly below the chosen runner's buttons.
            if (composerRef == runner.publicRef) addView(composer(supporter, runner, onSubmit, onRetrySubmit, onRefreshSubmit), top(8))
        }
        addView(body(context.getString(R.string.cheer_coarse_privacy)).apply { textSize = 12f }, top(12))
    }

    /**
     * Stacks a runner's name, status and tracking line, elapsed time, percent with a bar, last
     * checkpoint and, when a zone is known, the next arrival window.
     */
    private fun runnerRow(runner: SupporterRunnerSnapshot, nowMs: Long, zone: ZoneId?, offline: Boolean) = LinearLayout(context).apply {
        orientation = VERTICAL
        val presentation = SupporterRacePresentationPolicy.present(runner, nowMs)
        // PRE_START and PENDING share the pending label, and DNF shows the same finished label as
        // FINISHED.
        val state = context.getString(
            when (runner.raceStatus) {
                RunnerRaceStatus.PRE_START, RunnerRaceStatus.PENDING -> R.string.cheer_runner_state_pending
                RunnerRaceStatus.RACING -> R.string.cheer_runner_state_racing
                RunnerRaceStatus.FINISHED, RunnerRaceStatus.DNF -> R.string.cheer_runner_state_finished
            },
        )
        val tracking = context.getString(
            when {
                runner.raceStatus == RunnerRaceStatus.PRE_START -> R.string.cheer_tracking_waiting
                presentation.state == TrackingState.CURRENT -> R.string.cheer_tracking_current
                presentation.state == TrackingState.STALE -> R.string.cheer_tracking_stale
                presentation.state == TrackingState.FINISHED -> R.string.cheer_tracking_finished
                else -> R.string.cheer_tracking_pending
            },
        )
        addView(heading(runner.displayName))
        addView(body("$state · $tracking"), top(2))
        addView(body(presentation.statusText), top(2))
        // A finished race shows its total time; a missing clock says so.
        val elapsed = presentation.elapsedText?.let {
            val label = if (presentation.state == TrackingState.FINISHED) R.string.supporter_total_elapsed else R.string.supporter_elapsed
            "${context.getString(label)} $it"
        } ?: context.getString(R.string.supporter_elapsed_unavailable)
        addView(body(elapsed).apply { fontFeatureSettings = "tnum" }, top(2))
        val progress = runner.progress
        addView(body("${context.getString(R.string.cheer_runner_progress)} ${progress.progressPercent}%"), top(6))
        // The bar spans 0 to 100 and is hidden from accessibility, because the percent line above
        // already states the value.
        addView(ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal).apply {
            max = 100
            this.progress = progress.progressPercent
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }, top(4))
        // The saved copy keeps no checkpoint, so offline shows none.
        (progress.lastCheckpoint?.let { "${context.getString(R.string.cheer_recent_checkpoint)}: ${it.label}" }
            ?: context.getString(R.string.cheer_checkpoint_waiting).takeIf { !offline })?.let { addView(body(it), top(4)) }
        // An arrival window needs a zone. Both instants are formatted as HH:mm in the event's
        // zone, giving for instance 10:05–10:20 followed by the zone's compact label.
        progress.nextEtaWindow?.takeIf { zone != null }?.let { eta ->
            val time = DateTimeFormatter.ofPattern("HH:mm").withZone(zone)
            val window = "${time.format(Instant.parse(eta.earliestAt))}–${time.format(Instant.parse(eta.latestAt))}"
            addView(body("${context.getString(R.string.cheer_estimated_arrival)} · ${eta.label} $window ${compactTimeZoneLabel(zone!!.id)}"), top(4))
        }
    }

    /**
     * Builds the open composer: the input, a count line, the send button, and the latest
     * submission's status when it belongs to this runner or to no runner.
     */
    private fun composer(
        supporter: SupporterCheerCoordinator,
        runner: SupporterRunnerSnapshot,
        onSubmit: (String, String) -> Unit,
        onRetrySubmit: () -> Unit,
        onRefreshSubmit: () -> Unit,
    ) = LinearLayout(context).apply {
        orientation = VERTICAL
        setPadding(dp(14), dp(12), dp(14), dp(14))
        background = rounded(context.getColor(R.color.rv_cheer_soft), dp(16).toFloat())
        addView(heading(context.getString(R.string.cheer_compose_title)))
        addView(body(context.getString(R.string.cheer_compose_subtitle)), top(2))
        val count = body("")
        // Created disabled with an empty action. The real click handler is set below once the
        // input exists.
        val send = primary(context.getString(R.string.cheer_compose_submit), false) {}
        val input = EditText(context).apply {
            hint = context.getString(R.string.cheer_compose_hint)
            inputType = InputType.TYPE_CLASS_TEXT
            setSingleLine()
            minimumHeight = dp(52)
        }
        // Attached before the draft is restored, so it also sees the restored text.
        input.addTextChangedListener(ComposerWatcher(count, this@SupporterCheerView, input, send))
        input.setText(draft)
        // Puts the cursor after the restored text.
        input.setSelection(input.text.length)
        // Attached after setText, so restoring the draft does not write it back. From here on,
        // every edit updates draft.
        input.doAfterTextChanged { draft = it?.toString().orEmpty() }
        // Sends the field's text at tap time, paired with this runner's ref.
        send.setOnClickListener { onSubmit(runner.publicRef, input.text.toString()) }
        addView(input, top(8))
        addView(count, top(4))
        addView(send, top(8))
        addView(body(context.getString(R.string.cheer_compose_immediate)).apply { textSize = 12f }, top(6))
        // Only a submission for this runner is shown; a refused one may have no runner yet.
        val receipt = supporter.submissionReceipt
        // A receipt for another runner hides the status here. Without a receipt the status still
        // shows.
        if (receipt != null && receipt.publicRef != runner.publicRef) return@apply
        when (supporter.submissionState) {
            CheerSubmissionState.IDLE -> Unit
            CheerSubmissionState.SUBMITTING -> addView(body(context.getString(R.string.cheer_submit_submitting)), top(8))
            CheerSubmissionState.ACCEPTED -> {
                addView(heading(context.getString(R.string.cheer_submit_accepted)).apply {
                    setTextColor(context.getColor(R.color.rv_cheer_text))
                }, top(8))
                // Shows the receipt's state by its enum constant name.
                receipt?.let { addView(body(it.state.name), top(2)) }
                // An accepted cheer can still carry a failure, which is shown under the accepted
                // line next to a refresh.
                supporter.submissionFailure?.let { addView(body(failureText(it)), top(2)) }
                addView(secondary(context.getString(R.string.cheer_submit_refresh), true, onRefreshSubmit), top(6))
            }
            // An uncertain outcome offers a retry through onRetrySubmit rather than a new submit.
            CheerSubmissionState.UNCERTAIN -> {
                addView(body(context.getString(R.string.cheer_submit_uncertain)), top(8))
                addView(secondary(context.getString(R.string.cheer_submit_retry), true, onRetrySubmit), top(6))
            }
            CheerSubmissionState.ERROR -> {
                addView(heading(context.getString(R.string.cheer_error_title)), top(8))
                supporter.submissionFailure?.let { addView(body(failureText(it)), top(2)) }
            }
        }
    }

    /**
     * Builds the search card: a status line that depends on offline and lock, the query input, the
     * search button, and the result column that fillSearch fills.
     */
    private fun searchCard(
        supporter: SupporterCheerCoordinator,
        follows: SupporterFollowSnapshot,
        locked: Boolean,
        onSearch: (String) -> Unit,
        onToggleFollow: (String, Boolean) -> Unit,
    ) = card().apply {
        addView(overline(R.string.cheer_search_title))
        // Offline is checked before locked, although offline always sets locked as well.
        if (supporter.state == SupporterCheerLoadState.OFFLINE) {
            addView(body(context.getString(R.string.cheer_offline)), top(4))
        } else if (locked) {
            addView(heading(context.getString(R.string.cheer_locked_title)), top(6))
            addView(body(context.getString(R.string.cheer_locked_detail)), top(2))
            addView(body(context.getString(R.string.cheer_locked_safety)), top(2))
        } else {
            addView(body(context.getString(R.string.cheer_search_detail)), top(4))
        }
        // Created disabled with an empty action. The click handler is replaced below.
        val go = primary(context.getString(R.string.cheer_search_action), false) {}
        val input = EditText(context).apply {
            hint = context.getString(R.string.cheer_search_hint)
            inputType = InputType.TYPE_CLASS_TEXT
            setSingleLine()
            minimumHeight = dp(52)
            // Whether the field is enabled comes from SupporterCheerActionPolicy.canSearch, not
            // from locked directly.
            isEnabled = SupporterCheerActionPolicy.canSearch(locked)
        }
        // Attached before the query is restored, so it also sees the restored text.
        input.addTextChangedListener(SearchWatcher(go, locked))
        input.setText(query)
        input.setSelection(input.text.length)
        input.doAfterTextChanged { query = it?.toString().orEmpty() }
        // Searches the field's current text, not the stored query.
        go.setOnClickListener { onSearch(input.text.toString()) }
        addView(input, top(8))
        addView(go, top(8))
        val results = LinearLayout(context).apply { orientation = VERTICAL }
        // Recorded before fillSearch runs, since fillSearch draws into searchBox and does nothing
        // while it is null.
        searchBox = results
        addView(results, top(8))
        // The typed callbacks are wrapped into the untyped signatures that fillSearch and
        // retrySearch take. The casts expect a String ref and a Boolean flag.
        fillSearch(
            query, supporter.searchState, supporter.searchResults, follows, locked, supporter.failure,
            { onSearch(it as String) }, { ref, follow -> onToggleFollow(ref as String, follow as Boolean) },
        )
    }

    /**
     * Empties the result column and refills it for the given state. retrySearch reuses it to show
     * loading without a full bind.
     */
    private fun fillSearch(
        query: String,
        searchState: SupporterSearchState,
        results: List<*>,
        snapshot: SupporterFollowSnapshot,
        locked: Boolean,
        failure: SupporterFailure?,
        onSearch: (Any?) -> Unit,
        onToggleFollow: (Any?, Any?) -> Unit,
    ) {
        val box = searchBox ?: return
        box.removeAllViews()
        when (searchState) {
            SupporterSearchState.IDLE -> Unit
            SupporterSearchState.LOADING -> box.addView(body(context.getString(R.string.cheer_search_loading)))
            SupporterSearchState.ERROR -> {
                // Without a specific failure, the generic service error is shown.
                box.addView(body(failure?.let(::failureText) ?: context.getString(R.string.cheer_error_service)))
                // Retry appears only for a known failure while search is unlocked.
                if (failure != null && !locked) box.addView(secondary(context.getString(R.string.cheer_retry), true,
                    SupporterSearchRetryAction(this, query, searchState, results, snapshot, locked, failure, onSearch, onToggleFollow)), top(6))
            }
            SupporterSearchState.READY -> {
                // An empty list says so. Elements that are not SupporterSearchRunner are skipped
                // without a row.
                if (results.isEmpty()) box.addView(body(context.getString(R.string.cheer_search_empty)))
                results.filterIsInstance<SupporterSearchRunner>().forEach { runner ->
                    val followed = runner.publicRef in snapshot.publicRefs
                    box.addView(heading(runner.displayName), top(10))
                    runner.bib?.let { box.addView(body("${context.getString(R.string.cheer_runner_bib)} $it"), top(2)) }
                    // Enabled only when search is unlocked and the policy allows changing follow
                    // for this runner under the current window.
                    box.addView(secondary(
                        context.getString(if (followed) R.string.cheer_unfollow else R.string.cheer_follow),
                        !locked && SupporterCheerActionPolicy.canToggleFollow(followed, snapshot.supporterWindow),
                    ) { onToggleFollow(runner.publicRef, !followed) }, top(6))
                }
            }
        }
    }

    /**
     * INVALID_SESSION, NOT_FOUND, SERVICE_UNAVAILABLE and RESPONSE_REJECTED all show the same
     * generic service text.
     */
    private fun failureText(failure: SupporterFailure): String = context.getString(
        when (failure) {
            SupporterFailure.INVALID_INPUT -> R.string.cheer_error_input
            SupporterFailure.WINDOW_CLOSED -> R.string.cheer_error_window
            SupporterFailure.LIMIT_REACHED -> R.string.cheer_error_limit
            SupporterFailure.AMBIGUOUS -> R.string.cheer_error_ambiguous
            SupporterFailure.FORBIDDEN -> R.string.cheer_error_forbidden
            SupporterFailure.RATE_LIMITED -> R.string.cheer_error_rate
            SupporterFailure.NETWORK_UNAVAILABLE -> R.string.cheer_error_network
            SupporterFailure.INVALID_SESSION,
            SupporterFailure.NOT_FOUND,
            SupporterFailure.SERVICE_UNAVAILABLE,
            SupporterFailure.RESPONSE_REJECTED,
            -> R.string.cheer_error_service
        },
    )

    /**
     * A selectable chip: lime with the action label colour when selected, surface with ink
     * otherwise, and the view's selected state set to match.
     */
    private fun chip(value: String, selected: Boolean, action: () -> Unit) = Button(context).apply {
        text = value
        isAllCaps = false
        minimumHeight = dp(48)
        stateListAnimator = null
        backgroundTintList = null
        setTextColor(context.getColor(if (selected) R.color.rv_action_label else R.color.rv_ink))
        background = rounded(context.getColor(if (selected) R.color.rv_lime else R.color.rv_surface), dp(18).toFloat())
        isSelected = selected
        setOnClickListener { action() }
    }

    /**
     * The filled lime action. A disabled one drops to 55 percent opacity, and its label doubles as
     * the spoken description.
     */
    private fun primary(value: String, enabled: Boolean, action: () -> Unit) = Button(context).apply {
        text = value
        isAllCaps = false
        isEnabled = enabled
        alpha = if (enabled) 1f else 0.55f
        minimumHeight = dp(52)
        // Clearing the animator and tint lets the lime drawable show unchanged.
        stateListAnimator = null
        backgroundTintList = null
        setTextColor(context.getColor(R.color.rv_action_label))
        background = rounded(context.getColor(R.color.rv_lime), dp(18).toFloat())
        contentDescription = value
        setOnClickListener { action() }
    }

    /**
     * This plain button keeps the platform background and tint, unlike primary and chip.
     */
    private fun secondary(value: String, enabled: Boolean, action: () -> Unit) = Button(context).apply {
        text = value
        isAllCaps = false
        isEnabled = enabled
        alpha = if (enabled) 1f else 0.55f
        minimumHeight = dp(48)
        contentDescription = value
        setOnClickListener { action() }
    }

    /**
     * A small, bold, letter-spaced label in the cheer text colour.
     */
    private fun overline(label: Int) = TextView(context).apply {
        setText(label)
        textSize = 12f
        letterSpacing = 0.08f
        typeface = RaceVibeTypography.bold(resources)
        setTextColor(context.getColor(R.color.rv_cheer_text))
    }

    private fun title(value: String) = heading(value).apply { textSize = 20f }

    /**
     * The polite live region lets accessibility services announce a changed banner without
     * interrupting.
     */
    private fun banner(value: String) = body(value).apply {
        setPadding(dp(12), dp(12), dp(12), dp(12))
        background = rounded(context.getColor(R.color.rv_cheer_soft), dp(14).toFloat())
        accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
    }

    /**
     * A solid fill with the same radius on every corner.
     */
    private fun rounded(color: Int, radius: Float) = GradientDrawable().apply {
        setColor(color)
        cornerRadius = radius
    }

    /**
     * Full-width, content-height parameters with a top margin given in dp.
     */
    private fun top(value: Int) = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
        topMargin = dp(value)
    }

    /**
     * Converts dp to pixels and truncates: at density 1.5, dp(5) gives 7.5 and becomes 7.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    companion object {
        /**
         * The retry of a failed search: the result rows show the search as loading at once, and
         * the same query runs again.
         */
        @JvmStatic
        fun retrySearch(
            owner: SupporterCheerView,
            query: String,
            searchState: SupporterSearchState,
            results: List<*>,
            snapshot: SupporterFollowSnapshot,
            locked: Boolean,
            failure: SupporterFailure,
            onSearch: (Any?) -> Unit,
            onToggleFollow: (Any?, Any?) -> Unit,
        ) {
            // Acts only on its arguments: a locked search or any state other than ERROR returns
            // without drawing or searching.
            if (locked || searchState != SupporterSearchState.ERROR) return
            // Draws LOADING into the owner's current result column before the request, so the
            // change shows even if no bind follows at once. The next bind draws whatever the
            // coordinator then holds.
            owner.fillSearch(query, SupporterSearchState.LOADING, results, snapshot, locked, failure, onSearch, onToggleFollow)
            // Runs the same query again through the wrapped callback.
            onSearch(query)
        }
    }
}

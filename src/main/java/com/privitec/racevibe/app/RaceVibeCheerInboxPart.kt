/*
 * Keeps one cheer block view and rebuilds its text lines from a summary every time reload runs.
 * Reload works out the inbox binding from the signed-in account and the bound event, reads that
 * runtime's snapshot, keeps only cheers inside the race window, sorts them, and redraws the block
 * and any open sheet. A receiver registered in onStart calls reload and then an activity render
 * each time the service announces a delivery, so onStart and onStop must be called in pairs.
 * Moderation marks a cheer Submitting in the shared operations map, calls the remote on the worker
 * and posts the result back to the main thread.
 */
package com.privitec.racevibe.app

import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

/**
 * The runner's cheer inbox in RaceVibeActivity: the race screen's cheer block, the cheer sheet with
 * its report and block actions, and the inbox's purge at the account boundary. The foreground
 * service fills the inbox from its uploads and heartbeats and announces it with ActionCheerDelivered.
 */
internal class RaceVibeCheerInboxPart(private val activity: RaceVibeActivity) {
    /** The event of the race screen's block; null until the race screen binds it. */
    private var eventId: String? = null
    /**
     * The account and event pair that runtime was built for; reload rebuilds the runtime only when
     * this pair changes.
     */
    private var binding: RunnerCheerInboxBinding? = null
    private var runtime: RunnerCheerDeliveryRuntime? = null
    /**
     * The cheers on show, already filtered to the race window and sorted; both the block and the
     * sheet read this list.
     */
    private var cheers: List<InboxCheer> = emptyList()
    private var summary = RunnerRaceCheerBlockPolicy.summary(emptyList())
    /**
     * Moderation state keyed by cheerRef, handed to the sheet so its cards show Submitting,
     * Succeeded or Failed.
     */
    private val operations = HashMap<String, RunnerCheerModerationOperation>()
    /**
     * Non-null while a sheet is open; presentCheerSheet checks it so only one sheet opens, and
     * onDismiss sets it back to null.
     */
    private var sheet: Dialog? = null

    private val title = text(13f, R.color.rv_cheer_text, bold = true).apply { setText(R.string.cheer_inbox_title) }
    private val lines = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
    /**
     * Built once and moved between screens by bindRaceBlock rather than recreated, so title and
     * lines persist across screens.
     */
    private val block = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(16), dp(14), dp(16), dp(14))
        background = GradientDrawable().apply {
            cornerRadius = dp(16).toFloat()
            setColor(activity.getColor(R.color.rv_cheer_soft))
        }
        addView(title)
        addView(lines, top(4))
    }

    private val delivered = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) = refreshCheerInbox()
    }

    fun onStart() {
        val filter = IntentFilter(RunnerLocationForegroundService.ActionCheerDelivered)
        // From API 33 the flag keeps the receiver unexported; older versions only have the
        // two-argument overload.
        if (Build.VERSION.SDK_INT >= 33) {
            activity.registerReceiver(delivered, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            activity.registerReceiver(delivered, filter)
        }
        // Reloading on start picks up cheers that were delivered while the receiver was
        // unregistered.
        refreshCheerInbox()
    }

    fun onStop() {
        // runCatching absorbs the exception unregisterReceiver throws when the receiver is not
        // registered, for example onStop without a prior onStart.
        runCatching { activity.unregisterReceiver(delivered) }
    }

    fun dismissDialogs() {
        sheet?.dismiss()
    }

    /**
     * The account boundary: the inbox and the drop key of the race's event and of every event the
     * account was a verified runner in go.
     */
    fun purge() {
        sheet?.dismiss()
        // Gathers bindings from the current binding, every identity of activity.runner and the
        // stored location runtime; if the store load throws, that source adds nothing.
        val bindings = listOfNotNull(binding) +
            activity.runner.identities().map { RunnerCheerInboxBinding(it.accountRef, it.identity.eventId) } +
            listOfNotNull(runCatching { androidRunnerLocationRuntimeStore(activity).load() }.getOrNull())
                .map { RunnerCheerInboxBinding(it.accountRef, it.eventId) }
        // distinct stops the same account and event pair from being purged twice, for example when
        // the current binding matches an identity.
        bindings.distinct().forEach { RunnerCheerDeliveryRuntime(activity, it, activity.remote).purge() }
        // Clearing eventId too means the next bindRaceBlock reloads, even when it is for the same
        // event.
        eventId = null
        binding = null
        runtime = null
        cheers = emptyList()
        operations.clear()
        summary = RunnerRaceCheerBlockPolicy.summary(emptyList())
        bindBlock()
    }

    fun hasUnreadCheer(): Boolean = summary.showsUnreadDot

    /** Puts the cheer block on the race screen of [eventId]; a new event loads its inbox. */
    fun bindRaceBlock(screen: LinearLayout, eventId: String) {
        // A view can have only one parent, so it is detached from its old screen first; addView
        // would otherwise throw IllegalStateException.
        if (block.parent !== screen) {
            (block.parent as? ViewGroup)?.removeView(block)
            screen.addView(block, top(16))
        }
        // Binding the same event again skips the reload; later changes arrive through the
        // broadcast or refreshCheerInbox.
        if (eventId != this.eventId) {
            this.eventId = eventId
            reload()
        }
    }

    fun refreshCheerInbox() {
        reload()
        activity.render()
    }

    fun presentCheerSheet() {
        if (sheet != null) return
        // On dismiss, sheet is cleared before markCheersRead, whose refresh then finds no open
        // sheet to rebind.
        sheet = activity.presentRunnerCheerSheet(
            cheers = cheers,
            operations = operations,
            onReport = activity::submitCheerReport,
            onBlockSender = activity::submitCheerBlockSender,
            onDisplayed = {},
            onDismiss = { refs ->
                sheet = null
                markCheersRead(refs)
            },
        )
    }

    fun submitCheerReport(cheer: InboxCheer, reason: RunnerCheerReportReason) =
        moderate(cheer, RunnerCheerModerationAction.Report(reason))

    fun submitCheerBlockSender(cheer: InboxCheer) = moderate(cheer, RunnerCheerModerationAction.BlockSender)

    /** Reloads the inbox of the signed-in account for the block's event, within the race's window. */
    private fun reload() {
        val accountRef = activity.signedInAccountRef()
        val eventId = eventId
        // Null when nobody is signed in or no event is bound; runtime is then null and the inbox
        // loads as empty.
        val current = if (accountRef == null || eventId == null) null else RunnerCheerInboxBinding(accountRef, eventId)
        if (current != binding) {
            binding = current
            // If the runtime constructor throws, runtime stays null and the inbox shows as empty
            // instead of failing.
            runtime = current?.let { runCatching { RunnerCheerDeliveryRuntime(activity, it, activity.remote) }.getOrNull() }
        }
        val loaded = runtime?.snapshot().orEmpty()
        // A window is used only when the stored location runtime matches this account and event;
        // then the start index store gives it for that session, otherwise every cheer is shown.
        val window = current?.let { scope ->
            runCatching { androidRunnerLocationRuntimeStore(activity).load() }.getOrNull()
                ?.takeIf { it.accountRef == scope.accountRef && it.eventId == scope.eventId }
                ?.let { androidRunnerRaceStartIndexStore(activity, scope.accountRef, scope.eventId).window(it.sessionRef) }
        } ?: RunnerRaceCheerWindow.All
        // Example: five cheers are loaded and two were stored before the window opened, so three
        // are shown and cheerSummary reports 5 - 3 = 2 filtered out.
        val shown = loaded.filter { window.contains(it.storedAtMs) }.sortedWith(RefreshCheerInboxSequenceComparator())
        // The last argument reports whether the shown list differs from the one shown before this
        // reload.
        RunnerRaceDiagnostics.cheerInboxLoaded(loaded.size, loaded.count { !it.read }, shown != cheers)
        cheers = shown
        summary = RunnerRaceCheerBlockPolicy.summary(shown)
        RunnerRaceDiagnostics.cheerSummary(summary.totalCount, summary.unreadCount, summary.showsUnreadDot, loaded.size - shown.size)
        bindBlock()
        // bindSheet does nothing unless a sheet is open.
        bindSheet()
    }

    private fun markCheersRead(refs: List<String>) {
        // Only refs that are still in cheers get marked, in the order the comparator gives.
        val read = cheers.filter { it.cheerRef in refs }.sortedWith(MarkCheersReadSequenceComparator()).map { it.cheerRef }
        // Taken before the refresh so the diagnostic can compare unread counts before and after.
        val unreadBefore = summary.unreadCount
        runtime?.markRead(read)
        refreshCheerInbox()
        RunnerRaceDiagnostics.cheerRead(read.size, unreadBefore, summary.unreadCount)
    }

    /** Reports or blocks on the worker, then marks the cheer in the inbox. */
    private fun moderate(cheer: InboxCheer, action: RunnerCheerModerationAction) {
        // With no binding there is no event to moderate against; the captured eventId is checked
        // again when the result comes back.
        val eventId = binding?.eventId ?: return
        // A second tap while Submitting is ignored; after Succeeded or Failed a new attempt is
        // allowed.
        if (operations[cheer.cheerRef] is RunnerCheerModerationOperation.Submitting) return
        val token = activity.session.authenticatedToken()
        // Without a token the failure is recorded as INVALID_SESSION and no remote call is made.
        if (token == null) {
            operations[cheer.cheerRef] = RunnerCheerModerationOperation.Failed(action, RunnerCheerModerationFailure.INVALID_SESSION)
            bindSheet()
            return
        }
        operations[cheer.cheerRef] = RunnerCheerModerationOperation.Submitting(action)
        bindSheet()
        // A fresh key is created for each submission and passed to the remote call.
        val key = RunnerCheerModerationPolicy.newIdempotencyKey()
        activity.worker.execute {
            // A null failure means success; only RunnerCheerModerationException is turned into a
            // failure.
            val failure = try {
                when (action) {
                    is RunnerCheerModerationAction.Report ->
                        activity.remote.report(eventId, cheer.cheerRef, action.reason, token, key)
                    RunnerCheerModerationAction.BlockSender -> activity.remote.blockSender(eventId, cheer.cheerRef, token, key)
                }
                null
            } catch (error: RunnerCheerModerationException) {
                error.failure
            }
            activity.main.post {
                // If the bound event changed or was purged meanwhile, the result is dropped and
                // neither the runtime nor operations is touched.
                if (binding?.eventId != eventId) return@post
                if (failure == null) {
                    when (action) {
                        is RunnerCheerModerationAction.Report -> runtime?.markReported(cheer.cheerRef)
                        RunnerCheerModerationAction.BlockSender -> runtime?.markSenderBlocked(cheer.cheerRef)
                    }
                }
                operations[cheer.cheerRef] = if (failure == null) {
                    RunnerCheerModerationOperation.Succeeded(action)
                } else {
                    RunnerCheerModerationOperation.Failed(action, failure)
                }
                refreshCheerInbox()
            }
        }
    }

    /** Rebinds the open sheet's cards with the current cheers and operations. */
    private fun bindSheet() {
        // Finds the inbox view by walking the sheet's decor view tree; with no sheet open it
        // returns at once.
        val list = sheet?.window?.decorView?.let(::inboxView) ?: return
        // limit equal to cheers.size shows every card.
        list.bind(cheers = cheers, operations = operations, limit = cheers.size, showsTitle = false)
    }

    /**
     * Depth-first search that returns the first RunnerCheerInboxView it finds.
     */
    private fun inboxView(view: View): RunnerCheerInboxView? = when (view) {
        is RunnerCheerInboxView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { inboxView(view.getChildAt(it)) }
        else -> null
    }

    /** The summary of RunnerRaceCheerBlockPolicy; a tap opens the sheet, or retries a failed load. */
    private fun bindBlock() {
        lines.removeAllViews()
        when (summary.state) {
            RunnerRaceCheerBlockState.EMPTY -> line(R.string.runner_race_mode_cheer_empty)
            RunnerRaceCheerBlockState.PENDING -> line(R.string.runner_race_mode_cheer_pending)
            RunnerRaceCheerBlockState.FAILED -> {
                line(R.string.runner_race_mode_cheer_failed)
                line(R.string.runner_race_mode_cheer_retry_hint)
            }
            RunnerRaceCheerBlockState.READY -> {
                line(R.string.runner_race_mode_cheer_unread, summary.unreadCount, R.string.runner_race_mode_cheer_unread_accessibility)
                    .apply { if (summary.showsUnreadDot) setTextColor(activity.getColor(R.color.rv_cheer)) }
                line(R.string.runner_race_mode_cheer_total, summary.totalCount, R.string.runner_race_mode_cheer_total_accessibility)
                line(R.string.runner_race_mode_cheer_latest, null, R.string.runner_race_mode_cheer_latest_accessibility)
                // A reported or blocked cheer shows hidden, as its card does.
                val hidden = RunnerRaceCheerBlockPolicy.ordered(cheers).first().moderated
                lines.addView(text(15f, R.color.rv_ink).apply {
                    text = if (hidden) activity.getString(R.string.cheer_inbox_moderated_body) else summary.latestMessage
                }, top(2))
            }
        }
        when (summary.action) {
            RunnerRaceCheerAction.OPEN_SHEET -> block.setOnClickListener { PresentCheerSheetRef(activity)() }
            RunnerRaceCheerAction.RETRY -> block.setOnClickListener { RefreshCheerInboxRef(activity)() }
            RunnerRaceCheerAction.NONE -> block.setOnClickListener(null)
        }
        // Set explicitly because passing null to setOnClickListener does not reset clickable, and
        // setting a listener makes the block clickable.
        block.isClickable = summary.action != RunnerRaceCheerAction.NONE
    }

    private fun line(label: Int, count: Int? = null, accessibility: Int? = null): TextView =
        text(14f, R.color.rv_ink).apply {
            // Example: the label text followed by a count of 3 gives the label, a space and 3;
            // without a count only the label is shown.
            text = activity.getString(label) + (count?.let { " $it" } ?: "")
            // The content description is built the same way, from the accessibility string and the
            // same count.
            accessibility?.let { contentDescription = activity.getString(it) + (count?.let { c -> " $c" } ?: "") }
            // Each line adds itself to lines; callers use the return value only to restyle it.
            lines.addView(this, top(4))
        }

    private fun text(size: Float, color: Int, bold: Boolean = false): TextView = TextView(activity).apply {
        textSize = size
        setTextColor(activity.getColor(color))
        if (bold) typeface = RaceVibeTypography.bold(resources)
    }

    /**
     * -1 is MATCH_PARENT for the width and -2 is WRAP_CONTENT for the height.
     */
    private fun top(value: Int) = LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(value) }

    /**
     * Example: 16 dp at density 2.75 gives 44 px; toInt truncates any fraction.
     */
    private fun dp(value: Int): Int = (value * activity.resources.displayMetrics.density).toInt()
}

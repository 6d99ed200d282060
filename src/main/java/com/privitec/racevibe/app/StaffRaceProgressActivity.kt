/*
 * Shows race progress for one event to staff, reading the event id and name from the launching
 * intent. load() checks the remote service and the stored account session, then fetches a snapshot
 * on a single worker thread and posts the outcome back to the main looper. Every change to the
 * shared fields loading, snapshot, failure and selectedCourseId ends in render(), which hands them
 * to StaffRaceProgressPolicy.present and binds the result to the panel. A generation counter
 * discards any result whose request has been superseded, and the chosen course survives activity
 * recreation through the saved state.
 */
package com.privitec.racevibe.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.FrameLayout
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class StaffRaceProgressActivity : Activity() {
    private val worker: ExecutorService = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    private var eventId = ""
    private var eventName = ""
    private lateinit var panel: StaffRaceProgressView
    private lateinit var bottomChrome: RaceVibeBottomNavigationView
    private var remote: RaceVibeRemoteService? = null

    private var loading = false
    private var requestGeneration = 0L
    private var snapshot: StaffRaceProgressSnapshot? = null
    private var failure: StaffRaceProgressFailure? = null
    private var selectedCourseId: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra, or one that fails validSlug, leaves eventId empty.
        eventId = intent?.getStringExtra(ExtraEventId)
            ?.takeIf(RunnerIdentityDecoder::validSlug)
            .orEmpty()
        // A missing or blank name falls back to the event id.
        eventName = intent?.getStringExtra(ExtraEventName)
            ?.takeIf { it.isNotBlank() }
            ?: eventId
        // A restored course id is kept only if it is a valid slug, and load() may still replace
        // it.
        selectedCourseId = savedInstanceState?.getString(SavedCourseId)
            ?.takeIf(RunnerIdentityDecoder::validSlug)
        // When parse yields null, remote stays null and every load() reports SERVICE_UNAVAILABLE.
        remote = ServiceOrigin.parse(
            "https://auth.service.example",
            false
        )?.let(::RaceVibeRemoteService)
        panel = StaffRaceProgressView(this, eventName).also { progressPanel ->
            progressPanel.setOnRetry(::load)
            // Switching courses re-renders the current snapshot without fetching again.
            progressPanel.setOnSelectCourse { courseId ->
                selectedCourseId = courseId
                render()
            }
        }
        val scroll = RaceVibeBodyScrollView(this).apply {
            setBackgroundColor(getColor(R.color.rv_background))
            addView(panel, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT))
        }
        val top = RaceVibeRootNavigationView(this).apply {
            applySystemBarInsets(includeBottom = false)
            bindPushed(getString(R.string.staff_progress_title), ::finish)
        }
        bottomChrome = RaceVibeBottomNavigationView(this).apply {
            applySystemBarInsets(includeTop = false)
            bind(AppShellTab.STAFF, ::openShellTab, hasStaffCredential = true)
        }
        setContentView(RaceVibeOverlayShellLayout(this).apply {
            setBackgroundColor(getColor(R.color.rv_background))
            attach(scroll, listOf(top), listOf(bottomChrome))
        })
        render()
    }

    /**
     * A fetch starts only while no snapshot is held, so returning after a successful load does not
     * refetch; the retry button calls load() directly.
     */
    override fun onStart() { super.onStart(); if (snapshot == null) load() }
    override fun onSaveInstanceState(outState: Bundle) {
        selectedCourseId?.let { outState.putString(SavedCourseId, it) }
        super.onSaveInstanceState(outState)
    }
    /**
     * shutdownNow interrupts a running fetch, and clearing the handler drops already posted
     * results, so nothing renders after destroy.
     */
    override fun onDestroy() { worker.shutdownNow(); main.removeCallbacksAndMessages(null); super.onDestroy() }

    private fun openShellTab(tab: AppShellTab) {
        if (tab == AppShellTab.STAFF) { finish(); return }
        // Any other tab goes back to RaceVibeActivity. CLEAR_TOP with SINGLE_TOP reuses an
        // existing instance, and the tab's wire value is passed as an extra.
        startActivity(Intent(this, RaceVibeActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            .putExtra("com.privitec.racevibe.extra.OPEN_TAB", tab.wire))
        finish()
    }

    /**
     * The service and session checks run before the loading guard, so their failures are shown
     * even while a request is in flight.
     */
    private fun load() {
        val service = remote ?: run {
            failure = StaffRaceProgressFailure.SERVICE_UNAVAILABLE
            render()
            return
        }
        val lease = lease() ?: run {
            failure = StaffRaceProgressFailure.INVALID_SESSION
            render()
            return
        }
        if (loading) return
        loading = true
        failure = null
        // Each started request gets a new number, which the posted result compares against.
        val generation = ++requestGeneration
        render()
        worker.execute {
            val result = runCatching {
                // withActive returns null when the lease is no longer active, and that becomes
                // INVALID_SESSION.
                RaceVibeAccountSessionAuthority.instance.withActive(
                    lease,
                    androidAccountCredentialStore(this)
                ) { credential ->
                    service.staffRaceProgress(eventId, null, credential.token)
                } ?: throw StaffRaceProgressException(StaffRaceProgressFailure.INVALID_SESSION)
            }
            main.post {
                // Drop results of requests that were superseded by a newer one.
                if (generation != requestGeneration) return@post
                loading = false
                result.onSuccess { loaded ->
                    snapshot = loaded
                    failure = null
                    // A selection is kept only if the new snapshot still lists that course. For
                    // example, a restored id missing from the loaded courses is replaced by the
                    // policy's default.
                    if (loaded.courses.none { it.courseId == selectedCourseId }) {
                        selectedCourseId = StaffRaceProgressPolicy.defaultCourseId(loaded)
                    }
                }.onFailure { error ->
                    failure = (error as? StaffRaceProgressException)?.failure
                        ?: StaffRaceProgressFailure.SERVICE_UNAVAILABLE
                }
                render()
            }
        }
    }

    private fun lease(): AccountSessionLease? {
        // An exception while reading the store counts as having no credential.
        val credential = androidAccountCredentialStore(this).runCatching { load() }.getOrNull() ?: return null
        // A credential whose expiry equals the current millisecond is already treated as expired.
        if (credential.expiresAtMs <= System.currentTimeMillis()) return null
        val authority = RaceVibeAccountSessionAuthority.instance
        // An authority is activated only when it holds no lease. A lease for another account or
        // epoch is never replaced, so the equality check below returns null for it.
        if (authority.lease() == null) authority.activate(credential)
        return authority.lease()?.takeIf {
            it == AccountSessionLease(credential.accountRef, credential.sessionEpoch)
        }
    }

    private fun render() {
        panel.bind(
            StaffRaceProgressPolicy.present(
                loading = loading,
                snapshot = snapshot,
                failure = failure,
                selectedCourseId = selectedCourseId,
                nowMs = System.currentTimeMillis()
            )
        )
    }

    companion object {
        private const val SavedCourseId = "staff_progress_course_id"
        private const val ExtraEventId = "com.privitec.racevibe.extra.STAFF_PROGRESS_EVENT_ID"
        private const val ExtraEventName = "com.privitec.racevibe.extra.STAFF_PROGRESS_EVENT_NAME"

        fun intent(context: Context, eventId: String, eventName: String): Intent =
            Intent(context, StaffRaceProgressActivity::class.java)
                .putExtra(ExtraEventId, eventId)
                .putExtra(ExtraEventName, eventName)
    }
}

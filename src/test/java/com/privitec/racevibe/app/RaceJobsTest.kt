/*
 * Drives whole races through RaceVibeActivity and RunnerLocationForegroundService against
 * StubBackend, and checks both the screen and the stub's tracking session. Setup signs in and
 * verifies the runner, so each test begins at a ready start gate. startRace holds the start button
 * and then builds the service from the intent the activity asked to start. finishRace delivers the
 * finish intent to that same controller. Fixes come in through the shadow LocationManager, timed
 * from the stored session start, and advanceUntil runs the main clock until uploads and timers
 * show their effect.
 */
package com.privitec.racevibe.app

import android.Manifest
import android.app.Application
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import java.io.File
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowInstrumentation

@RunWith(RobolectricTestRunner::class)
class RaceJobsTest {
    private lateinit var activity: RaceVibeActivity
    private var service: ServiceController<RunnerLocationForegroundService>? = null
    private val app: Application get() = RuntimeEnvironment.getApplication()
    private val root: View get() = activity.window.decorView

    @Before
    fun signInAsVerifiedRunner() {
        StubBackend.reset()
        // These permissions are granted before launch, so the start gate finds location and
        // notification permission already in place and needs no prompt.
        shadowOf(app).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.POST_NOTIFICATIONS,
        )
        activity = launchApp()
        // The block verifies bib 2107 with last four 4821 for EventId, using the token of the
        // session just opened.
        activity.signIn(Runner, "race-demo-2026") {
            activity.remote.verifyRunner(EventId, "2107", "4821", activity.session.authenticatedToken()!!)
        }
        awaitMain { activity.runner.startGate(EventId).ready }
    }

    @After
    fun stopService() {
        service?.destroy()
    }

    @Test
    fun theStartHoldStartsTheServiceAndTheSession() {
        startRace()
        // A foreground notification shows that the service entered the foreground on its first
        // start command.
        assertTrue(shadowOf(service!!.get()).lastForegroundNotification != null)
        // The next checkpoint comes from the course's stored checkpoints.
        assertTrue(root.withText("Mapo Bridge").isNotEmpty())
        val session = session()
        assertEquals("ACTIVE", session.getString("status"))
        // The device-side binding and the server session share one session_ref; other tests reach
        // the outbox and metrics stores through that binding.
        assertEquals(androidRunnerLocationRuntimeStore(app).load()!!.sessionRef, session.getString("session_ref"))
    }

    @Test
    fun fedPositionsArriveInABatchAndTheDistanceShows() {
        startRace()
        // Offsets of 0, 25 and 50 m east add up to 50 m, which shows as 0.05 km.
        feed(0, 25, 50)
        advanceUntil { session().getInt("batch_count") >= 1 && session().getLong("accepted_through_sequence") >= 1 }
        advanceUntil { root.withText("0.05 km").isNotEmpty() }
    }

    @Test
    fun stepsShorterThanTheJitterFloorStillAddUp() {
        startRace()
        // 8 m every 2 s, a runner's pace; each step alone is below the 9 m floor of two 3 m fixes.
        feed(0, 8, 16)
        // The steps add up to 16 m, which shows as 0.02 km.
        advanceUntil { root.withText("0.02 km").isNotEmpty() }
    }

    @Test
    fun leavingToHomeShowsTheBarAndTappingItReturns() {
        // The click goes to the label's parent, the clickable row that holds the text.
        startRace()
        (root.withText(text(R.string.race_exit_home)).first().parent as View).performClick()
        awaitMain { root.withText(text(R.string.race_finish)).isEmpty() }
        val bar = root.descendants().filterIsInstance<RacePersistentBarView>().first()
        assertTrue(bar.isShown)
        assertTrue(root.withText(text(R.string.race_persistent_bar_status, text(R.string.race_persistent_bar_status_racing))).isNotEmpty())
        bar.performClick()
        awaitMain { root.withText(text(R.string.race_finish)).isNotEmpty() && !bar.isShown }
        // The race's ongoing notification brings the race screen back as well.
        (root.withText(text(R.string.race_exit_home)).first().parent as View).performClick()
        awaitMain { bar.isShown }
        // The notification's content PendingIntent is unwrapped through its shadow into its
        // Intent; handing that to onNewIntent plays the user's tap on the notification.
        val tap = shadowOf(shadowOf(service!!.get()).lastForegroundNotification.contentIntent).savedIntent
        ShadowInstrumentation.getInstrumentation().callActivityOnNewIntent(activity, tap)
        awaitMain { root.withText(text(R.string.race_finish)).isNotEmpty() && !bar.isShown }
    }

    @Test
    fun theFinishHoldEndsTheSessionAndShowsTheResult() {
        startRace()
        feed(0, 25, 50)
        finishRace()
        advanceUntil { root.withText(text(R.string.race_result_title)).isNotEmpty() }
        assertTrue(root.withText("0.05 km").isNotEmpty())
        val session = session()
        assertEquals("FINISHED", session.getString("status"))
        // Three fixes were fed, so the server accepted samples through sequence 3.
        assertEquals(3, session.getInt("accepted_through_sequence"))
        assertEquals(50.0, session.getDouble("distance_meters"), 1.0)
        // Stopping comes after the result appears, so this waits again.
        advanceUntil { shadowOf(service!!.get()).isStoppedBySelf }
    }

    @Test
    fun withTheStandInOfflineSamplesStayInTheOutboxUntilItIsBack() {
        startRace()
        StubBackend.call("POST", "/__stub/offline", """{"offline":true}""")
        val binding = androidRunnerLocationRuntimeStore(app).load()!!
        feed(0)
        // Waiting here until the first sample is queued as OFFLINE_STORED means the next fixes
        // also take the outbox path.
        advanceUntil { androidRunnerRaceMetricsStore(app, binding).load()?.trackingState == RunnerRaceTrackingState.OFFLINE_STORED }
        // first = 1 continues the timeline after the fix at index 0: times are startedAt + 2_010
        // and + 4_010, and elapsed times are 62 s and 93 s.
        feed(25, 50, first = 1)
        assertEquals(3, androidRunnerLocationOutbox(app, binding).summary().pendingSampleCount)
        StubBackend.call("POST", "/__stub/offline", """{"offline":false}""")
        // This is read right after the stub comes back online and before the clock moves, so
        // nothing has been uploaded yet.
        assertEquals(0, session().getInt("accepted_through_sequence"))
        finishRace()
        advanceUntil { session().getString("status") == "FINISHED" }
        // Finishing drains all three queued samples before the session reads FINISHED.
        assertEquals(3, session().getInt("accepted_through_sequence"))
    }

    @Test
    fun aTokenRevokedOnTheStandInStopsTrackingAndPurgesTheOutbox() {
        startRace()
        val binding = androidRunnerLocationRuntimeStore(app).load()!!
        // Revokes on the stub the account token that the app signed in with.
        StubBackend.call("POST", "/__stub/sessions/revoke", JSONObject().put("session_token", activity.session.authenticatedToken()).toString())
        feed(0)
        advanceUntil { shadowOf(service!!.get()).isStoppedBySelf }
        advanceUntil { root.withText(text(R.string.runner_race_failed)).isNotEmpty() }
        assertNull(androidRunnerLocationRuntimeStore(app).load())
        // The outbox directory is either gone or empty, so no queued sample survives the
        // revocation.
        assertTrue(File(app.filesDir, "runner-location-outbox-v1").listFiles().isNullOrEmpty())
        assertEquals(0, session().getInt("accepted_through_sequence"))
        // The server session is neither replaced nor fed: it keeps its ref and has accepted
        // nothing.
        assertEquals(binding.sessionRef, session().getString("session_ref"))
    }

    @Test
    fun aSessionEndedElsewhereIsFollowedToTheResult() {
        startRace()
        // Ends the session on the stub; the single fix that follows gives the service a sample to
        // handle after the end.
        StubBackend.call("POST", "/__stub/tracking/end", JSONObject().put("session_ref", session().getString("session_ref")).toString())
        feed(0)
        advanceUntil { root.withText(text(R.string.race_result_title)).isNotEmpty() }
        advanceUntil { shadowOf(service!!.get()).isStoppedBySelf }
        assertNull(androidRunnerLocationRuntimeStore(app).load())
    }

    /** From the event's detail into the race screen, then the start hold; the service starts. */
    private fun startRace() {
        root.clickText(text(R.string.app_root_events))
        awaitMain { root.withText(EventName).isNotEmpty() }
        (root.withText(EventName).first().parent as View).clickText(text(R.string.event_catalog_open_detail))
        root.clickText(RaceGlyph.prefixing(text(R.string.race_start)))
        // The start label carries RaceGlyph's prefix, so the same prefixed text is used both to
        // click and to hold the button.
        hold(RaceGlyph.prefixing(text(R.string.race_start)), 1_200)
        // Robolectric records started services without running them, so the test waits for the
        // request and then creates the service itself with that intent and start id 1.
        advanceUntil { shadowOf(app).peekNextStartedService() != null }
        service = Robolectric.buildService(RunnerLocationForegroundService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1)
        awaitMain { root.withText(text(R.string.race_finish)).isNotEmpty() }
    }

    /** The finish hold; the service gets the finish intent. */
    private fun finishRace() {
        hold(text(R.string.race_finish), 3_200)
        awaitMain { shadowOf(app).peekNextStartedService() != null }
        // Start id 2 on the same controller, so the running instance receives the finish intent.
        service!!.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
    }

    private fun hold(label: String, ms: Long) {
        awaitMain { root.withText(label).isNotEmpty() }
        // Only ACTION_DOWN is sent and never ACTION_UP, so the press stays down while the main
        // looper idles for ms of virtual time.
        root.withText(label).first().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    }

    /** GPS fixes eastward, [metres] from the start, 2 s apart from just after the session start. */
    private fun feed(vararg metres: Int, first: Int = 0) {
        // The runtime binding supplies the session start, so the !! fails if this is called before
        // startRace.
        val startedAt = androidRunnerLocationRuntimeStore(app).load()!!.startedAtMs
        val manager = app.getSystemService(LocationManager::class.java)
        metres.forEachIndexed { index, offset ->
            shadowOf(manager).simulateLocation(
                Location(LocationManager.GPS_PROVIDER).apply {
                    latitude = 37.5266
                    // Dividing by 88_360 turns metres east into degrees of longitude at this
                    // latitude; for example, 25 m adds about 0.000283 degrees.
                    longitude = 126.9341 + offset / 88_360.0
                    accuracy = 3f
                    // Indices 0, 1 and 2 give startedAt + 10, + 2_010 and + 4_010, which keeps
                    // every fix after the session start.
                    time = startedAt + 10 + (first + index) * 2_000L
                    // The service asks for a fix every 30 s; nearer ones the location manager drops.
                    elapsedRealtimeNanos = (first + index + 1) * 31_000_000_000L
                },
            )
            // Idling after each fix lets the listener handle it before the next one is simulated.
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /** The runner's one tracking session on the stand-in. */
    private fun session(): JSONObject =
        JSONObject(StubBackend.call("GET", "/__stub/tracking/sessions?email=$Runner")).getJSONArray("sessions").getJSONObject(0)

    /** Like awaitMain, but lets the main clock run so timers (the race screen's ticker) fire. */
    private fun advanceUntil(condition: () -> Boolean) {
        // The deadline is 15 s of wall-clock time. Each pass advances virtual time by 200 ms and
        // sleeps 10 ms of real time, so work on other threads can progress between checks.
        val deadline = System.currentTimeMillis() + 15_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "condition not met in time" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            Thread.sleep(10)
        }
    }

    /**
     * Expected labels come from the activity's own resources and are formatted with args.
     */
    private fun text(id: Int, vararg args: Any): String = activity.getString(id, *args)

    private companion object {
        // Verification and the start gate are keyed by EventId, the catalog row is found by
        // EventName, and Runner is both the sign-in name and the stub's session query key.
        const val EventId = "HAN-RIVER-NIGHT-2026"
        const val EventName = "Han River Night Run 2026"
        const val Runner = "demo.runner@racevibe.example"
    }
}

/*
 * Checks how cheers reach the racing runner's inbox, and the read receipts, reports, blocks and
 * sign-out purge that follow. The supporter side talks to StubBackend over HTTP through api. The
 * runner side is the launched activity plus a RunnerLocationForegroundService that the test builds
 * itself. Setup logs the supporter in, follows the runner, verifies the runner and starts the
 * race. A cheer reaches the runner only when upload feeds a location and waits for a new server
 * commit. The results are then checked through StubBackend's reports, the sender's view of cheer
 * state and the stored inbox.
 */
package com.privitec.racevibe.app

import android.Manifest
import android.app.Application
import android.app.Dialog
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.time.Duration
import java.util.UUID
import kotlin.concurrent.thread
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
import org.robolectric.shadows.ShadowDialog

/** Issue 11: cheers reaching the racing runner's inbox, read receipts, reports and blocks. */
@RunWith(RobolectricTestRunner::class)
class CheerInboxJobsTest {
    private lateinit var activity: RaceVibeActivity
    private lateinit var supporter: String
    /**
     * Nullable, so stopService destroys a service only if setup got that far. upload swaps it for
     * a new one.
     */
    private var service: ServiceController<RunnerLocationForegroundService>? = null
    /**
     * Count of locations fed so far. It sets each location's position and timestamps and decides
     * whether upload restarts the service.
     */
    private var fed = 0
    private val app: Application get() = RuntimeEnvironment.getApplication()
    private val root: View get() = activity.window.decorView

    /** The supporter follows the runner, who then verifies and starts the race. */
    @Before
    fun startRacingWithAFollower() {
        StubBackend.reset()
        // The supporter's session token, sent as a Bearer header on later supporter calls.
        supporter = api("POST", "/v1/auth/login", """{"email":"$Supporter","password":"cheer-demo-2026"}""").getString("session_token")
        // The follow is made before the runner starts, so the race has a follower from its first
        // upload.
        api("POST", "/v1/supporter/events/$EventId/follows", """{"public_ref":"$PublicRef"}""", supporter)
        // Granted before the activity launches, so starting the race and its location service
        // meets no permission prompt.
        shadowOf(app).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.POST_NOTIFICATIONS,
        )
        activity = launchApp()
        activity.signIn(Runner, "race-demo-2026") {
            // Runner verification for the event runs inside the sign-in block. It uses the
            // session's token, and the !! throws if there is none.
            activity.remote.verifyRunner(EventId, "2107", "4821", activity.session.authenticatedToken()!!)
        }
        // Starting is only attempted once the start gate for the event reads ready.
        awaitMain { activity.runner.startGate(EventId).ready }
        root.clickText(text(R.string.app_root_events))
        awaitMain { root.withText(EventName).isNotEmpty() }
        (root.withText(EventName).first().parent as View).clickText(text(R.string.event_catalog_open_detail))
        root.clickText(RaceGlyph.prefixing(text(R.string.race_start)))
        val start = RaceGlyph.prefixing(text(R.string.race_start))
        awaitMain { root.withText(start).isNotEmpty() }
        // Only a down event is sent, and the main clock then runs 1 200 ms with no release, so the
        // start button is held rather than tapped.
        root.withText(start).first().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_200))
        // Waits for the service start that the race requested, then builds the service from that
        // same intent.
        advanceUntil { shadowOf(app).peekNextStartedService() != null }
        service = Robolectric.buildService(RunnerLocationForegroundService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1)
        awaitMain { root.withText(text(R.string.race_finish)).isNotEmpty() }
        // The race screen begins with the empty-inbox line.
        assertTrue(root.withText(text(R.string.runner_race_mode_cheer_empty)).isNotEmpty())
    }

    @After
    fun stopService() {
        service?.destroy()
    }

    @Test
    fun aCheerArrivesWithTheNextUploadAndClosingTheSheetSendsOpened() {
        val ref = send("Go Minji, you can do it!")
        upload()
        // The counters read as their label, a space and the number, e.g. unread 1 after one cheer.
        awaitMain { root.withText("${text(R.string.runner_race_mode_cheer_unread)} 1").isNotEmpty() }
        assertTrue(root.withText("${text(R.string.runner_race_mode_cheer_total)} 1").isNotEmpty())
        assertTrue(activity.cheerInbox.hasUnreadCheer())
        val sheet = openSheet()
        assertTrue(sheet.window!!.decorView.withText("Go Minji, you can do it!").isNotEmpty())
        assertTrue(sheet.window!!.decorView.withText("CheerFan").isNotEmpty())
        // Cancelling the sheet marks the cheer read locally, and unread drops to 0 before any
        // upload.
        sheet.cancel()
        awaitMain { root.withText("${text(R.string.runner_race_mode_cheer_unread)} 0").isNotEmpty() }
        // The read receipt travels with the next upload, after which the sender's view shows
        // OPENED.
        upload()
        advanceUntil { cheerState(ref) == "OPENED" }
    }

    @Test
    fun reportingWithAReasonMarksItReportedAndTheStandInHoldsTheReport() {
        val ref = send("Buy cheap shoes at example shop")
        upload()
        val sheet = openSheet().window!!.decorView
        sheet.clickText(text(R.string.cheer_inbox_more))
        sheet.clickText(text(R.string.cheer_inbox_report))
        sheet.clickText(text(R.string.cheer_inbox_report_reason_spam))
        awaitMain { sheet.withText(text(R.string.cheer_inbox_report_success)).isNotEmpty() }
        assertTrue(sheet.withText(text(R.string.cheer_inbox_moderated_body)).isNotEmpty())
        // The race screen's latest cheer line hides it too.
        assertTrue(root.withText(text(R.string.cheer_inbox_moderated_body)).isNotEmpty())
        // The first stored report for the runner must name this cheer and the spam reason.
        val report = JSONObject(StubBackend.call("GET", "/__stub/cheers/reports?email=$Runner")).getJSONArray("reports").getJSONObject(0)
        assertEquals(ref, report.getString("cheer_ref"))
        assertEquals("SPAM", report.getString("reason"))
    }

    @Test
    fun blockingTheSenderStopsTheirNextCheerFromArriving() {
        send("First cheer")
        upload()
        val sheet = openSheet().window!!.decorView
        sheet.clickText(text(R.string.cheer_inbox_more))
        sheet.clickText(text(R.string.cheer_inbox_block_sender))
        assertTrue(sheet.withText(text(R.string.cheer_inbox_block_confirm_title)).isNotEmpty())
        // The second click on the same label is inside the confirmation, whose title was just
        // checked.
        sheet.clickText(text(R.string.cheer_inbox_block_sender))
        awaitMain { sheet.withText(text(R.string.cheer_inbox_block_success)).isNotEmpty() }
        val second = send("Second cheer")
        upload()
        // The stored inbox still holds only the first cheer. The sender sees the second as
        // RELEASED.
        assertEquals(1, inbox().cheers.size)
        assertEquals("RELEASED", cheerState(second))
    }

    @Test
    fun aReportTheStandInRefusesShowsTheFailureWithRetry() {
        val ref = send("Removed soon")
        upload()
        val sheet = openSheet().window!!.decorView
        // The cheer is removed at StubBackend after the sheet opens, so the report targets a
        // missing cheer.
        StubBackend.call("POST", "/__stub/cheers/remove", """{"cheer_ref":"$ref"}""")
        sheet.clickText(text(R.string.cheer_inbox_more))
        sheet.clickText(text(R.string.cheer_inbox_report))
        sheet.clickText(text(R.string.cheer_inbox_report_reason_abuse))
        awaitMain { sheet.withText(text(R.string.cheer_inbox_error_not_found)).isNotEmpty() }
        sheet.clickText(text(R.string.cheer_inbox_retry))
        // Retrying gives the same not-found error, the retry button stays, and no report is
        // stored.
        awaitMain { sheet.withText(text(R.string.cheer_inbox_error_not_found)).isNotEmpty() }
        assertTrue(sheet.withText(text(R.string.cheer_inbox_retry)).isNotEmpty())
        assertEquals(0, JSONObject(StubBackend.call("GET", "/__stub/cheers/reports?email=$Runner")).getJSONArray("reports").length())
    }

    @Test
    fun signingOutPurgesTheInboxAndTheDropKey() {
        send("Before sign-out")
        upload()
        // Saved now because after sign-out the default in inbox() would meet a null ref and throw
        // on !!.
        val accountRef = activity.signedInAccountRef()!!
        assertEquals(1, inbox().cheers.size)
        assertTrue(androidRunnerDropCredentialStore(app, EventId).load(EventId, accountRef) != null)
        var done = false
        // Logout runs on another thread while awaitMain polls the flag, so the main looper stays
        // free during logout.
        thread { activity.session.logout(); done = true }
        awaitMain { done }
        awaitMain { inbox(accountRef).cheers.isEmpty() }
        // Sign-out also removes the stored drop credential for this event and account.
        assertNull(androidRunnerDropCredentialStore(app, EventId).load(EventId, accountRef))
    }

    /** A supporter cheer to the runner, as the CHEER tab sends it; returns its ref. */
    private fun send(message: String): String = api(
        "POST",
        "/v1/supporter/events/$EventId/cheers",
        JSONObject().put("public_ref", PublicRef).put("client_request_id", "rvcid_" + UUID.randomUUID().toString().replace("-", ""))
            .put("message", message).put("trigger_kind", "IMMEDIATE").put("checkpoint_id", JSONObject.NULL).toString(),
        supporter,
    ).getString("cheer_ref")

    /** The cheer's state as its sender reads it. */
    private fun cheerState(ref: String): String =
        api("GET", "/v1/supporter/events/$EventId/cheers/$ref", null, supporter).getString("state")

    /** One GPS fix, then the clock runs until the service has handled the reply to its upload. */
    private fun upload() {
        // The runtime binding must already exist, so upload needs the race started. The !! throws
        // otherwise.
        val binding = androidRunnerLocationRuntimeStore(app).load()!!
        // The previous commit time, so the wait below needs a new value, not just any value.
        val before = androidRunnerRaceMetricsStore(app, binding).load()?.serverCommittedAtMs
        if (fed > 0) {
            // The running service reaches the server once a minute of wall time; restarted, as after
            // its process ended, it does so with its next fix.
            service!!.destroy()
            service = Robolectric.buildService(RunnerLocationForegroundService::class.java).create().startCommand(0, 1)
        }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply {
                latitude = 37.5266
                // Each location moves the longitude by the same step: fed 0 gives 126.9341, fed 1
                // gives about 126.934383.
                longitude = 126.9341 + fed * 25 / 88_360.0
                accuracy = 3f
                // Location times run from the race start plus 10 ms in 2 000 ms steps: +10, +2
                // 010, +4 010.
                time = binding.startedAtMs + 10 + fed * 2_000L
                // Elapsed time is 31 s per location counted from one: 31 s for the first, 62 s for
                // the second.
                elapsedRealtimeNanos = (fed + 1) * 31_000_000_000L
            },
        )
        fed++
        // The reply's manifest is stored and announced before the commit is recorded.
        advanceUntil { androidRunnerRaceMetricsStore(app, binding).load()?.serverCommittedAtMs.let { it != null && it != before } }
        // Runs the main work queued by the reply, such as the inbox update, before the caller
        // checks the screen.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun openSheet(): Dialog {
        // The sheet opens only after a cheer has arrived unread.
        awaitMain { activity.cheerInbox.hasUnreadCheer() }
        (root.withText(text(R.string.cheer_inbox_title)).first().parent as View).performClick()
        awaitMain { ShadowDialog.getLatestDialog()?.isShowing == true }
        return ShadowDialog.getLatestDialog()
    }

    /**
     * The default reads the signed-in ref at call time, so callers after sign-out must pass a ref.
     */
    private fun inbox(accountRef: String = activity.signedInAccountRef()!!): RunnerCheerInboxState =
        androidRunnerCheerInboxStore(app, RunnerCheerInboxBinding(accountRef, EventId)).load()

    /** Like awaitMain, but lets the main clock run so the service's timers fire. */
    private fun advanceUntil(condition: () -> Boolean) {
        // A wall-clock limit of 15 s. check throws IllegalStateException with the message once it
        // passes.
        val deadline = System.currentTimeMillis() + 15_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "condition not met in time" }
            // Each round moves the main clock 200 ms, so the service's timers fire. The short
            // sleep gives other threads time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            Thread.sleep(10)
        }
    }

    /** An API call as the app makes it, for the supporter's side. */
    private fun api(method: String, path: String, body: String?, token: String? = null): JSONObject {
        val connection = URL("https://auth.app.example$path").openConnection() as HttpURLConnection
        connection.requestMethod = method
        token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
        if (body != null) {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(body.toByteArray()) }
        }
        // Any status outside 200 to 299 fails with the method, path and code.
        check(connection.responseCode in 200..299) { "$method $path answered ${connection.responseCode}" }
        // The reply must be a JSON object. It is read whole as UTF-8.
        return JSONObject(connection.inputStream.use { it.readBytes().toString(Charsets.UTF_8) })
    }

    private fun text(id: Int): String = activity.getString(id)

    private companion object {
        const val EventId = "HAN-RIVER-NIGHT-2026"
        const val EventName = "Han River Night Run 2026"
        const val Runner = "demo.runner@racevibe.example"
        const val Supporter = "demo.supporter@racevibe.example"
        // SHA-256 of the event id, a colon and the number, as lowercase two-digit hex per byte,
        // cut to the first 24 characters (12 bytes).
        val PublicRef = "rvpub_" + MessageDigest.getInstance("SHA-256").digest("$EventId:2107".toByteArray())
            .joinToString("") { "%02x".format(it) }.take(24)
    }
}

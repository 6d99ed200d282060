/*
 * Robolectric tests of the staff screens: claiming a field role, starting and finishing duty
 * through the location foreground service, the duty schedule's filter, search, offline copy and
 * day buttons, and per-course runner progress. Each flow signs into RaceVibeActivity, takes the
 * intent the shell started for StaffFieldRoleActivity and builds that activity by hand
 * (fieldRole). The field-role screen's links are opened the same way (open), because Robolectric
 * only records started activities. Server data is seeded by StubBackend.reset and changed either
 * through /__stub/ controls or through real API calls made by api() and runner(). Results are
 * checked on screen or read back through /__stub/ queries.
 */
package com.privitec.racevibe.app

import android.Manifest
import android.app.Activity
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import java.time.Instant
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Issues 12 and 13: the staff screens, reached from the launcher, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class StaffJobsTest {
    /**
     * A getter, so each use reads the current test's application object.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun reset() = StubBackend.reset()

    @Test
    fun anAccountWithoutARoleClaimsOneAndGetsTheStaffTab() {
        // The supporter's account has neither access to the event nor a role.
        val controller = Robolectric.buildActivity(RaceVibeActivity::class.java).setup()
        val launcher = controller.get().also { it.settle(); it.signIn("demo.supporter@racevibe.example", "cheer-demo-2026") }
        // This account has no role yet, so no STAFF tab exists; the screen is reached from the
        // event detail's staff button instead.
        val role = fieldRole(launcher, fromEvent = true)
        await(role, text(R.string.staff_field_role_none_title))
        // The test expects the server to refuse this code and accept the next one, which differs
        // only in its last character.
        claim(role, "SS-1003", "2718", "H4RB8NW5CF")
        await(role, text(R.string.staff_claim_error_refused))
        claim(role, "SS-1003", "2718", "H4RB8NW5CE")
        await(role, text(R.string.staff_field_role_verified), text(R.string.staff_role_class_staff), "SS-1003")
        // Back in the launcher, the role is loaded, so the STAFF tab appears and opens the field-role screen.
        role.finish()
        // The round trip to the background makes the launcher reload the role on resume; that
        // reload is what shows the STAFF tab.
        controller.pause().stop().restart().resume()
        awaitMain { tab(launcher) != null }
        tab(launcher)!!.performClick()
        // The tab opens StaffFieldRoleActivity, read from the started-activity queue.
        assertEquals(StaffFieldRoleActivity::class.java.name, shadowOf(launcher).nextStartedActivity.component?.className)
        // Back again with the stand-in offline, a failed refresh keeps the role, the tab and HOME.
        StubBackend.call("POST", "/__stub/offline", """{"offline":true}""")
        controller.pause().stop().restart().resume()
        launcher.settle()
        // Two checks at once: the tab is still shown and no HOME unavailable state replaced it.
        assertTrue(tab(launcher) != null && gone(launcher, text(R.string.home_unavailable_title)))
    }

    @Test
    fun dutyStartsTheServiceAndItsSessionAndFinishEndsIt() {
        val shell = signIn(Marshal, "radio-marshal-2026")
        // Both location permissions and notifications are granted so the duty screen reaches its
        // ready state.
        shadowOf(app).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.POST_NOTIFICATIONS,
        )
        // Location services are switched on as well, since the ready text is awaited next.
        shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(true)
        val role = fieldRole(shell)
        await(role, text(R.string.staff_duty_permission_ready))
        // Opening the consent details and closing that sheet again exercises the sheet before duty
        // starts.
        role.window.decorView.clickText(text(R.string.staff_duty_consent_more))
        ShadowDialog.getLatestDialog().window!!.decorView.clickText(text(R.string.staff_duty_consent_sheet_close))
        role.window.decorView.clickText(text(R.string.staff_duty_start))
        await(role, text(R.string.staff_duty_finish))
        // Robolectric only records the started service; its intent's component shows which service
        // duty started.
        val started = shadowOf(app).nextStartedService
        assertEquals(RunnerLocationForegroundService::class.java.name, started.component?.className)
        // The duty is a tracking session whose course id reads STAFF.
        assertEquals("STAFF ACTIVE", dutySession())
        // Some shown text reads as three two-digit fields separated by colons.
        assertTrue(role.window.decorView.descendants().any { it is TextView && Regex("\\d{2}:\\d{2}:\\d{2}").matches(it.text) })
        // The finish is a hold; the service then finishes the session and reports back.
        role.window.decorView.withText(text(R.string.staff_duty_finish)).single().performLongClick()
        // Robolectric does not run started services by itself, so the service is built from the
        // intent queued by the hold, created, and given a start command with startId 1.
        Robolectric.buildService(RunnerLocationForegroundService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1)
        await(role, text(R.string.staff_duty_finished))
        assertEquals("STAFF FINISHED", dutySession())
    }

    @Test
    fun theScheduleShowsMyBlocksNarrowsAndOpensCachedWhenOffline() {
        val role = fieldRole(signIn(Marshal, "radio-marshal-2026"))
        var schedule = open(role, R.string.staff_schedule_open)
        // All four blocks load before any narrowing, so later absences are caused by the filter or
        // the search.
        await(schedule, "Start gate", "Water station 2", "Banpo Bridge", "Finish line")
        // My blocks may also head the Now/Next card, so others' blocks show the narrowing.
        schedule.window.decorView.clickText("Aid")
        // The filter chip with the text Aid narrows the list; one block leaves while the Aid block
        // stays.
        awaitMain { gone(schedule, "Banpo Bridge") }
        await(schedule, "Water station 2")
        schedule.window.decorView.clickText(text(R.string.staff_schedule_filter_all))
        // The search button is found as the single Button whose text is the magnifier glyph.
        schedule.window.decorView.descendants().filterIsInstance<Button>().single { it.text == "🔍" }.performClick()
        schedule.window.decorView.descendants().filterIsInstance<EditText>().single().setText("finish")
        // idle() runs only tasks that are already due. Advancing the looper clock by 200 ms also
        // runs the query's delayed application.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        awaitMain { gone(schedule, "Banpo Bridge") }
        await(schedule, "Finish line")
        // Unreachable server: the saved copy opens.
        StubBackend.call("POST", "/__stub/offline", """{"offline":true}""")
        schedule.finish()
        // A new schedule instance, so its content can only come from the saved copy while the
        // server is offline.
        schedule = open(role, R.string.staff_schedule_open)
        await(schedule, "Start gate", "Banpo Bridge", "Finish line")
        // HOME can't load either, and offers the saved schedule.
        val home = launch()
        // With HOME's loads failing, its staff action still leads to the schedule screen.
        home.window.decorView.clickText(text(R.string.home_staff_action))
        assertEquals(
            StaffDutyScheduleActivity::class.java.name,
            shadowOf(home).nextStartedActivity.component?.className,
        )
        assertTrue(home.window.decorView.withText(text(R.string.home_schedule_offline_title)).isNotEmpty())
    }

    @Test
    fun progressCountsAnActiveAndAFinishedRunnerPerCourse() {
        // Two verified runners: one starts the half, the other starts and finishes the 5K.
        val half = runner("demo.runner@racevibe.example", "race-demo-2026", "2107", "4821")
        api("POST", "/v1/tracking/events/$Event/courses/$Event-21K/sessions", start(), half)
        val fun5 = runner("field.staff@racevibe.example", "field-staff-2026", "F055", "1190")
        // The start's response names the session, which the finish call must address.
        val ref = JSONObject(api("POST", "/v1/tracking/events/$Event/courses/$Event-FUN5/sessions", start(), fun5))
            .getString("session_ref")
        api(
            "POST", "/v1/tracking/events/$Event/courses/$Event-FUN5/sessions/$ref/finish",
            """{"schema_version":1,"client_request_id":"${requestId()}","expected_final_sequence":0}""", fun5,
        )
        val progress = open(fieldRole(signIn(Marshal, "radio-marshal-2026")), R.string.staff_progress_open)
        // Neither runner posted a location through these calls, so each status line joins the
        // state and the not-received note with a middle dot.
        val active = "${text(R.string.staff_progress_active)} · ${text(R.string.staff_progress_location_not_received)}"
        val finished = "${text(R.string.staff_progress_finished)} · ${text(R.string.staff_progress_location_not_received)}"
        // The course with the most active runners is chosen first.
        await(progress, active)
        assertTrue(gone(progress, finished))
        // Courses are switched by tapping their id as shown.
        progress.window.decorView.clickText("$Event-FUN5")
        await(progress, finished)
        assertTrue(gone(progress, active))
    }

    @Test
    fun aDayButtonScrollsTheScheduleToThatDaysBand() {
        val schedule = open(fieldRole(signIn(Marshal, "radio-marshal-2026")), R.string.staff_schedule_open)
        // Waits for this entry as a sign that the schedule has loaded before the views are
        // searched.
        await(schedule, "Cone pickup")
        val root = schedule.window.decorView
        val body = root.descendants().filterIsInstance<RaceVibeBodyScrollView>().single()
        // The seed's finish and sweep run past midnight, so tomorrow has a band and a day button.
        val (tomorrow, band) = root.descendants().filterIsInstance<StaffDutyScheduleView>().single()
            .dayBandAnchors.entries.last().toPair()
        val date = Instant.ofEpochMilli(tomorrow).atZone(StaffDutyScheduleFormat.raceZone).toLocalDate()
        // The day button is found by its accessibility label, built from the month and day in the
        // race's zone.
        val label = app.getString(R.string.staff_schedule_day_button_accessibility, date.monthValue, date.dayOfMonth)
        root.descendants().single { it.contentDescription == label }.performClick()
        // A second of looper time lets the click's scheduled scroll work run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // Robolectric draws no frames, so the smooth scroll's frame is run here.
        body.computeScroll()
        // The band's offset from the scroll view's top, taken from both views' window positions,
        // so any header above them cancels out.
        val at = IntArray(2).also(band::getLocationInWindow)[1] - IntArray(2).also(body::getLocationInWindow)[1]
        // The band sits at the top of the scroll view, just under the header.
        assertEquals(body.paddingTop, at)
    }

    private fun launch(): RaceVibeActivity = launchApp()

    private fun signIn(email: String, password: String): RaceVibeActivity = launch().also { it.signIn(email, password) }

    /** The field-role screen as the shell opens it: the STAFF tab, or the event's staff button. */
    private fun fieldRole(shell: RaceVibeActivity, fromEvent: Boolean = false): StaffFieldRoleActivity {
        // The event route serves accounts whose STAFF tab is not shown; otherwise the test waits
        // for the tab to appear and taps it.
        if (fromEvent) {
            shell.openEventDetail(Event)
            shell.window.decorView.clickText(text(R.string.my_open_staff))
        } else {
            awaitMain { tab(shell) != null }
            tab(shell)!!.performClick()
        }
        // setup() drives the role screen to resumed, the state a user would see.
        return Robolectric.buildActivity(StaffFieldRoleActivity::class.java, shadowOf(shell).nextStartedActivity).setup().get()
    }

    /** Taps a link of the confirmed field-role screen and starts the screen it asks for. */
    private fun open(role: StaffFieldRoleActivity, link: Int): Activity {
        role.window.decorView.clickText(text(link))
        val intent = shadowOf(role).nextStartedActivity
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    private fun claim(role: Activity, login: String, last4: String, code: String) {
        // Fields are keyed by hint text, so each claim field must carry a distinct hint; getValue
        // throws if one is missing.
        val fields = role.window.decorView.descendants().filterIsInstance<EditText>().associateBy { it.hint.toString() }
        fields.getValue(text(R.string.staff_claim_login_id_hint)).setText(login)
        fields.getValue(text(R.string.staff_claim_last4_hint)).setText(last4)
        fields.getValue(text(R.string.staff_claim_code_hint)).setText(code)
        role.window.decorView.clickText(text(R.string.staff_claim_submit))
    }

    /**
     * Only a shown button counts, so a tab present but hidden gives null.
     */
    private fun tab(launcher: RaceVibeActivity): View? = launcher.window.decorView.descendants()
        .firstOrNull { it is Button && it.isShown && it.text == text(R.string.app_tab_staff) }

    /**
     * Waits until every text is shown at once, not just one at a time.
     */
    private fun await(activity: Activity, vararg texts: String) =
        awaitMain { texts.all { activity.window.decorView.withText(it).isNotEmpty() } }

    /**
     * Checks only once; callers wrap it in awaitMain where a view may still be leaving.
     */
    private fun gone(activity: Activity, text: String) = activity.window.decorView.withText(text).isEmpty()

    private fun text(id: Int): String = app.getString(id)

    /** The marshal's latest tracking session on the stand-in, as "course status". */
    private fun dutySession(): String {
        // The address is passed percent-encoded in the query string.
        val sessions = JSONObject(StubBackend.call("GET", "/__stub/tracking/sessions?email=radio.marshal%40racevibe.example"))
            .getJSONArray("sessions")
        // The last array element is taken as the latest; an empty list would make
        // getJSONObject(-1) throw.
        val last = sessions.getJSONObject(sessions.length() - 1)
        return "${last.getString("course_id")} ${last.getString("status")}"
    }

    /** Signs in over the API and verifies the account as the runner of that bib; gives its token. */
    private fun runner(email: String, password: String, bib: String, last4: String): String {
        val token = JSONObject(api("POST", "/v1/auth/login", """{"email":"$email","password":"$password"}""", null))
            .getString("session_token")
        // Verification posts the bib, last four digits and the consent record; a non-2xx answer
        // fails the test inside api.
        api(
            "POST", "/v1/runner/events/$Event/verification",
            """{"schema_version":1,"bib":"$bib","last4":"$last4",""" +
                """"consents":{"version":"2026-09-05-v3","event_participation_service":true}}""",
            token,
        )
        return token
    }

    /**
     * Each start gets a fresh request id, so two starts are never treated as the same request.
     */
    private fun start() = """{"schema_version":1,"client_request_id":"${requestId()}"}"""

    private fun requestId() = RunnerTrackingLifecycleContract.requestId()

    /**
     * Unlike StubBackend.call, this always sends a body, sets no content type and does not read
     * the error stream when failing.
     */
    private fun api(method: String, path: String, body: String, token: String?): String {
        val connection = URL("https://auth.app.example$path").openConnection() as HttpURLConnection
        connection.requestMethod = method
        token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
        connection.doOutput = true
        connection.outputStream.use { it.write(body.toByteArray()) }
        // Fails on any non-2xx status before the input stream is read, with the method, path and
        // code in the message.
        check(connection.responseCode in 200..299) { "$method $path answered ${connection.responseCode}" }
        return connection.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
    }

    /**
     * Course ids are built from Event with a suffix, as in the Event-21K and Event-FUN5 paths
     * above.
     */
    private companion object {
        const val Event = "HAN-RIVER-NIGHT-2026"
        const val Marshal = "radio.marshal@racevibe.example"
    }
}

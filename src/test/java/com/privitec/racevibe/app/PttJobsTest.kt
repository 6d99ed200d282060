/*
 * Tests the staff push-to-talk radio end to end under Robolectric. It opens the radio screen,
 * joins a channel through PttForegroundService and a LiveKit room, and takes and releases the
 * floor by touch or the XCover hard key. It also checks that the session closes on leave, sign-out
 * or revoked access. setUp resets StubBackend and the process-wide PttShiftRuntime and
 * PttAccountOperationsRegistry, and grants microphone permission. tearDown disconnects peer rooms,
 * destroys services and waits for any pending close, while helpers keep the shell activity,
 * started services and peer rooms in fields for later steps. Timed behaviour is driven by
 * advanceUntil in virtual time, and server state is read back from StubBackend's session listing.
 */
package com.privitec.racevibe.app

import android.Manifest
import android.app.AlertDialog
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import io.livekit.android.LiveKit
import io.livekit.android.room.Room
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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

@RunWith(RobolectricTestRunner::class)
class PttJobsTest {
    /**
     * Read on each use, so it refers to the current test's application.
     */
    private val app: Application get() = RuntimeEnvironment.getApplication()
    /**
     * Every service started by join, kept so deliverStop and tearDown can destroy them.
     */
    private val services = ArrayList<ServiceController<PttForegroundService>>()
    /**
     * Rooms opened as other devices, disconnected in tearDown.
     */
    private val peers = ArrayList<Room>()
    /**
     * Set by signIn; the field-role path of openRadio needs it and fails on !! when no sign-in
     * came first.
     */
    private var shell: RaceVibeActivity? = null

    @Before
    fun setUp() {
        StubBackend.reset()
        // Process singletons outlive a test's application: start each test without a shift and
        // with a registry built on this test's application.
        PttShiftRuntime.deactivate()
        // The field is private, so it is cleared by reflection; if the field is renamed,
        // getDeclaredField throws NoSuchFieldException here.
        PttAccountOperationsRegistry::class.java.getDeclaredField("runtime").apply { isAccessible = true }
            .set(PttAccountOperationsRegistry, null)
        // Granted up front, so steps that switch the microphone run with RECORD_AUDIO held.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    }

    @After
    fun tearDown() {
        peers.forEach { it.disconnect() }
        services.forEach { it.destroy() }
        // The shift's close ends with its media detach: no room stays joined for the next test.
        awaitMain { PttLiveRuntime.closing?.isCompleted ?: true }
    }

    @Test
    fun confirmedStaffChoosesChannelAndJoinsWithMicrophoneOff() {
        signIn(Lead)
        val radio = openRadio()
        assertTrue(radio.withText(string(R.string.staff_radio_role_staff)).isNotEmpty())
        assertTrue(radio.withText(string(R.string.staff_radio_role_confirmed)).isNotEmpty())
        // The second channel is listen-only; choosing it marks it selected.
        radio.clickText(string(R.string.staff_radio_channel_open))
        val room = join(radio)
        advanceUntil { PttLiveRuntime.snapshot().state == PttLiveState.LISTENING }
        // The room URL ends with the event id and the chosen channel's ref, so the listen-only
        // channel is the one joined.
        assertEquals("wss://ptt.example/rtc/$Event/channel_medic_watch", room.url)
        assertFalse(room.localParticipant.isMicrophoneEnabled())
        // The token grants no publishing on this channel.
        assertEquals(false, room.localParticipant.permissions?.canPublish)
        // The server's session for the lead is ACTIVE once joined.
        assertEquals("ACTIVE", session(Lead).getString("state"))
        assertTrue(radio.withText(string(R.string.staff_radio_state_listen_only)).isNotEmpty())
    }

    @Test
    fun pressingTalkGrantsTheFloorAndReleasingFreesIt() {
        signIn(Lead)
        val radio = openRadio()
        val room = join(radio)
        press(radio, MotionEvent.ACTION_DOWN)
        // No virtual time passes: the token's publish grant opens the microphone without the 1.5 s permission wait.
        awaitMain { PttLiveRuntime.snapshot().state == PttLiveState.TRANSMITTING }
        assertTrue(room.localParticipant.isMicrophoneEnabled())
        // The server records this session as the floor holder.
        assertTrue(session(Lead).getBoolean("holds_floor"))
        advanceUntil { radio.withText(string(R.string.staff_radio_state_transmitting)).isNotEmpty() }
        press(radio, MotionEvent.ACTION_UP)
        // Release frees the floor on the server first; the microphone is checked off only after
        // that.
        advanceUntil { !session(Lead).getBoolean("holds_floor") }
        assertFalse(room.localParticipant.isMicrophoneEnabled())
        advanceUntil { PttLiveRuntime.snapshot().state == PttLiveState.LISTENING }
    }

    @Test
    fun anotherHolderMakesTheRequestWaitUntilItsLeaseRunsOut() {
        signIn(Lead)
        val radio = openRadio()
        val room = join(radio)
        // A second staff member on the same channel, on another device, takes the floor and talks.
        val account = JSONObject(StubBackend.call("POST", "/v1/auth/login", """{"email":"$Marshal","password":"radio-marshal-2026"}"""))
        // Opens a PTT session on the same channel under a separate device ref; the reply carries a
        // session token and LiveKit credentials.
        val opened = ptt("POST", "/v1/ptt/sessions", account.getString("session_token"),
            """{"channel_ref":"channel_course_ops","device_ref":"device_android_peer0000","event_id":"$Event"}""")
        val token = opened.getString("session_token")
        // The request ref is request_ followed by 32 characters; the floor was idle, so it is
        // GRANTED.
        assertEquals("GRANTED", ptt("POST", "/v1/ptt/floor/request", token, """{"request_ref":"request_${"a".repeat(32)}"}""").getString("state"))
        // Kept in peers, so tearDown disconnects it.
        val peer = LiveKit.create(app).also(peers::add)
        runBlocking {
            peer.connect(opened.getString("livekit_url"), opened.getString("livekit_token"))
            peer.localParticipant.setMicrophoneEnabled(true)
        }
        // Both rooms are connected to the same URL, listed in join order, so the peer shares the
        // lead's channel.
        assertEquals(listOf(room, peer), Room.connectedRooms(room.url!!))
        // Waits until the talker's name appears prefixed by PttGlyph.
        advanceUntil { radio.withText(PttGlyph.prefixing("Marshal")).isNotEmpty() }
        assertTrue(radio.withText(string(R.string.staff_radio_state_receiving_named)).isNotEmpty())
        assertEquals(PttFloorStatus.HELD_BY_OTHER, PttLiveRuntime.snapshot().floor)

        // The screen's button does not press while the channel is held; the key's request is denied.
        press(radio, MotionEvent.ACTION_DOWN)
        // Idling runs queued work without moving virtual time; the state must still be LISTENING.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(PttLiveState.LISTENING, PttLiveRuntime.snapshot().state)
        press(radio, MotionEvent.ACTION_UP)
        // The hard key still sends a floor request; the server refuses it, which leaves
        // CHANNEL_BUSY.
        app.sendBroadcast(xcoverKey(XCoverPttIntentParser.KeyActionDown))
        advanceUntil { PttLiveRuntime.snapshot().state == PttLiveState.CHANNEL_BUSY }
        assertFalse(room.localParticipant.isMicrophoneEnabled())
        assertFalse(session(Lead).getBoolean("holds_floor"))
        app.sendBroadcast(xcoverKey(XCoverPttIntentParser.KeyActionUp))

        // The holder stops renewing: once its lease has run out the floor is free again.
        StubBackend.call("POST", "/__stub/clock", """{"advance_ms":10001}""")
        assertEquals("IDLE", ptt("GET", "/v1/ptt/floor", token, null).getString("state"))
        // The app's view of the floor follows once its timers run in virtual time.
        advanceUntil { PttLiveRuntime.snapshot().floor == PttFloorStatus.IDLE }
        press(radio, MotionEvent.ACTION_DOWN)
        advanceUntil { PttLiveRuntime.snapshot().state == PttLiveState.TRANSMITTING }
        assertTrue(session(Lead).getBoolean("holds_floor"))
        press(radio, MotionEvent.ACTION_UP)
        advanceUntil { !session(Lead).getBoolean("holds_floor") }
    }

    @Test
    fun xcoverKeyStartsAndStopsTalking() {
        signIn(Lead)
        val room = join(openRadio())
        app.sendBroadcast(xcoverKey(XCoverPttIntentParser.KeyActionDown))
        advanceUntil { PttLiveRuntime.snapshot().state == PttLiveState.TRANSMITTING }
        assertTrue(room.localParticipant.isMicrophoneEnabled())
        // Another key's report is ignored.
        app.sendBroadcast(xcoverKey(XCoverPttIntentParser.KeyActionUp).putExtra(XCoverPttIntentParser.KeyCodeExtra, 1016))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(room.localParticipant.isMicrophoneEnabled())
        app.sendBroadcast(xcoverKey(XCoverPttIntentParser.KeyActionUp))
        // A key-up carrying PttKeyCode releases the floor.
        advanceUntil { !session(Lead).getBoolean("holds_floor") }
        assertFalse(room.localParticipant.isMicrophoneEnabled())
    }

    @Test
    fun leavingClosesTheSessionEvenUnderAnOperationsFailure() {
        signIn(Lead)
        val room = join(openRadio())
        // A network blip as the screen is opened again: the error and Retry show above the shift,
        // which keeps its talk button and Leave.
        StubBackend.call("POST", "/__stub/offline", """{"offline":true}""")
        // The operations load fails while offline, which leaves the network error on the screen.
        val radio = openRadio(fromFieldRole = false)
        // Back online before leaving, so the close call can reach the server.
        StubBackend.call("POST", "/__stub/offline", """{"offline":false}""")
        assertTrue(radio.withText(string(R.string.staff_radio_error_network_unavailable)).isNotEmpty())
        assertTrue(radio.withText(string(R.string.staff_radio_talk_hint)).isNotEmpty())
        radio.clickText(string(R.string.staff_radio_leave))
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The screen asked to stop the service; deliverStop hands that request over.
        deliverStop()
        // The media detaches once the close call has answered.
        advanceUntil { !room.isConnected }
        assertEquals("CLOSED", session(Lead).getString("state"))
        // Leaving also ends the shift's input.
        assertFalse(PttShiftRuntime.inputSnapshot().active)
        // Retry reloads the operations; with the shift ended, the screen offers Join again.
        radio.clickText(string(R.string.staff_radio_retry))
        advanceUntil { radio.withText(string(R.string.staff_radio_join)).isNotEmpty() }
    }

    @Test
    fun signingOutClosesTheSessionThenStopsTheShift() {
        val shell = signIn(Lead)
        val room = join(openRadio())
        // The logout control is on the MY tab.
        shell.showTab(AppShellTab.MY)
        shell.window.decorView.clickText(string(R.string.account_logout))
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        deliverStop()
        awaitMain { shell.session.state == AccountSessionState.SignedOut }
        // The close went out while the bearer still held.
        assertEquals("CLOSED", session(Lead).getString("state"))
        assertFalse(room.isConnected)
        assertFalse(PttShiftRuntime.inputSnapshot().active)
    }

    @Test
    fun revokedAccessStopsTheShift() {
        val shell = signIn(Lead)
        join(openRadio())
        // Revokes the shell's bearer on the server, so its next authenticated call is refused.
        StubBackend.call("POST", "/__stub/sessions/revoke", """{"session_token":"${shell.session.authenticatedToken()}"}""")
        val radio = openRadio(fromFieldRole = false)
        // Reopening the screen meets the revoked session and shows the invalid-session error.
        assertTrue(radio.withText(string(R.string.staff_radio_error_invalid_session)).isNotEmpty())
        // The screen then asks to stop the service, which ends the shift.
        deliverStop()
        assertFalse(PttShiftRuntime.inputSnapshot().active)
    }

    @Test
    fun radioStaysShutWithoutAStaffRoleOrDeployment() {
        signIn(Volunteer)
        var radio = openRadio(fromFieldRole = false)
        // A member without a staff role gets the volunteer view and no Join.
        assertTrue(radio.withText(string(R.string.staff_radio_volunteer_title)).isNotEmpty())
        assertTrue(radio.withText(string(R.string.staff_radio_join)).isEmpty())
        radio = openRadio("JEJU-TRAIL-2026", fromFieldRole = false)
        // For an event without a deployment for this member, the not-deployed error shows.
        assertTrue(radio.withText(string(R.string.staff_radio_error_not_deployed)).isNotEmpty())
    }

    /**
     * Launches a new shell, signs in with the member's password from Passwords and records the
     * shell for openRadio; getValue throws for an email not in the map.
     */
    private fun signIn(email: String): RaceVibeActivity = launchApp().also { launched ->
        launched.signIn(email, Passwords.getValue(email))
        // The state is the assertion message, so a failed sign-in reports the state it reached.
        assertTrue("${launched.session.state}", launched.session.state is AccountSessionState.SignedIn)
        shell = launched
    }

    /**
     * Opens the radio as the program does, from the STAFF tab's field-role screen (or, where that
     * screen offers no radio, by the intent it would send), and waits for the operations context.
     */
    private fun openRadio(eventId: String = Event, fromFieldRole: Boolean = true): View {
        val intent = if (fromFieldRole) {
            val shell = shell!!
            // The STAFF tab is shown only once the staff credential is present.
            awaitMain { shell.staff.hasStaffCredential() }
            shell.showTab(AppShellTab.STAFF)
            // Robolectric records started activities without launching them, so the field-role
            // screen is built from the intent the shell recorded.
            val role = Robolectric.buildActivity(StaffFieldRoleActivity::class.java, shadowOf(shell).nextStartedActivity)
                .setup().get()
            role.window.decorView.clickText(string(R.string.staff_field_role_open_radio))
            // The role screen's radio button records the intent that opens StaffRadioActivity.
            shadowOf(role).nextStartedActivity
        } else {
            StaffRadioActivity.intent(app, eventId)
        }
        val activity = Robolectric.buildActivity(StaffRadioActivity::class.java, intent).setup().get()
        val root = activity.window.decorView
        // Waits until the shared registry has finished loading for this event, so callers see its
        // settled state.
        awaitMain { PttAccountOperationsRegistry.get(app).states.value.let { !it.loading && it.eventId == eventId } }
        return root
    }

    /** Joins, runs the service the screen started, and returns its room once connected. */
    private fun join(radio: View): Room {
        radio.clickText(string(R.string.staff_radio_join))
        val started = shadowOf(app).nextStartedService
        assertEquals(PttForegroundService::class.java.name, started.component?.className)
        // The service the screen requested is created here and given onStartCommand with flags 0
        // and start id 1.
        services += Robolectric.buildService(PttForegroundService::class.java, started).create().startCommand(0, 1)
        // The latest room LiveKit created is taken as the service's room.
        val room = LiveKit.lastCreatedRoom!!
        // Also waits for an IDLE floor, so each test starts from a known floor state.
        advanceUntil { room.isConnected && PttLiveRuntime.snapshot().floor == PttFloorStatus.IDLE }
        return room
    }

    /** Hands the screen's or shell's stop request to the service, as the system does. */
    private fun deliverStop() {
        // Idling first lets the pending stop request be recorded.
        shadowOf(Looper.getMainLooper()).idle()
        // Drains every recorded stop; the radio service must be among them.
        val stopped = generateSequence { shadowOf(app).nextStoppedService }.map { it.component?.className }.toList()
        assertTrue("$stopped", PttForegroundService::class.java.name in stopped)
        services.forEach { it.destroy() }
        // Cleared after destroying, so tearDown does not destroy these services again.
        services.clear()
    }

    private fun press(radio: View, action: Int) {
        // The talk control is found by its hint text and must be unique.
        val talk = radio.withText(string(R.string.staff_radio_talk_hint)).single()
        val now = SystemClock.uptimeMillis()
        // A single-point event at (1,1), with the same down and event time; only the action
        // differs between press and release.
        talk.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1f, 1f, 0))
    }

    /**
     * A hard-key report for the PTT key; the type says whether it is a down or an up.
     */
    private fun xcoverKey(type: Int) = Intent(XCoverPttIntentParser.HardKeyReportAction)
        .putExtra(XCoverPttIntentParser.KeyCodeExtra, XCoverPttIntentParser.PttKeyCode)
        .putExtra(XCoverPttIntentParser.KeyReportTypeExtra, type)

    /** The member's latest session as the stand-in sees it. */
    private fun session(email: String): JSONObject =
        JSONObject(StubBackend.call("GET", "/__stub/ptt/sessions?email=$email")).getJSONArray("sessions").let {
            // Takes the last entry as the latest; with an empty list the index is -1 and
            // getJSONObject throws JSONException.
            it.getJSONObject(it.length() - 1)
        }

    /**
     * A direct call to the PTT service; a body is written only when non-null, so a GET sends none.
     * Any non-2xx answer fails the test, and the reply is parsed as JSON.
     */
    private fun ptt(method: String, path: String, bearer: String, body: String?): JSONObject {
        val connection = java.net.URL("https://ptt.example$path").openConnection() as java.net.HttpURLConnection
        connection.requestMethod = method
        connection.setRequestProperty("Authorization", "Bearer $bearer")
        if (body != null) {
            connection.doOutput = true
            connection.outputStream.use { it.write(body.toByteArray()) }
        }
        check(connection.responseCode in 200..299) { "$path answered ${connection.responseCode}" }
        return JSONObject(connection.inputStream.use { it.readBytes().toString(Charsets.UTF_8) })
    }

    /** Runs the main looper forward in virtual time, so the controller's timers fire, until [condition] holds. */
    private fun advanceUntil(condition: () -> Boolean) {
        // The 15 s deadline is wall-clock time, separate from the virtual time the looper
        // advances.
        val deadline = System.currentTimeMillis() + 15_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "condition not met in time; live ${PttLiveRuntime.snapshot()}" }
            // Each pass moves virtual time by 250 ms; the short real sleep gives work on other
            // threads time to finish.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
            Thread.sleep(10)
        }
    }

    private fun string(id: Int) = app.getString(id)

    private companion object {
        const val Event = "HAN-RIVER-NIGHT-2026"
        const val Lead = "radio.lead@racevibe.example"
        const val Marshal = "radio.marshal@racevibe.example"
        const val Volunteer = "demo.runner@racevibe.example"
        val Passwords = mapOf(Lead to "radio-lead-2026", Marshal to "radio-marshal-2026", Volunteer to "race-demo-2026")
    }
}

/*
 * Drives the launched RaceVibeActivity under Robolectric to check the cheer tab for a signed-in
 * supporter. It covers searching and following runners, composing and sending cheers, the follow
 * limit and unfollowing. It also covers restoring the session after a relaunch and the cached view
 * when the server cannot be reached. Each test starts from a reset StubBackend and a fresh launch,
 * then usually reaches the event through openCheerEvent, which signs in, switches tab and waits
 * for the open-availability text. Server-side conditions such as the clock and offline mode are
 * changed with StubBackend.call on its /__stub paths, between UI steps.
 */
package com.privitec.racevibe.app

import android.view.View
import android.widget.EditText
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Issue 8: the CHEER tab of the launched activity, as a signed-in supporter, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class CheerJobsTest {
    /**
     * Reassigned by launch, so after a relaunch inside a test every helper works on the new
     * activity.
     */
    private lateinit var activity: RaceVibeActivity
    /**
     * A getter evaluated on each use, so it reads the decor view of whatever activity is current.
     */
    private val root: View get() = activity.window.decorView

    @Before
    fun start() {
        // The reset comes before launch, so the activity's first calls meet a freshly reset
        // backend.
        StubBackend.reset()
        launch()
    }

    @Test
    fun searchFollowAndWatchARunner() {
        openCheerEvent()
        follow("Minji", "Minji Kim")
        // await passes only once all three status texts are on screen together.
        await("Progress 35%", "Last checkpoint: Mapo Bridge", "Racing · Up to date")
        // The counter is its label followed by count/limit: one followed runner out of ten.
        await("${text(R.string.cheer_following_count)} 1/10")
    }

    @Test
    fun sendACheerAndRefreshItsStatus() {
        openCheerEvent()
        // Yuna's start is 30 minutes away on the stand-in's clock, so her cheer waits.
        follow("Yuna", "Yuna Jung")
        root.clickText(text(R.string.cheer_compose_action))
        composer().setText("Go Yuna, you can do it!")
        root.clickText(text(R.string.cheer_compose_submit))
        // Accepted but WAITING: the cheer is held because the runner has not started yet.
        await(text(R.string.cheer_submit_accepted), "WAITING")
        // Moves the backend clock 1,860,000 ms, which is 31 minutes, past the start 30 minutes
        // away, so the held cheer can be released.
        StubBackend.call("POST", "/__stub/clock", """{"advance_ms":1860000}""")
        // The composer's refresh comes before the page's.
        root.withText(text(R.string.cheer_submit_refresh)).first().performClick()
        await("RELEASED")
        // After the release the composer is emptied, so its text reads as an empty string.
        assertEquals("", composer().text.toString())
    }

    @Test
    fun anEmptyCheerIsRefusedWithItsMessage() {
        openCheerEvent()
        follow("Minji", "Minji Kim")
        root.clickText(text(R.string.cheer_compose_action))
        composer().setText("   ")
        // Text of only spaces keeps the send button disabled; single() also fails if more than one
        // send button exists.
        assertFalse(root.withText(text(R.string.cheer_compose_submit)).single().isEnabled)
        // What the send button would pass; the coordinator refuses it before any call.
        activity.submitCheer(ref("2107"), "   ")
        // The refusal shows both the error title and the input-error message.
        await(text(R.string.cheer_error_title), text(R.string.cheer_error_input))
    }

    @Test
    fun anUncertainSendIsRetried() {
        openCheerEvent()
        follow("Minji", "Minji Kim")
        root.clickText(text(R.string.cheer_compose_action))
        composer().setText("Keep going!")
        // With the backend offline the send cannot be confirmed, so the composer reports an
        // uncertain result and offers Retry.
        StubBackend.call("POST", "/__stub/offline", """{"offline":true}""")
        root.clickText(text(R.string.cheer_compose_submit))
        await(text(R.string.cheer_submit_uncertain))
        StubBackend.call("POST", "/__stub/offline", """{"offline":false}""")
        root.clickText(text(R.string.cheer_submit_retry))
        // Once back online, the retried cheer is accepted and its status reads RELEASED.
        await(text(R.string.cheer_submit_accepted), "RELEASED")
    }

    @Test
    fun anEleventhFollowIsRefused() {
        // The follow list is filled through the API before the cheer screen opens, so the UI
        // starts at the limit.
        val token = signIn()
        listOf("2107", "F055", "2111", "2115", "2120", "2123", "2126", "2130", "2134", "2138").forEach {
            // Each follow posts the public ref that ref derives from the bib; any status other
            // than 200 stops the test in api.
            api("POST", "/v1/supporter/events/$Event/follows", """{"public_ref":"${ref(it)}"}""", token)
        }
        // Sign-in already happened above for the token, so it is skipped here.
        openCheerEvent(signIn = false)
        await("${text(R.string.cheer_following_count)} 10/10")
        search("Chaewon", "Chaewon Oh")
        root.clickText(text(R.string.cheer_follow))
        // Waits for exactly two views with the limit message after the eleventh follow is refused.
        awaitMain { root.withText(text(R.string.home_supporter_limit)).size == 2 }
        // The count stays 10/10, so the refused runner was not added.
        await("${text(R.string.cheer_following_count)} 10/10")
    }

    @Test
    fun unfollowARunner() {
        openCheerEvent()
        follow("Hana", "Hana Lee")
        root.withText(text(R.string.cheer_unfollow)).first().performClick()
        // With the only followed runner removed, the empty-list text shows and the count drops to
        // 0/10.
        await(text(R.string.cheer_following_empty), "${text(R.string.cheer_following_count)} 0/10")
    }

    @Test
    fun homeShowsTheFollowedRunnerAfterARestart() {
        openCheerEvent()
        follow("Minji", "Minji Kim")
        root.clickText(text(R.string.app_tab_home))
        await(text(R.string.home_supporter_section), EventName, "레이스 시작됨")
        // A new launch restores the stored session and reads the mirrored status back for the home card.
        val accountRef = activity.signedInAccountRef()
        activity.finish()
        launch()
        // An equal account ref after the relaunch shows that the session came back without a new
        // sign-in.
        assertEquals(accountRef, activity.signedInAccountRef())
        // The event list must load again before home can show the supporter card.
        awaitMain { activity.events.events().any { it.summary.eventId == Event } }
        root.clickText(text(R.string.app_tab_home))
        await(text(R.string.home_supporter_section), EventName)
    }

    @Test
    fun theCachedFollowsShowWhileTheServerIsUnreachable() {
        openCheerEvent()
        follow("Minji", "Minji Kim")
        StubBackend.call("POST", "/__stub/offline", """{"offline":true}""")
        // A manual refresh while offline fails and falls back to the cached follows.
        root.clickText(text(R.string.cheer_refresh))
        await(text(R.string.cheer_offline), "Minji Kim", text(R.string.cheer_availability_cached))
        // The runner's line carries the stale-tracking label in place of a live status.
        assertTrue(root.withText("Racing · ${text(R.string.cheer_tracking_stale)}").isNotEmpty())
        // Both cards tell the saved state, and no checkpoint was saved.
        assertEquals(2, root.withText(text(R.string.cheer_offline)).size)
        // None of the texts that need live data show: no open availability, no locked title and no
        // waiting checkpoint.
        assertTrue(listOf(R.string.cheer_availability_open, R.string.cheer_locked_title, R.string.cheer_checkpoint_waiting)
            .all { root.withText(text(it)).isEmpty() })
    }

    private fun launch() {
        activity = launchApp()
    }

    /**
     * Signs in as the supporter, waits until the event list contains Event, and returns the bearer
     * for direct API calls; !! fails the test if no token was stored.
     */
    private fun signIn(): String {
        activity.signIn(Supporter, "cheer-demo-2026")
        awaitMain { activity.events.events().any { it.summary.eventId == Event } }
        return activity.session.authenticatedToken()!!
    }

    private fun openCheerEvent(signIn: Boolean = true) {
        if (signIn) signIn()
        root.clickText(text(R.string.app_tab_cheer))
        // The event entry is labelled with its name and the live-status text, joined by a middle
        // dot.
        root.clickText("$EventName · ${text(R.string.cheer_event_status_live)}")
        await(text(R.string.cheer_availability_state_open))
    }

    private fun search(query: String, name: String) {
        // The search field is found by its hint; single() fails if none or several fields match.
        root.descendants().filterIsInstance<EditText>().single { it.hint == text(R.string.cheer_search_hint) }.setText(query)
        root.clickText(text(R.string.cheer_search_action))
        await(name)
    }

    private fun follow(query: String, name: String) {
        search(query, name)
        root.clickText(text(R.string.cheer_follow))
        // The compose action only appears for a followed runner, so its presence marks the follow
        // as done.
        await(text(R.string.cheer_compose_action))
    }

    private fun composer(): EditText =
        root.descendants().filterIsInstance<EditText>().single { it.hint == text(R.string.cheer_compose_hint) }

    /**
     * Every text must be present at the same time; how long to retry is left to awaitMain.
     */
    private fun await(vararg texts: String) = awaitMain { texts.all { root.withText(it).isNotEmpty() } }

    private fun text(id: Int): String = activity.getString(id)

    /** A supporter call as the app makes it, for preparing follows. */
    private fun api(method: String, path: String, body: String, token: String) {
        val connection = URL("https://auth.app.example$path").openConnection() as HttpURLConnection
        connection.requestMethod = method
        connection.setRequestProperty("Authorization", "Bearer $token")
        connection.doOutput = true
        connection.outputStream.use { it.write(body.toByteArray()) }
        // Any answer other than 200 fails the setup with the method, path and code.
        check(connection.responseCode == 200) { "$method $path answered ${connection.responseCode}" }
    }

    /** The registry's public ref of a bib (stubs/data/seed.json, "cheer"). */
    private fun ref(bib: String): String =
        "rvpub_" + MessageDigest.getInstance("SHA-256").digest("$Event:$bib".toByteArray())
            .joinToString("") { "%02x".format(it) }.take(24)

    private companion object {
        const val Supporter = "demo.supporter@racevibe.example"
        // Used both as the server's event id and as part of each ref's hash input.
        const val Event = "HAN-RIVER-NIGHT-2026"
        const val EventName = "Han River Night Run 2026"
    }
}

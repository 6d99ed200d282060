/*
 * Walks a runner through verification and race preparation on RaceVibeActivity against
 * StubBackend. It covers bib and last-four checks, the public-progress consent, course download
 * with its cached fallback, the start gate's permission step, and event access opened by
 * verification. Each test resets the stub and launches the app. signInAndOpenEvent then signs in,
 * waits for the account catalog and opens an event's detail, while enter and verify fill in and
 * submit the verification dialog. Setup grants no permissions, so after verification the gate
 * stops at location permission.
 */
package com.privitec.racevibe.app

import android.Manifest
import android.app.Dialog
import android.view.View
import android.widget.EditText
import android.widget.Switch
import java.security.Security
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class RunnerJobsTest {
    private lateinit var activity: RaceVibeActivity
    private val root: View get() = activity.window.decorView

    @Before
    fun launch() {
        StubBackend.reset()
        activity = launchApp()
    }

    @Test
    fun aRunnerVerifiesWithBibAndLastFourAndShowsOnTheDetailHomeAndMy() {
        signInAndOpenEvent()
        verify("2107", "4821")
        assertShown(text(R.string.runner_role_verified), "Bib 2107 · Half Marathon")
        awaitMain {
            // Verification also stores a drop credential for this event and account, whose key
            // starts with "rvdrop_".
            androidRunnerDropCredentialStore(activity, EventId).load(EventId, activity.signedInAccountRef()!!)
                ?.runnerDropKey?.startsWith("rvdrop_") == true
        }
        root.clickText(text(R.string.app_root_home))
        assertShown("Bib 2107", "Half Marathon")
        root.clickText(text(R.string.app_root_my))
        assertShown(text(R.string.my_runner_verified))
    }

    @Test
    fun aWrongLastFourIsRefusedWithItsMessage() {
        signInAndOpenEvent()
        // 4822 differs from the correct 4821 by one digit.
        val dialog = enter("2107", "4822")
        awaitMain { dialog.window!!.decorView.withText(text(R.string.runner_verification_error_failed)).isNotEmpty() }
        // The dialog stays open for a retry and no identity is stored.
        assertTrue(dialog.isShowing)
        assertNull(activity.runner.identity(EventId))
    }

    @Test
    fun theVisibilityCardTurnsPublicProgressOffAndOnAndTheLastAnswerPrefillsTheNextVerification() {
        signInAndOpenEvent()
        // Never answered before, the consent defaults to sharing.
        verify("2107", "4821")
        assertShown(text(R.string.runner_visibility_state_visible))
        turnOff()
        root.clickText(text(R.string.runner_visibility_turn_on))
        assertShown(text(R.string.runner_visibility_state_visible))
        turnOff()
        // Back leaves the detail. Seoul is unverified, so its dialog has to take the consent state
        // from the last answer given for the other event.
        @Suppress("DEPRECATION") activity.onBackPressed()
        openEvent(Seoul)
        root.clickText(text(R.string.runner_role_check))
        val panel = ShadowDialog.getLatestDialog().window!!.decorView
        val share = panel.descendants().filterIsInstance<Switch>().single()
        // The switch is read only once it is enabled, after the dialog has loaded.
        awaitMain { share.isEnabled }
        assertFalse(share.isChecked)
        assertTrue(panel.withText(text(R.string.runner_public_progress_off)).isNotEmpty())
    }

    @Test
    fun theCourseDownloadsAndWithTheServerUnreachableTheCachedCopyServes() {
        signInAndOpenEvent()
        verify("2107", "4821")
        assertShown(text(R.string.runner_course_current))
        val first = activity.runner.preparedCourse(EventId)!!
        assertEquals(RunnerCourseProvenance.CURRENT_VERIFIED, first.provenance)
        // The downloaded course package holds 2110 track points.
        assertEquals(2110, RunnerCourseAssetIntegrity.trackPointCount(first.file.readBytes()))
        StubBackend.call("POST", "/__stub/offline", """{"offline":true}""")
        var second: RunnerCoursePreparedAsset? = null
        // prepareCourse answers through a callback, so the test waits until the callback has run.
        activity.runner.prepareCourse(EventId) { second = it }
        awaitMain { second != null }
        assertEquals(RunnerCourseProvenance.PREVIOUS_VERIFIED, second!!.provenance)
        // Offline, the previously verified copy is served from the same file.
        assertEquals(first.file, second!!.file)
        assertShown(text(R.string.runner_course_previous), text(R.string.runner_course_retry))
        assertEquals(mapOf(EventId to "HAN-RIVER-NIGHT-2026-21K"), activity.runner.preparedCourseIds())
    }

    @Test
    fun theStartGateNamesTheMissingLocationPermissionUntilItIsGranted() {
        signInAndOpenEvent()
        // Before verification the gate names role proof rather than permission.
        assertEquals(RunnerStartBlocker.ROLE_PROOF_REQUIRED, activity.runner.startGate(EventId).blocker)
        verify("2107", "4821")
        assertShown(text(R.string.runner_course_current), text(R.string.race_start_blocked_permission))
        assertEquals(RunnerStartBlocker.LOCATION_PERMISSION_REQUIRED, activity.runner.startGate(EventId).blocker)
        val allow = root.withText(text(R.string.runner_permission_grant_short)).first()
        // The button's description reads the row label, the item, then the button's own text,
        // joined by ", ".
        assertEquals(text(R.string.runner_permission_row_accessibility) + ", " + text(R.string.runner_permission_item_location) + ", " + allow.text, allow.contentDescription)
        allow.performClick()
        assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in shadowOf(activity).lastRequestedPermission.requestedPermissions)
        shadowOf(activity.application).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.POST_NOTIFICATIONS,
        )
        // The result arrays are empty, yet the screen must turn ready, so readiness has to follow
        // the permissions that are now granted.
        activity.onRequestPermissionsResult(shadowOf(activity).lastRequestedPermission.requestCode, arrayOf(), intArrayOf())
        assertShown(text(R.string.runner_race_ready), text(R.string.runner_permission_all_granted))
        assertTrue(activity.runner.startGate(EventId).ready)
    }

    @Test
    fun aBibVerifiedForAnEventWithoutAccessOpensItToTheAccountAndStaysAfterARestart() {
        signInAndOpenEvent(Seoul)
        verify("A1042", "7315")
        @Suppress("DEPRECATION") activity.onBackPressed()
        // Back on the catalog, the event's row now shows account access.
        awaitMain { (root.withText(Seoul).first().parent as View).withText(text(R.string.event_catalog_account_access)).isNotEmpty() }
        // A fresh activity is launched without resetting the stub, and the identity for that event
        // id must be present again.
        activity = launchApp()
        awaitMain { activity.runner.identity("SEOUL-SPRING-2027") != null }
    }

    private fun signInAndOpenEvent(name: String = EventName) {
        activity.signIn("demo.runner@racevibe.example", "race-demo-2026")
        // Waits for the signed-in catalog before opening an event.
        awaitMain { activity.events.accountState() == EventCatalogLoadState.READY }
        root.clickText(text(R.string.app_root_events))
        openEvent(name)
    }

    private fun openEvent(name: String) {
        awaitMain { root.withText(name).isNotEmpty() }
        (root.withText(name).first().parent as View).clickText(text(R.string.event_catalog_open_detail))
        // An unverified detail shows the role-required card.
        assertShown(text(R.string.runner_role_required))
    }

    /** The card's two-step withdrawal. */
    private fun turnOff() {
        root.clickText(text(R.string.runner_visibility_turn_off))
        root.clickText(text(R.string.runner_visibility_turn_off_confirm))
        assertShown(text(R.string.runner_visibility_detail_hidden))
    }

    /** Opens the verification dialog, enters bib and last four with the consent, and submits. */
    private fun enter(bib: String, last4: String): Dialog {
        root.clickText(text(R.string.runner_role_check))
        val dialog = ShadowDialog.getLatestDialog()
        val panel = dialog.window!!.decorView
        // Fields are filled only once enabled and are found by their hints; the consent toggle is
        // clicked before submitting.
        awaitMain { panel.descendants().filterIsInstance<EditText>().all { it.isEnabled } }
        panel.descendants().filterIsInstance<EditText>().first { it.hint == text(R.string.runner_verification_bib_hint) }.setText(bib)
        panel.descendants().filterIsInstance<EditText>().first { it.hint == text(R.string.runner_verification_last4_hint) }.setText(last4)
        panel.clickText(text(R.string.runner_verification_consent_toggle))
        panel.clickText(text(R.string.runner_verification_submit))
        // The dialog is returned open, so callers can check either that it closed or which error
        // it shows.
        return dialog
    }

    private fun verify(bib: String, last4: String) {
        val dialog = enter(bib, last4)
        awaitMain { !dialog.isShowing }
    }

    private fun text(id: Int): String = activity.getString(id)

    /**
     * Waits for each text in turn.
     */
    private fun assertShown(vararg texts: String) = texts.forEach { text -> awaitMain { root.withText(text).isNotEmpty() } }

    private companion object {
        const val EventId = "HAN-RIVER-NIGHT-2026"
        const val EventName = "Han River Night Run 2026"
        const val Seoul = "Seoul Spring Marathon 2027"
    }
}

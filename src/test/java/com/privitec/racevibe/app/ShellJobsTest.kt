/*
 * Robolectric tests of RaceVibeActivity's shell: tab switching and back navigation, launch and new
 * intents, the first-run introduction, the version gate, the retry of a failed session check, and
 * announcement popups. Each test starts from StubBackend's seed state and sets the server's
 * behaviour through /__stub/ control calls before launching. The activity is then launched through
 * launch(), and its view tree and Robolectric's ShadowDialog record of shown dialogs are read.
 * Because the session check, version check and fetches finish asynchronously, each assertion waits
 * through awaitMain or settle() rather than reading state immediately after an action.
 */
package com.privitec.racevibe.app

import android.app.Dialog
import android.content.Intent
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ShellJobsTest {
    /**
     * Runs before every test, so /__stub/ changes such as offline mode, version policy and
     * announcements made by one test never reach the next.
     */
    @Before
    fun resetStandIn() = StubBackend.reset()

    /**
     * A null intent builds the activity as the launcher does. setup() drives it through create,
     * start and resume, and settle() then waits until the stored session is checked and the
     * worker's queued start work has been applied on the main thread.
     */
    private fun launch(intent: Intent? = null): ActivityController<RaceVibeActivity> =
        Robolectric.buildActivity(RaceVibeActivity::class.java, intent).setup().also { controller -> controller.get().settle() }

    /**
     * Routes to the View helper through the dialog's decor view, so a dialog button is found by
     * its shown text exactly like an activity's.
     */
    private fun Dialog.clickText(text: String) = window!!.decorView.clickText(text)

    @Test
    fun tabsBackAndRestoreAfterRecreation() {
        val controller = launch()
        val activity = controller.get()
        val root = activity.window.decorView
        assertTrue(root.withText(activity.getString(R.string.app_root_home)).isNotEmpty())
        // clickText waits for the tab label to be shown before clicking, so this cannot race the
        // tab bar's first layout.
        root.clickText(activity.getString(R.string.app_tab_events))
        assertEquals(AppShellTab.EVENTS, activity.navigation.selectedTab)
        assertTrue(root.withText(activity.getString(R.string.app_root_events)).isNotEmpty())

        // recreate() destroys the activity and builds a new instance from its saved state, as a
        // rotation would; the selected tab must survive that round trip.
        controller.recreate()
        // The new instance restarts its own session check, so it is settled again before
        // navigation state is read.
        val recreated = controller.get().also { it.settle() }
        assertEquals(AppShellTab.EVENTS, recreated.navigation.selectedTab)
        @Suppress("DEPRECATION")
        recreated.onBackPressed()
        assertEquals(AppShellTab.HOME, recreated.navigation.selectedTab)
        @Suppress("DEPRECATION")
        recreated.onBackPressed()
        assertTrue(recreated.isFinishing)
    }

    @Test
    fun launchIntentOpensItsTabAndANewIntentSwitches() {
        // The radio's notification on a cold start, with a staff session stored: MY, then the radio.
        launchApp().signIn("radio.marshal@racevibe.example", "radio-marshal-2026")
        // Both extras go on one intent: the tab to select and the staff screen to open on top of
        // it.
        val open = Intent().putExtra(RaceVibeLaunchIntent.EXTRA_OPEN_TAB, "my")
            .putExtra(RaceVibeLaunchIntent.EXTRA_STAFF_DETAIL, "radio")
        val controller = launch(open)
        assertEquals(AppShellTab.MY, controller.get().navigation.selectedTab)
        // The radio screen is started after the shell's start work completes, so the test waits
        // until a started activity is queued.
        awaitMain { shadowOf(controller.get()).peekNextStartedActivity() != null }
        // nextStartedActivity removes the queued intent, so anything queued later is a second
        // start.
        assertEquals(StaffRadioActivity::class.java.name, shadowOf(controller.get()).nextStartedActivity.component?.className)
        // A recreate restores the shell and opens the radio no second time.
        controller.recreate()
        // Two settles give any deferred open a second chance to appear before the check that none
        // did.
        repeat(2) { controller.get().settle() }
        assertEquals(null, shadowOf(controller.get()).peekNextStartedActivity())
        // newIntent delivers the intent to the running instance instead of building a new one; the
        // tab must switch in place.
        controller.newIntent(Intent().putExtra(RaceVibeLaunchIntent.EXTRA_OPEN_TAB, "cheer"))
        assertEquals(AppShellTab.CHEER, controller.get().navigation.selectedTab)
        // Only root tabs open from outside; staff stays where it was.
        controller.newIntent(Intent().putExtra(RaceVibeLaunchIntent.EXTRA_OPEN_TAB, "staff"))
        assertEquals(AppShellTab.CHEER, controller.get().navigation.selectedTab)
    }

    @Test
    fun introShowsOnFirstRunOnlyAndReplaysOnRequest() {
        val first = launch().get()
        // getLatestDialog is the most recently shown dialog, which on a first launch must be the
        // introduction.
        val intro = ShadowDialog.getLatestDialog()
        assertTrue(intro is AppIntroDialog && intro.isShowing)
        intro.clickText(first.getString(R.string.app_intro_skip))
        assertFalse(intro.isShowing)

        // The same test's second launch sees the first-run state left by the skip. The count below
        // covers every dialog shown in this test, so it stays at 1 only if no new introduction
        // opened.
        val second = launch().get()
        assertEquals(1, ShadowDialog.getShownDialogs().count { it is AppIntroDialog })
        second.replayAppIntro()
        val replay = ShadowDialog.getLatestDialog()
        // A replay must build a fresh dialog, not reshow the dismissed one.
        assertTrue(replay is AppIntroDialog && replay !== intro && replay.isShowing)
    }

    @Test
    fun versionGateBlocksAndOpensTheStore() {
        // The policy is posted before launch so the start's version check sees it. The test
        // expects this minimum build to block the built app.
        StubBackend.call("POST", "/__stub/version-policy", """{"mode":"REQUIRED","minimum_supported_build":17,"latest_build":17,"message":"Please update RaceVibe."}""")
        val activity = launch().get()
        val root = activity.window.decorView
        // The gate's message comes from the policy body, and the check is asynchronous, hence the
        // wait.
        awaitMain { root.withText("Please update RaceVibe.").isNotEmpty() }
        // The first run's introduction does not open over the gate.
        assertTrue(ShadowDialog.getShownDialogs().none { it is AppIntroDialog })
        // The HOME tab label being absent shows the tab bar is not reachable behind the gate.
        assertTrue(root.withText(activity.getString(R.string.app_tab_home)).isEmpty())
        root.clickText(activity.getString(R.string.version_policy_open_store))
        // The store button's intent is taken off Robolectric's started-activity queue and checked
        // as a VIEW of the store page.
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://play.google.com/store/apps/details?id=com.privitec.racevibe", opened.dataString)
    }

    @Test
    fun aPopupHeldBackByTheVersionGateShowsWhenRetryLiftsTheGate() {
        // A first launch only to skip the introduction, so that the later popup is held back by
        // the gate alone, not by the introduction.
        launch().get().let { ShadowDialog.getShownDialogs().first { d -> d is AppIntroDialog }.clickText(it.getString(R.string.app_intro_skip)) }
        StubBackend.call("POST", "/__stub/version-policy", """{"mode":"REQUIRED","minimum_supported_build":17,"latest_build":17,"message":"Please update RaceVibe."}""")
        StubBackend.call("POST", "/__stub/announcements", popupNotice)
        val activity = launch().get()
        awaitMain { activity.window.decorView.withText("Please update RaceVibe.").isNotEmpty() }
        // While the gate stands, the notice must not surface even though it is published.
        assertTrue(ShadowDialog.getShownDialogs().none { it is AnnouncementPopupDialog })
        // Mode NONE lifts the gate on the server side; only the retry tap makes the app check
        // again.
        StubBackend.call("POST", "/__stub/version-policy", """{"mode":"NONE","minimum_supported_build":1,"latest_build":16}""")
        activity.window.decorView.clickText(activity.getString(R.string.version_policy_retry))
        awaitMain { ShadowDialog.getShownDialogs().any { it is AnnouncementPopupDialog } }
    }

    @Test
    fun homeTryAgainChecksTheStoredSessionAgainAfterAFailedCheck() {
        // The first launch stores a signed-in session for the next launch to restore.
        launchApp().signIn("demo.runner@racevibe.example", "race-demo-2026")
        // With the server offline, the second launch's check of the stored session ends in Failed.
        StubBackend.call("POST", "/__stub/offline", """{"offline":true}""")
        val activity = launchApp()
        assertTrue(activity.session.state is AccountSessionState.Failed)
        StubBackend.call("POST", "/__stub/offline", """{"offline":false}""")
        // The retry must check the stored session again, since the session reaches SignedIn
        // without a new sign-in.
        activity.window.decorView.clickText(activity.getString(R.string.home_retry))
        awaitMain { activity.session.state is AccountSessionState.SignedIn }
    }

    @Test
    fun popupShowsOnceAndItsAcknowledgementsReachTheStandIn() {
        StubBackend.call("POST", "/__stub/announcements", popupNotice)
        val controller = launch()
        // Popups wait while the first-run introduction is up, also across a turn of the device.
        awaitMain { controller.get().session.state == AccountSessionState.SignedOut }
        // Recreating while the introduction is up checks that the hold on popups survives the new
        // instance.
        controller.recreate()
        val first = controller.get().also { it.settle() }
        awaitMain { first.session.state == AccountSessionState.SignedOut }
        assertTrue(ShadowDialog.getShownDialogs().none { it is AnnouncementPopupDialog })
        // last picks the introduction shown by the recreated instance, not the one from before the
        // recreate.
        ShadowDialog.getShownDialogs().last { it is AppIntroDialog }.clickText(first.getString(R.string.app_intro_skip))
        awaitMain { ShadowDialog.getShownDialogs().any { it is AnnouncementPopupDialog } }
        val popup = ShadowDialog.getShownDialogs().first { it is AnnouncementPopupDialog }
        popup.clickText(first.getString(R.string.announcement_popup_confirm))
        // Acknowledgements are sent off the main thread, so the test polls the server until both
        // have arrived.
        awaitMain {
            JSONObject(StubBackend.call("GET", "/__stub/announcement-acks"))
                .getJSONArray("acknowledgements").length() == 2
        }
        val actions = JSONObject(StubBackend.call("GET", "/__stub/announcement-acks"))
            .getJSONArray("acknowledgements").let { list -> (0 until list.length()).map { list.getJSONObject(it).getString("action") } }
        // One confirm tap yields two records, in order: the popup was opened, then dismissed.
        assertEquals(listOf("OPENED", "DISMISSED"), actions)

        // The ledger remembers the popup, so the next start shows none.
        val shownBefore = ShadowDialog.getShownDialogs().count { it is AnnouncementPopupDialog }
        val next = launch()
        // The start's restore, then its fetch, finish on the one worker thread.
        repeat(2) { awaitMain { true }; next.get().worker.submit {}.get() }
        // One last idle applies the fetch's result on the main thread before counting.
        awaitMain { true }
        assertEquals(shownBefore, ShadowDialog.getShownDialogs().count { it is AnnouncementPopupDialog })
        // Back in the foreground the app fetches again and shows a notice published meanwhile.
        StubBackend.call("POST", "/__stub/announcements", popupNotice.replace("shelltest000001", "shelltest000002"))
        // Stopping and restarting the activity brings it back to the foreground; the resume must
        // trigger a fresh announcement fetch.
        next.pause().stop().restart().resume()
        awaitMain { ShadowDialog.getShownDialogs().count { it is AnnouncementPopupDialog } == shownBefore + 1 }
    }

    /**
     * The notice every popup test posts. Only its id suffix is varied, and the last test does so
     * to publish a second notice.
     */
    private val popupNotice = """{"notice_id":"rvnotice_shelltest000001","revision":1,"notice_type":"POPUP",
        "audience":{"scope":"GLOBAL"},"priority":500,"title":"Course change",
        "body":"The finish area moved to the park entrance.","deeplink":null,
        "starts_at_ms":1767225600000,"ends_at_ms":4102444800000,"repeat_after_ms":null}"""
}

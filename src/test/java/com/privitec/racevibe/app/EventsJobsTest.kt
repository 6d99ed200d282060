/*
 * Exercises the events catalog of RaceVibeActivity under Robolectric: listing and searching public
 * events, status filter chips, redeeming invitation codes, and the detail page with courses,
 * checkpoints and elevation. Each test starts from a reset StubBackend and a fresh launch.
 * openEvents waits until the public catalog is READY, and signIn waits until the account catalog
 * is, so no check runs against a half-loaded list. The invitation dialog is reached through
 * ShadowDialog, and on-screen checks go through assertShown, which waits for each text in turn.
 */
package com.privitec.racevibe.app

import android.view.View
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class EventsJobsTest {
    private lateinit var activity: RaceVibeActivity
    /**
     * Evaluated on each use, so it always reads the current activity's decor view.
     */
    private val root: View get() = activity.window.decorView

    @Before
    fun launch() {
        StubBackend.reset()
        activity = launchApp()
    }

    @Test
    fun catalogListsPublicEventsAndSearchNarrowsIt() {
        openEvents()
        assertShown(HanRiver, Seoul, Jeju)
        // The invite-only event is not listed before any invitation is redeemed.
        assertTrue(root.withText(Harbor).isEmpty())
        val hint = activity.getString(R.string.event_catalog_search_hint)
        // The first typed letter rebuilds the search field, so this reference is kept to detect
        // that rebuild.
        val typed = field(hint).apply { requestFocus(); setText("j") }
        // Passes once the first field with the hint is a different EditText instance from the one
        // typed into.
        awaitMain { field(hint) !== typed }
        // The rebuilt field keeps the focus, so the rest of the word reaches the search.
        (root.findFocus() as EditText).append("eju")
        awaitMain { root.withText(HanRiver).isEmpty() }
        assertShown(Jeju)
        assertTrue(root.withText(Seoul).isEmpty())
        // Shown again, the catalog refreshes; a failed refresh keeps the list under the offline banner.
        StubBackend.call("POST", "/__stub/offline", """{"offline":true}""")
        root.clickText(activity.getString(R.string.app_tab_home))
        root.clickText(activity.getString(R.string.app_tab_events))
        // The earlier filtered result is still listed under the offline banner.
        assertShown(activity.getString(R.string.event_catalog_offline), Jeju)
    }

    @Test
    fun filterChipKeepsOnlyThatStatus() {
        openEvents()
        root.clickText(activity.getString(R.string.event_catalog_filter_finished))
        assertShown(Jeju)
        // The finished chip hides both live and upcoming events.
        assertTrue(root.withText(HanRiver).isEmpty() && root.withText(Seoul).isEmpty())
        root.clickText(activity.getString(R.string.event_catalog_filter_live))
        assertShown(HanRiver)
        // Jeju is gone once live is chosen, so the finished filter no longer applies.
        assertTrue(root.withText(Jeju).isEmpty())
    }

    @Test
    fun redeemingAnInvitationAddsTheInviteOnlyEventAndAWrongCodeShowsItsError() {
        signIn()
        openEvents()
        // Signed in but not yet invited, the invite-only event is still absent.
        assertTrue(root.withText(Harbor).isEmpty())
        val sheet = openInvitation()
        // A code the backend does not accept shows the rejected message, and the sheet stays open.
        redeem(sheet, "abcd efgh jkmn pqrs", activity.getString(R.string.event_invitation_rejected))
        // Letters the code alphabet lacks are reformatted, not refused: O is 0 and L is 1.
        redeem(sheet, "rvcr-ew27-harb-ron1", activity.getString(R.string.event_invitation_granted))
        // The same code typed in uppercase, without separators and with 0, counts as already
        // redeemed, so these spellings resolve to one code.
        redeem(sheet, "RVCREW27HARBR0N1", activity.getString(R.string.event_invitation_duplicate))
        sheet.clickText(activity.getString(R.string.event_invitation_close))
        assertShown(Harbor)
        assertShown(activity.getString(R.string.event_catalog_hidden_invite))
        // The stored entry is flagged hiddenInvitation as well as being labelled on screen.
        assertTrue(activity.events.events().any { it.summary.eventId == "HARBOR-CREW-2027" && it.hiddenInvitation })
    }

    @Test
    fun anEventOpensItsCoursesCheckpointsAndElevationAndBackReturnsToEvents() {
        openEvents()
        openDetail(Seoul)
        // Texts from the seeded marathon's course title, a checkpoint and its time.
        assertShown("Full Marathon · 42.195 km", "Jamsil Bridge", "2/2", "13:30")
        assertShown(activity.getString(R.string.event_detail_cutoff_absent))
        val chart = root.descendants().filterIsInstance<ElevationProfileView>().single()
        // The elevation chart must carry a non-empty content description.
        assertTrue(chart.contentDescription.isNotEmpty())
        // The cast fails the test if detailPage returns some other page type.
        assertNotNull((activity.events.detailPage("SEOUL-SPRING-2027") as EventDetailView).runnerPreparationAnchor)
        // The back control is found by its content description.
        root.descendants().first { it.contentDescription == activity.getString(R.string.event_detail_back) }.performClick()
        awaitMain { !activity.navigation.showingDetail }
        // Leaving the detail returns to the EVENTS tab.
        assertEquals(AppShellTab.EVENTS, activity.navigation.selectedTab)
        assertShown(Jeju)

        // A course without a technical baseline has no profile; system back leaves the detail too.
        openDetail(HanRiver)
        // A cutoff past midnight shows its time followed by the next-day label.
        assertShown("00:10 · " + activity.getString(R.string.event_detail_cutoff_next_day))
        // Choosing the 5K course switches the detail to that course.
        root.clickText("5K Fun Run")
        assertShown(activity.getString(R.string.event_detail_elevation_unavailable))
        assertTrue(root.descendants().none { it is ElevationProfileView })
        @Suppress("DEPRECATION") activity.onBackPressed()
        // Checked with no waiting, so leaving through system back takes effect within
        // onBackPressed.
        assertFalse(activity.navigation.showingDetail)
        assertEquals(AppShellTab.EVENTS, activity.navigation.selectedTab)
    }

    @Test
    fun theAppReviewEventShowsItsBundledCourse() {
        signIn()
        openEvents()
        val sheet = openInvitation()
        // This code unlocks the review event, whose detail is then opened by name.
        redeem(sheet, "APPR-EV1E-W202-6XYZ", activity.getString(R.string.event_invitation_granted))
        sheet.clickText(activity.getString(R.string.event_invitation_close))
        openDetail("App Review Demo Run")
        // The course title with its distance and the course's checkpoint labels.
        assertShown("Review 10K · 10.0 km", "출발", "도착")
        assertTrue(root.descendants().any { it is ElevationProfileView })
    }

    private fun openEvents() {
        root.clickText(activity.getString(R.string.app_root_events))
        // Blocks until the public catalog has finished loading, so checks see the full list.
        awaitMain { activity.events.publicState() == EventCatalogLoadState.READY }
    }

    private fun signIn() {
        activity.signIn("demo.runner@racevibe.example", "race-demo-2026")
        // Waits for the account-scoped catalog, which is what holds invite-only events.
        awaitMain { activity.events.accountState() == EventCatalogLoadState.READY }
    }

    private fun openInvitation(): View {
        root.clickText(activity.getString(R.string.event_invitation_open))
        // The invitation sheet is the latest dialog; its window's decor view is the root for its
        // field and buttons.
        return ShadowDialog.getLatestDialog().window!!.decorView
    }

    private fun redeem(sheet: View, code: String, expected: String) {
        // The sheet holds exactly one text field; setText replaces any code typed earlier.
        sheet.descendants().filterIsInstance<EditText>().single().setText(code)
        sheet.clickText(activity.getString(R.string.event_invitation_submit))
        // The result is looked up on the sheet, since it shows inside the dialog.
        awaitMain { sheet.withText(expected).isNotEmpty() }
    }

    /** Clicks "open detail" on the card of the event named [name], then waits for the page. */
    private fun openDetail(name: String) {
        awaitMain { root.withText(name).isNotEmpty() }
        // The card is the name view's parent, so the open action clicked belongs to that event and
        // not to another card.
        val card = root.withText(name).first().parent as View
        card.clickText(activity.getString(R.string.event_catalog_open_detail))
        // The overview heading appearing marks the detail page as shown.
        awaitMain { root.withText(activity.getString(R.string.event_detail_overview_section)).isNotEmpty() }
    }

    private fun field(hint: String): EditText =
        root.descendants().filterIsInstance<EditText>().first { it.hint?.toString() == hint }

    /**
     * Each text is awaited separately, so they need not all be on screen at the same moment.
     */
    private fun assertShown(vararg texts: String) = texts.forEach { text -> awaitMain { root.withText(text).isNotEmpty() } }

    private companion object {
        const val HanRiver = "Han River Night Run 2026"
        const val Seoul = "Seoul Spring Marathon 2027"
        const val Jeju = "Jeju Trail Challenge 2026"
        const val Harbor = "Busan Harbor Crew Run 2027"
    }
}

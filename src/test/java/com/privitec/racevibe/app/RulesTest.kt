/*
 * Exercises the app's policy objects directly, with hand-built inputs and no screens or server:
 * announcement popups, the app version policy, cheer text, shell navigation, race exit and screen
 * route, the runner start gate, staff claim input, PttControlFaultPolicy and account session
 * tickets. Most cases sit at an edge: one step either side of a limit, malformed input that yields
 * null, or which of several blockers or outcomes wins when more than one applies. Each test stands
 * alone, and state carries only through the values it passes along itself, such as ledgers, routes
 * and tickets.
 */
package com.privitec.racevibe.app

import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the jobs rest on, through the branches the job tests don't reach. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    /**
     * Only id, type, priority and repeat delay vary between notices; every other field is fixed,
     * and the key's second part is always 1.
     */
    private fun notice(id: String, type: AnnouncementType, priority: Int, repeatAfterMs: Long? = null) =
        AnnouncementNotice(AnnouncementKey(id, 1), type, priority, "t", "b", null, 0, 100_000, repeatAfterMs)

    @Test
    fun announcementPopupPolicy() {
        val a = notice("a", AnnouncementType.POPUP, 1)
        val b = notice("b", AnnouncementType.POPUP, 1)
        val urgent = notice("c", AnnouncementType.URGENT_POPUP, 5, repeatAfterMs = 5_000)
        val banner = notice("d", AnnouncementType.BANNER, 9)
        val empty = AnnouncementLedger()
        val policy = AnnouncementPopupPolicy
        // The urgent popup wins though it is listed third, and the banner is never chosen despite
        // having the highest priority.
        assertEquals(urgent, policy.next(listOf(b, a, urgent, banner), empty, 10_000, deferred = false))
        // deferred = true holds back every popup, the urgent one included.
        assertNull(policy.next(listOf(b, a, urgent), empty, 10_000, deferred = true))
        // With equal priorities a is picked though b is listed first, so list order does not
        // decide.
        assertEquals(a, policy.next(listOf(b, a), empty, 10_000, deferred = false))
        // A plain popup yields once opened or dismissed.
        val openedA = policy.record(empty, a, AnnouncementAckAction.OPENED, 10_000)
        assertEquals(b, policy.next(listOf(b, a), openedA, 10_000, deferred = false))
        val dismissedB = policy.record(openedA, b, AnnouncementAckAction.DISMISSED, 10_000)
        assertNull(policy.next(listOf(b, a), dismissedB, 10_000, deferred = false))
        // An urgent popup shows again only after repeat_after_ms, never on a clock that went back.
        val seen = policy.record(empty, urgent, AnnouncementAckAction.OPENED, 10_000)
        // Opened at 10_000 with repeat 5_000: the notice stays hidden at 14_999 and shows again
        // from exactly 15_000.
        assertFalse(policy.canPresent(urgent, seen, 14_999))
        assertTrue(policy.canPresent(urgent, seen, 15_000))
        // 9_000 lies before the recorded open, so it stays hidden.
        assertFalse(policy.canPresent(urgent, seen, 9_000))
        // Reopening keeps the first open time; each key and action is queued once.
        val reopened = policy.record(seen, urgent, AnnouncementAckAction.OPENED, 20_000)
        val closed = policy.record(reopened, urgent, AnnouncementAckAction.DISMISSED, 21_000)
        // The entry keeps the first open at 10_000 and also holds the dismissal at 21_000 and the
        // reopen at 20_000.
        assertEquals(AnnouncementLedgerEntry(urgent.key, 10_000, 21_000, 20_000), closed.entry(urgent.key))
        assertEquals(1, closed.entries.size)
        // The reopen is not queued again: the outbox holds one OPENED and one DISMISSED receipt.
        assertEquals(
            listOf(
                AnnouncementAckReceipt(urgent.key, AnnouncementAckAction.OPENED, 10_000),
                AnnouncementAckReceipt(urgent.key, AnnouncementAckAction.DISMISSED, 21_000),
            ),
            closed.outbox,
        )
    }

    /**
     * Builds a valid policy body, and edit changes it before it is serialised, so each case
     * departs from the valid one in a single way; the etag is "rvver_" followed by 64 hex
     * characters.
     */
    private fun versionBody(edit: JSONObject.() -> Unit = {}): String = JSONObject()
        .put("schema_version", 1).put("platform", "ANDROID")
        .put("minimum_supported_version", "1.0.0").put("minimum_supported_build", 16)
        .put("latest_version", "1.2.0").put("latest_build", 30)
        .put("mode", "REQUIRED")
        .put("store_url", "https://play.google.com/store/apps/details?id=com.privitec.racevibe")
        .put("message", "Please update").put("updated_at_ms", 1_700_000_000_000L)
        .put("etag", "rvver_" + "0123456789abcdef".repeat(4))
        .apply(edit).toString()

    private fun decode(text: String) = AppVersionPolicyDecoder.decode(text.toByteArray())

    @Test
    fun appVersionPolicyDecoder() {
        val policy = decode(versionBody())!!
        assertEquals(AppUpdateMode.REQUIRED, policy.mode)
        assertEquals(AppBuildIdentity.parse("1.0.0", 16), policy.minimum)
        // A null message refuses the whole body rather than decoding it without a message.
        assertNull(decode(versionBody { put("message", JSONObject.NULL) }))
        assertNull(decode(versionBody { put("store_url", "https://play.google.com/store/apps/details?id=com.other.app") }))
        // The same path and app id on another host are refused, so the host is checked as well as
        // the id.
        assertNull(decode(versionBody { put("store_url", "https://evil.example/store/apps/details?id=com.privitec.racevibe") }))
        // replaceFirst puts a second mode key, with NONE, ahead of the real one; a body with that
        // duplicate key is refused.
        assertNull(decode(versionBody().replaceFirst("{", "{\"mode\":\"NONE\",")))
        // 16.0 given for the integer build field is refused.
        assertNull(decode(versionBody().replace("\"minimum_supported_build\":16", "\"minimum_supported_build\":16.0")))
        // Only a build below the minimum must update; the version decides before the build.
        assertTrue(policy.requiresUpdate(AppBuildIdentity.parse("1.0.0", 15)!!))
        assertTrue(policy.requiresUpdate(AppBuildIdentity.parse("0.9.9", 99)!!))
        // Matching the minimum exactly is enough, and a newer version passes even at build 1.
        assertFalse(policy.requiresUpdate(AppBuildIdentity.parse("1.0.0", 16)!!))
        assertFalse(policy.requiresUpdate(AppBuildIdentity.parse("1.0.1", 1)!!))
    }

    @Test
    fun cheerMessageNormalize() {
        assertEquals("Go Mia!", CheerMessagePolicy.normalize("  Go Mia!\t "))
        assertNull(CheerMessagePolicy.normalize(" \n "))
        // The limit applies after trimming: 282 characters, two of them spaces, pass as 280.
        assertEquals(280, CheerMessagePolicy.normalize(" " + "x".repeat(280) + " ")!!.length)
        assertNull(CheerMessagePolicy.normalize("x".repeat(281)))
        // Inner line breaks and NUL characters refuse the message rather than being stripped.
        assertNull(CheerMessagePolicy.normalize("Go\nMia"))
        assertNull(CheerMessagePolicy.normalize("Go\u0000Mia"))
    }

    @Test
    fun appShellNavigationPolicy() {
        val policy = AppShellNavigationPolicy
        val fromCheer = policy.openEventDetail(AppShellNavigationState(AppShellTab.CHEER), "city-run-2025")!!
        // Opening from CHEER lands on EVENTS, with the detail shown and EVENTS, not CHEER, as the
        // return tab.
        assertEquals(AppShellNavigationState(AppShellTab.EVENTS, "city-run-2025", AppShellTab.EVENTS), fromCheer)
        assertNull(policy.openEventDetail(AppShellNavigationState(AppShellTab.HOME), "not a slug"))
        val fromMy = policy.openEventDetail(AppShellNavigationState(AppShellTab.MY), "city-run-2025")!!
        // Back steps detail, then its tab, then HOME, then nothing.
        val tab = policy.back(fromMy)
        assertEquals(AppShellNavigationState(AppShellTab.MY), tab)
        assertEquals(AppShellNavigationState(AppShellTab.HOME), policy.back(tab!!))
        assertNull(policy.back(AppShellNavigationState(AppShellTab.HOME)))
        // A saved detail whose id fails the slug check restores onto its return tab, without detail.
        assertEquals(AppShellNavigationState(AppShellTab.MY), policy.restore("detail", "../etc", "my"))
        assertEquals(
            AppShellNavigationState(AppShellTab.EVENTS, "city-run-2025", AppShellTab.EVENTS),
            policy.restore("detail", "city-run-2025", "cheer"),
        )
        // An unknown saved tab restores to HOME.
        assertEquals(AppShellNavigationState(AppShellTab.HOME), policy.restore("staff", null, null))
    }

    @Test
    fun raceExitAndScreenRoute() {
        val drain = RunnerTrackingLifecyclePhase.FINAL_DRAIN_PENDING
        // With 1_000 as the second argument, the button shows from 16_000, 15_000 later, but not
        // at 15_999.
        assertFalse(RaceExitPolicy.showsExitButton(drain, 1_000, 15_999))
        assertTrue(RaceExitPolicy.showsExitButton(drain, 1_000, 16_000))
        // A time earlier than that value, 500, and a missing value both show the button.
        assertTrue(RaceExitPolicy.showsExitButton(drain, 1_000, 500))
        assertTrue(RaceExitPolicy.showsExitButton(drain, null, 2_000))
        val route = RaceScreenRoute()
        // Leaving at 2_000, before the button would show, keeps the race screen.
        route.leaveToHome(drain, 1_000, 2_000)
        assertTrue(route.presentsRaceScreen(presentsRaceMode = true))
        // Leaving during ACTIVE hands over to the persistent bar.
        route.leaveToHome(RunnerTrackingLifecyclePhase.ACTIVE)
        assertTrue(route.presentsPersistentBar(presentsRaceMode = true))
        route.activityDidStart()
        // A start straight after leaving keeps the shell; only a stop followed by a start brings
        // the race screen back.
        assertFalse(route.showsRaceScreen)
        route.activityDidStop()
        route.activityDidStart()
        assertTrue(route.showsRaceScreen)
        // A restore after the stop cancels the pending return.
        route.activityDidStop()
        route.restore(showsRaceScreen = false)
        route.activityDidStart()
        assertFalse(route.showsRaceScreen)
    }

    @Test
    fun runnerStartGateNamesFirstBlocker() {
        // An account ref is "rvacct_" plus 64 characters; identity(account) binds the runner to
        // this signed-in account.
        val account = "rvacct_" + "a".repeat(64)
        val signedIn = AccountSessionState.SignedIn(AccountSummary(account, "r@x.example", "R", Long.MAX_VALUE))
        fun identity(ref: String, eventId: String = "city-run-2025") =
            ScopedRunnerIdentity(ref, RunnerIdentity(eventId, "City Run", "full", "Full", "101", 1, null))
        // A real temp file is used, because a course whose file is missing counts as not prepared.
        val file = File.createTempFile("course", ".bin").apply { deleteOnExit() }
        val course = RunnerCoursePreparedAsset(file, "v1.2", RunnerCourseProvenance.CURRENT_VERIFIED)
        val ready = RunnerLocationPermissionState.READY_FOR_FOREGROUND_SERVICE
        fun blocker(
            state: AccountSessionState = signedIn,
            scoped: ScopedRunnerIdentity? = identity(account),
            prepared: RunnerCoursePreparedAsset? = course,
            permission: RunnerLocationPermissionState = ready,
        ) = RunnerStartGate.evaluate(state, scoped, prepared, permission).blocker
        assertEquals(
            RunnerStartBlocker.SIGN_IN_REQUIRED,
            blocker(AccountSessionState.SignedOut, null, null, RunnerLocationPermissionState.OPEN_APP_SETTINGS),
        )
        // An identity bound to another account ranks ahead of the missing course.
        assertEquals(RunnerStartBlocker.ROLE_PROOF_REQUIRED, blocker(scoped = identity("rvacct_" + "b".repeat(64)), prepared = null))
        // A package version containing a space is refused in the same way as a missing file.
        assertEquals(RunnerStartBlocker.COURSE_NOT_PREPARED, blocker(prepared = course.copy(packageVersion = "v 1")))
        assertEquals(RunnerStartBlocker.COURSE_NOT_PREPARED, blocker(prepared = course.copy(file = File(file.path + ".gone"))))
        assertEquals(
            RunnerStartBlocker.LOCATION_SERVICES_DISABLED,
            blocker(permission = RunnerLocationPermissionState.LOCATION_SERVICES_DISABLED),
        )
        assertEquals(
            RunnerStartBlocker.LOCATION_PERMISSION_REQUIRED,
            blocker(permission = RunnerLocationPermissionState.OPEN_APP_SETTINGS),
        )
        assertEquals(
            RunnerStartBlocker.NOTIFICATION_PERMISSION_REQUIRED,
            blocker(permission = RunnerLocationPermissionState.NEEDS_NOTIFICATION_PERMISSION),
        )
        // An empty event id in the identity is not accepted as role proof.
        assertEquals(RunnerStartBlocker.ROLE_PROOF_REQUIRED, blocker(scoped = identity(account, eventId = "")))
        assertEquals(
            RunnerStartGateResult(ready = true, blocker = null),
            RunnerStartGate.evaluate(signedIn, identity(account), course, ready),
        )
    }

    @Test
    fun staffClaimPolicy() {
        // Input is trimmed and uppercased, and a V- prefix with four digits is accepted.
        assertEquals("SS-123", StaffClaimPolicy.staffLoginId(" ss-123 "))
        assertEquals("V-0042", StaffClaimPolicy.staffLoginId("v-0042"))
        // Two or seven digits are refused, as are an unknown prefix and non-ASCII digits.
        assertNull(StaffClaimPolicy.staffLoginId("SS-12"))
        assertNull(StaffClaimPolicy.staffLoginId("SS-1234567"))
        assertNull(StaffClaimPolicy.staffLoginId("X-123"))
        assertNull(StaffClaimPolicy.staffLoginId("SS-١٢٣"))
        assertEquals("1234", StaffClaimPolicy.last4(" 1234 "))
        assertNull(StaffClaimPolicy.last4("12a4"))
        // Dashes and underscores are dropped and letters are uppercased.
        assertEquals("ABCDEFGHJK", StaffClaimPolicy.claimCode("abcd-efgh_jk"))
        // "oil 234" becomes "011234": o maps to 0, i and l map to 1, and the space is dropped.
        assertEquals("011234", StaffClaimPolicy.claimCode("oil 234"))
        // "ABC123" is refused while "011234", of the same length, passes. A U, an eleventh
        // character or a full-width letter each refuse a code.
        assertNull(StaffClaimPolicy.claimCode("ABC123"))
        assertNull(StaffClaimPolicy.claimCode("ABCDEFGHJU"))
        assertNull(StaffClaimPolicy.claimCode("ABCDEFGHJKM"))
        assertNull(StaffClaimPolicy.claimCode("ＡBCDEFGHJK"))
        // Three digits of last four block submission, while a dashed claim code still passes.
        assertFalse(StaffClaimPolicy.canSubmit("SS-123", "123", "ABCDEFGHJK"))
        assertTrue(StaffClaimPolicy.canSubmit("SS-123", "1234", "ABCDE-FGHJK"))
    }

    @Test
    fun pttControlFaultPolicy() {
        val policy = PttControlFaultPolicy
        for (code in listOf("LAB_AUTH_REJECTED", "ACCOUNT_AUTH_REJECTED", "BEARER_REQUIRED")) {
            // A 401 with any of these three codes means the credential itself is refused.
            assertEquals(PttControlDisposition.CREDENTIAL_REJECTED, policy.disposition(401, code))
        }
        // A 401 with no code or with TOKEN_EXPIRED asks for renewal, as does a 503 with
        // MEDIA_PERMISSION_UNAVAILABLE.
        assertEquals(PttControlDisposition.RENEW, policy.disposition(401, null))
        assertEquals(PttControlDisposition.RENEW, policy.disposition(401, "TOKEN_EXPIRED"))
        assertEquals(PttControlDisposition.RENEW, policy.disposition(503, "MEDIA_PERMISSION_UNAVAILABLE"))
        // Outside those pairings the outcome is transient, even for a 403 that carries
        // BEARER_REQUIRED.
        assertEquals(PttControlDisposition.TRANSIENT, policy.disposition(503, null))
        assertEquals(PttControlDisposition.TRANSIENT, policy.disposition(403, "BEARER_REQUIRED"))
    }

    @Test
    fun accountSessionAuthorityRefusesStaleTicketsAndOtherEpochs() {
        val credential = AccountCredential("rvacct_" + "c".repeat(64), "tok", "a@x.example", "A", Long.MAX_VALUE)
        // An in-memory store, so saves and clears happen only where the test calls them.
        val store = object : AccountCredentialStore {
            var value: AccountCredential? = null
            override fun load() = value
            override fun save(value: AccountCredential) { this.value = value }
            override fun clear() { value = null }
        }
        val authority = AccountSessionAuthority()
        var persisted = 0
        var rolledBack = 0
        val stale = authority.beginRequest()
        val current = authority.beginRequest()
        // Cancelling the older ticket leaves the newer one current.
        authority.cancel(stale)
        assertTrue(authority.isCurrent(current))
        // A cancelled ticket cannot complete: persist never runs and no lease results.
        assertFalse(authority.completeRequest(stale, credential, { persisted++ }, { rolledBack++ }))
        assertEquals(0, persisted)
        // A cancellation during persist rolls the write back and activates nothing.
        assertFalse(authority.completeRequest(current, credential, { authority.cancelRequests() }, { rolledBack++ }))
        assertEquals(1, rolledBack)
        assertNull(authority.lease())
        val ticket = authority.beginRequest()
        assertTrue(authority.completeRequest(ticket, credential, { store.save(credential) }, {}))
        // The lease pairs the account ref with the credential's session epoch.
        val lease = AccountSessionLease(credential.accountRef, credential.sessionEpoch)
        assertEquals(lease, authority.lease())
        assertEquals("A", authority.withActive(lease, store) { it.displayName })
        // A lease of the same account but another epoch is refused everywhere.
        val otherEpoch = AccountSessionLease(credential.accountRef, AccountSessionEpoch.generate())
        assertNull(authority.withActive(otherEpoch, store) { it.displayName })
        assertFalse(authority.revoke(otherEpoch))
        assertEquals(AccountSessionAuthority.RevokeOutcome.NOT_OWNER, authority.revokeAndPurge(otherEpoch, store) {})
        assertEquals(AccountSessionAuthority.CloseOutcome.NOT_OWNER, authority.closeOwned(otherEpoch, store) {})
        val other = credential.copy(sessionEpoch = otherEpoch.sessionEpoch)
        // A credential from another epoch, requested with revokeActive = false, fails to complete
        // and leaves the current lease in place.
        assertFalse(authority.completeRequest(authority.beginRequest(revokeActive = false), other, {}, {}))
        assertEquals(lease, authority.lease())
    }
}

/*
 * Bundles the session, catalog load states, events, runner identities, per-event lifecycle maps,
 * supporter and staff data, and a clock reading into one immutable value for the home projection.
 */
package com.privitec.racevibe.app

data class HomeProjectionInput(
    val session: AccountSessionState,
    val publicState: EventCatalogLoadState,
    val accountState: EventCatalogLoadState,
    val events: List<CatalogEvent>,
    val runnerIdentities: List<ScopedRunnerIdentity>,
    val preparedCourseIds: Map<String, String>,
    val lifecyclePhases: Map<String, RunnerTrackingLifecyclePhase>,
    val lifecycleStartedAtMs: Map<String, Long>,
    val supporterStatus: CachedSupporterRaceStatus?,
    val verifiedStaff: List<HomeVerifiedStaff>,
    val nowMs: Long,
    val participationIncomplete: Boolean = false,
)

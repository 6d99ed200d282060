/*
 * Gathers everything the participation projection reads: the session, events, runner identities,
 * staff entries and an incompleteness flag.
 */
package com.privitec.racevibe.app

data class MyParticipationInput(
    val session: AccountSessionState,
    val events: List<CatalogEvent>,
    val runnerIdentities: List<ScopedRunnerIdentity>,
    val verifiedStaff: List<HomeVerifiedStaff>,
    val participationIncomplete: Boolean,
)

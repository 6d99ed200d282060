/*
 * Holds one account's cached cheer state for an event: availability, follows and runner snapshots.
 */
package com.privitec.racevibe.app

data class CachedSupporterCheer(
    val accountRef: String,
    val eventId: String,
    val availability: CheerAvailability,
    val follows: SupporterFollowSnapshot,
    val runners: List<SupporterRunnerSnapshot>,
)

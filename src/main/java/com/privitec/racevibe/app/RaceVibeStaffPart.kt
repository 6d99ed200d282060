package com.privitec.racevibe.app

internal class RaceVibeStaffPart(private val activity: RaceVibeActivity) {
    fun load(accountRef: String, token: String) = Unit
    fun hasStaffCredential(): Boolean = false
    fun verifiedStaff(): List<HomeVerifiedStaff> = emptyList()
    fun participationIncomplete(): Boolean = false
    fun openStaffSpace() = Unit
    fun openStaffSummary(summary: HomeStaffSummary) = Unit
    fun openRadio() = Unit
    fun purge() = Unit
}

/*
 * Bundles a home page state with an optional account name, optional role summaries and an empty
 * flag.
 */
package com.privitec.racevibe.app

data class HomeProjection(
    val page: HomePageState,
    val accountName: String?,
    val runner: HomeRunnerSummary?,
    val supporter: HomeSupporterSummary?,
    val staff: HomeStaffSummary?,
    val empty: Boolean,
)

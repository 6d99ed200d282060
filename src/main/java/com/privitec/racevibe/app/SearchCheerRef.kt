/*
 * Passes the query string unchanged to RaceVibeActivity.searchCheer on each invocation.
 */
package com.privitec.racevibe.app

internal class SearchCheerRef(private val activity: RaceVibeActivity) : (String) -> Unit {
    override fun invoke(query: String) {
        activity.searchCheer(query)
    }
}

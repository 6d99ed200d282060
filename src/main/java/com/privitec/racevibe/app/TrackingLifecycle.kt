/*
 * Separates legacy tracking from a declared lifecycle whose start, finish and state may each be
 * null.
 */
package com.privitec.racevibe.app

sealed interface TrackingLifecycle {
    data object Legacy : TrackingLifecycle
    data class Declared(
        val startedAtMs: Long?,
        val finishedAtMs: Long?,
        val trackingState: String?,
    ) : TrackingLifecycle
}

/*
 * Four tracking states, declared from pending to finished.
 */
package com.privitec.racevibe.app

enum class TrackingState {
    PENDING,
    CURRENT,
    STALE,
    FINISHED,
}

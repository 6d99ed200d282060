package com.privitec.racevibe.app

import kotlinx.coroutines.delay

/**
 * Waits [waitMs], then renews the session with the same session token.
 * While the controller is transmitting, renewal is postponed and the
 * state is re-polled every 500 ms. Nothing is renewed once the
 * controller is closed.
 */
internal suspend fun runExpiryRenewal(
    controller: PttLiveSessionController,
    credentials: PttSessionCredentials,
    waitMs: Long,
) {
    delay(waitMs)
    // Closure is rechecked on every poll, so closing mid-transmission ends this wait within 500
    // ms.
    while (!controller.closed && controller.current.state == PttLiveState.TRANSMITTING) {
        delay(500L)
    }
    // The controller may close during either wait, so renewal is rechecked here.
    if (!controller.closed) {
        controller.acquireSession(credentials.sessionToken)
    }
}

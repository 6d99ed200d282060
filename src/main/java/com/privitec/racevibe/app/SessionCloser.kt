package com.privitec.racevibe.app

/**
 * Best-effort teardown of the media session and, for an account-authed
 * session, the backend session. Each step's failure is swallowed so the
 * remaining steps still run.
 */
internal class SessionCloser(
    private val controller: PttLiveSessionController,
    private val closingSessionRef: String?,
) {
    suspend fun close() {
        val accountSessionRef = closingSessionRef
        // The backend session is closed only on the account auth path with a known session ref.
        if (
            accountSessionRef != null &&
            controller.configuration.authPath == PttRuntimeAuthPath.ACCOUNT
        ) {
            runCatching { controller.api.closeOwnSession(accountSessionRef) }
        }
        // The microphone is switched off before the room disconnects.
        runCatching { controller.room.localParticipant.setMicrophoneEnabled(false) }
        runCatching { controller.room.disconnect() }
    }
}

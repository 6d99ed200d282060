package com.privitec.racevibe.app

// Derived configuration for an active connect/see/talk session.
class PttRuntimeConfiguration(
    val controlUrl: String,
    val bearer: String,
    val eventId: String?,
    val channelRef: String,
    val deviceRef: String,
    val canSpeak: Boolean,
    val authPath: PttRuntimeAuthPath,
    /** Optional human speaker label for the UI; may be an empty string.
     *  A display label is NOT a credential and toString only reports
     *  whether it is present. */
    val speakerLabel: String? = null,
) {
    // Only an account-bound configuration with a valid event, session token,
    // control URL and opaque refs is usable; the lab path never is.
    val isUsable: Boolean
        get() = runCatching {
            // Any exception thrown by a policy check is caught and reported as unusable, never
            // propagated from the getter.
            val authOk = when (authPath) {
                // A null eventId makes `let` yield null, and null == true is false, so ACCOUNT
                // without an event fails.
                PttRuntimeAuthPath.ACCOUNT ->
                    eventId?.let { PttOperationsPolicy.eventId(it) } == true &&
                        AccountIdentifier.isSessionToken(bearer)
                PttRuntimeAuthPath.LAB -> false
            }
            // Checks short-circuit left to right.
            PttOperationsPolicy.controlUrl(controlUrl) &&
                authOk &&
                PttOperationsPolicy.opaqueRef(channelRef) &&
                PttOperationsPolicy.opaqueRef(deviceRef)
        }.getOrDefault(false)

    // Deliberately omits `bearer` so the token never reaches a log.
    override fun toString(): String =
        "PttRuntimeConfiguration(eventBound=${eventId != null}, canSpeak=$canSpeak, authPath=$authPath, speakerLabel=${if (speakerLabel == null) "none" else "present"})"
}

package com.privitec.racevibe.app

/** Name shown for a cheer whose sender's display name is missing. */
object RunnerCheerSenderPolicy {
    const val Fallback = "응원자"
    /**
     * Only null falls back; an empty or blank name is returned unchanged.
     */
    fun display(senderDisplayName: String?): String = senderDisplayName ?: Fallback
}

package com.privitec.racevibe.app

/**
 * The public-progress consent as its own tri-state: still loading, unavailable, or a stated
 * visibility.
 */
sealed interface RunnerPublicProgressConsent {
    data object Loading : RunnerPublicProgressConsent
    data object Unavailable : RunnerPublicProgressConsent
    /**
     * Only Ready has a wire value, so Loading and Unavailable both send null and cannot be told
     * apart on the wire.
     */
    data class Ready(val visible: Boolean) : RunnerPublicProgressConsent

    /** `true`/`false` when stated; `null` while loading or when the course is unavailable. */
    val wireValue: Boolean?
        get() = (this as? Ready)?.visible

    companion object {
        /** Resolves a contract answer to a ready state; a missing answer counts as visible. */
        fun of(answer: Boolean?): RunnerPublicProgressConsent =
            Ready(visible = answer ?: true)
    }
}

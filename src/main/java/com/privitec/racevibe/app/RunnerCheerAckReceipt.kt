package com.privitec.racevibe.app

/**
 * Local acknowledgement receipt for a cheer; it is not persisted here.
 */
data class RunnerCheerAckReceipt(
    val cheerRef: String,
    val action: RunnerCheerAckAction,
    val occurredAtMs: Long,
) {
    /**
     * Prints only reference, action and time, which hold no cheer text.
     */
    override fun toString(): String =
        "RunnerCheerAckReceipt(cheerRef=$cheerRef, action=$action, occurredAtMs=$occurredAtMs)"
}

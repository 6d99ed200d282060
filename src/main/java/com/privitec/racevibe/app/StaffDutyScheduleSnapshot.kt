package com.privitec.racevibe.app

/** The current schedule plus the server/device clock skew to cancel. */
data class StaffDutyScheduleSnapshot(
    val eventSlug: String,
    val publishedAtMs: Long,
    val expiresAtMs: Long,
    val serverNowMs: Long,
    val blocks: List<StaffDutyScheduleBlock>,
    val receivedAtMs: Long,
) {
    /** Add to the device clock to estimate the server clock. */
    val clockOffsetMs: Long get() = serverNowMs - receivedAtMs

    /**
     * Example: server 10_000 received at 9_000 gives offset 1_000, so device 9_500 becomes 10_500.
     */
    fun correctedNowMs(deviceNowMs: Long): Long = deviceNowMs + clockOffsetMs
}

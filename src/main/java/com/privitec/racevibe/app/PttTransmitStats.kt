package com.privitec.racevibe.app

/** What the local phone believes it sent — a read-only summary over the
 *  transmit history. */
internal data class PttTransmitStats(
    val samples: Int,
    /** Exchanges that were never published. */
    val publishFailures: Int,
    /** Exchanges where the permission wait timed out. */
    val permissionTimeouts: Int,
    val permissionWaitMinMs: Long,
    val permissionWaitMedianMs: Long,
    val permissionWaitMaxMs: Long,
    /** Worst floor-grant exchange. */
    val floorGrantMaxMs: Long,
) {
    companion object {
        fun from(history: List<PttTransmitTiming>): PttTransmitStats? {
            // Empty history gives null, because first() and last() would throw on an empty list.
            if (history.isEmpty()) return null
            val waits = history.map { it.permissionWaitMs }.sorted()
            return PttTransmitStats(
                samples = history.size,
                publishFailures = history.count { !it.published },
                permissionTimeouts = history.count { it.permissionTimedOut },
                permissionWaitMinMs = waits.first(),
                permissionWaitMedianMs = waits[waits.size / 2],
                permissionWaitMaxMs = waits.last(),
                floorGrantMaxMs = history.maxOf { it.floorGrantMs },
            )
        }
    }
}

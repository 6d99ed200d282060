package com.privitec.racevibe.app

/**
 * Raw schedule body bytes, paired with the time they were received.
 */
data class StaffDutyScheduleBody(val bytes: ByteArray, val receivedAtMs: Long) {
    /**
     * Arrays compare by reference by default, so bytes are compared by content; hashCode agrees.
     */
    override fun equals(other: Any?): Boolean =
        other is StaffDutyScheduleBody &&
            bytes.contentEquals(other.bytes) &&
            receivedAtMs == other.receivedAtMs

    override fun hashCode(): Int = 31 * bytes.contentHashCode() + receivedAtMs.hashCode()
}

/*
 * Possible availability states; the decoder permits text cheer only with OPEN.
 */
package com.privitec.racevibe.app

enum class CheerAvailabilityReason {
    OPEN,
    SCHEDULED,
    CLOSED,
    SUSPENDED,
    ROSTER_NOT_READY
}

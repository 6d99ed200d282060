/*
 * Two named schedule caps, NOW and NEXT.
 */
package com.privitec.racevibe.app

enum class StaffDutyScheduleCap {
    NOW,
    NEXT,
}

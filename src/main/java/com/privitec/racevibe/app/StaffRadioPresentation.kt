/*
 * Holds the radio field kind, whether a press is allowed, and any live fault.
 */
package com.privitec.racevibe.app

data class StaffRadioPresentation(
    val kind: StaffRadioFieldKind,
    val permitsPress: Boolean,
    val fault: PttLiveFault? = null,
)

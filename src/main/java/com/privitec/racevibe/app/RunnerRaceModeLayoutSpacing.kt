package com.privitec.racevibe.app

/** Resolved Race Mode spacing band. */
internal data class RunnerRaceModeLayoutSpacing(
    val cardTopDp: Int,
    val blockGapDp: Int,
    val sectionGapDp: Int,
    val statusRowGapDp: Int,
    val statusPaddingDp: Int,
    val stacksStatusTiles: Boolean,
)

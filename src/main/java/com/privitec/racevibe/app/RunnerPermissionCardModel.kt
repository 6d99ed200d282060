/*
 * Card contents are the permission rows, an optional badge and a footnote; allGranted checks every
 * row.
 */
package com.privitec.racevibe.app

data class RunnerPermissionCardModel(
    val rows: List<RunnerPermissionRowModel>,
    val badge: RunnerPermissionBadge?,
    val footnote: RunnerPermissionFootnote,
) {
    val allGranted: Boolean get() = rows.all { it.granted }
}

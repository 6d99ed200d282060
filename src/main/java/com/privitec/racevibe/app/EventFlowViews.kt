/*
 * Scrolls the event detail so that the runner preparation anchor is in view, with room above and
 * below it, and logs each attempt.
 */
package com.privitec.racevibe.app

import android.graphics.Rect
import android.widget.ScrollView

internal const val RaceModeLastSyncTag = "race-mode-last-sync"
internal const val RaceModeCourseChangedTag = "race-mode-course-changed"

internal fun ScrollView.revealRunnerPreparation(
    detailView: EventDetailView,
    gapPx: Int,
    attempt: Int,
): Boolean {
    // A missing anchor, or one not yet laid out (zero width or height), logs -1 and returns false
    // so the caller can retry.
    val anchor = detailView.runnerPreparationAnchor?.takeIf { it.width != 0 && it.height != 0 } ?: run {
        RunnerRaceDiagnostics.reveal(scrollY, -1, false, attempt)
        return false
    }
    val anchorBounds = Rect(0, 0, anchor.width, anchor.height)
    detailView.offsetDescendantRectToMyCoords(anchor, anchorBounds)
    // This reserves space from the anchor's top to the bottom of the detail view, and never less
    // than the anchor itself; with a view height of 2000 and an anchor top of 1500 it is 500.
    val bottomReserve = (detailView.height - anchorBounds.top)
        .coerceAtLeast(anchor.height)
    val revealed = anchor.requestRectangleOnScreen(
        Rect(0, -gapPx, anchor.width, bottomReserve),
        true,
    )
    RunnerRaceDiagnostics.reveal(scrollY, anchor.top, revealed, attempt)
    return revealed
}

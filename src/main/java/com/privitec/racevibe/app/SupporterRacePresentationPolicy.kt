/*
 * Turns a live supporter snapshot or a cached race status into a presentation. The presentation
 * holds a tracking state, a Korean status label, an optional HH:MM:SS clock, and a flag that is
 * true only alongside CURRENT. Both entry points fall back to the neutral pending presentation
 * when identifiers disagree or fail validation, when the tracking state is missing or unknown, or
 * when the timestamps give no plausible duration. Declared lifecycles go through declared(), which
 * gates each state on the reported race status. Live legacy snapshots use status and freshness
 * strings with no clock, while cached legacy entries are always pending.
 */
package com.privitec.racevibe.app

/**
 * Supporter presentation policy.
 *
 * Lifecycle state decides whether timing, current progress, and finished
 * duration may be presented; device time alone never establishes a tracking
 * state.
 */
object SupporterRacePresentationPolicy {
    /**
     * Seven days in milliseconds (604,800,000); a longer active span makes activeElapsed return
     * null, so the caller shows pending.
     */
    private const val maximumPlausibleElapsedMs = 7L * 24 * 60 * 60 * 1_000

    fun present(snapshot: SupporterRunnerSnapshot, nowMs: Long): SupporterRacePresentation {
        // A snapshot whose progress refers to another event, runner, course or status is not
        // trusted for any state.
        if (!associationsMatch(snapshot)) return pending()
        return when (val lifecycle = snapshot.progress.lifecycle) {
            TrackingLifecycle.Legacy -> legacy(snapshot)
            is TrackingLifecycle.Declared -> declared(snapshot.raceStatus, lifecycle, nowMs)
        }
    }

    fun present(cached: CachedSupporterRaceStatus, nowMs: Long): SupporterRacePresentation {
        // Cached records carry no progress to cross-check, so each identifier is validated on its
        // own instead.
        if (!AccountIdentifier.isAccountRef(cached.accountScope) ||
            !EventCatalogDecoder.validEventSlug(cached.eventId) ||
            !validPublicRef(cached.publicRef)
        ) return pending()
        return when (val lifecycle = cached.lifecycle) {
            // Cached legacy entries lack the freshness fields legacy() reads, so they never show
            // racing or finished.
            TrackingLifecycle.Legacy -> pending()
            is TrackingLifecycle.Declared -> declared(cached.raceStatus, lifecycle, nowMs)
        }
    }

    private fun declared(
        raceStatus: RunnerRaceStatus,
        lifecycle: TrackingLifecycle.Declared,
        nowMs: Long
    ): SupporterRacePresentation {
        // valueOf throws on an unknown name; runCatching turns that, like a null name, into
        // pending.
        val trackingState = lifecycle.trackingState?.let {
            runCatching { TrackingState.valueOf(it) }.getOrNull()
        } ?: return pending()
        return when (trackingState) {
            // A start with no location yet still shows the clock, but only while racing and not
            // finished.
            TrackingState.PENDING -> if (raceStatus == RunnerRaceStatus.RACING && lifecycle.finishedAtMs == null) {
                activeElapsed(lifecycle.startedAtMs, nowMs)?.let { elapsed ->
                    SupporterRacePresentation(
                        TrackingState.PENDING,
                        "레이스 시작됨 · 위치 정보 기다리는 중",
                        formatElapsed(elapsed),
                        false
                    )
                } ?: pending()
            } else {
                pending()
            }
            // CURRENT and STALE share one gate; only CURRENT gets the live flag.
            TrackingState.CURRENT, TrackingState.STALE -> if (
                raceStatus == RunnerRaceStatus.RACING && lifecycle.finishedAtMs == null
            ) {
                activeElapsed(lifecycle.startedAtMs, nowMs)?.let { elapsed ->
                    SupporterRacePresentation(
                        trackingState,
                        if (trackingState == TrackingState.CURRENT) {
                            "레이스 시작됨"
                        } else {
                            "레이스 진행 중 · 위치 업데이트 지연"
                        },
                        formatElapsed(elapsed),
                        trackingState == TrackingState.CURRENT
                    )
                } ?: pending()
            } else {
                pending()
            }
            // The finished clock is measured from the stored start to the stored finish, never
            // from the device clock; a DNF status lands here as pending.
            TrackingState.FINISHED -> if (raceStatus != RunnerRaceStatus.FINISHED) {
                pending()
            } else {
                finishedDuration(lifecycle.startedAtMs, lifecycle.finishedAtMs)?.let { duration ->
                    SupporterRacePresentation(
                        TrackingState.FINISHED,
                        "레이스 종료",
                        formatElapsed(duration),
                        false
                    )
                } ?: pending()
            }
        }
    }

    /** Pre-lifecycle compatibility path: status and freshness alone, no clocks. */
    private fun legacy(snapshot: SupporterRunnerSnapshot): SupporterRacePresentation =
        when (snapshot.raceStatus) {
            RunnerRaceStatus.PRE_START, RunnerRaceStatus.PENDING -> pending()
            RunnerRaceStatus.RACING -> {
                // Fresh requires both the FRESH label and an age bucket under five minutes;
                // anything else is shown as STALE.
                val fresh = snapshot.progress.freshness == "FRESH" &&
                    snapshot.progress.dataAgeBucket in setOf("UNDER_1_MIN", "1_TO_5_MIN")
                SupporterRacePresentation(
                    if (fresh) TrackingState.CURRENT else TrackingState.STALE,
                    if (fresh) "레이스 시작됨" else "레이스 진행 중 · 위치 업데이트 지연",
                    null,
                    fresh
                )
            }
            // DNF shares the finished label but, as on every legacy path, gets no clock.
            RunnerRaceStatus.FINISHED, RunnerRaceStatus.DNF ->
                SupporterRacePresentation(TrackingState.FINISHED, "레이스 종료", null, false)
        }

    private fun pending(): SupporterRacePresentation = SupporterRacePresentation(
        TrackingState.PENDING,
        "레이스 시작 확인 중",
        null,
        false
    )

    private fun activeElapsed(startedAtMs: Long?, deviceNowMs: Long?): Long? {
        // A missing or non-positive start, or a device clock behind the start, gives no elapsed
        // value rather than a negative one.
        if (startedAtMs == null || startedAtMs <= 0 || deviceNowMs == null || deviceNowMs < startedAtMs) {
            return null
        }
        return (deviceNowMs - startedAtMs)
            .takeIf { it <= maximumPlausibleElapsedMs }
    }

    private fun finishedDuration(startedAtMs: Long?, finishedAtMs: Long?): Long? {
        if (startedAtMs == null || startedAtMs <= 0 || finishedAtMs == null || finishedAtMs < startedAtMs) {
            return null
        }
        return finishedAtMs - startedAtMs
    }

    private fun formatElapsed(elapsedMs: Long): String {
        // Worked example: 3,725,000 ms → 3,725 s → 1 h, 2 min, 5 s → "01:02:05"; hours are not
        // wrapped at 24, so 90,000 s gives "25:00:00".
        val totalSeconds = elapsedMs / 1_000
        val hours = totalSeconds / 3_600
        val minutes = (totalSeconds % 3_600) / 60
        val seconds = totalSeconds % 60
        return "%02d:%02d:%02d".format(hours, minutes, seconds)
    }

    /**
     * All four fields must be equal; a single mismatch sends present() to pending.
     */
    private fun associationsMatch(snapshot: SupporterRunnerSnapshot): Boolean =
        snapshot.eventId == snapshot.progress.eventId &&
            snapshot.publicRef == snapshot.progress.publicRef &&
            snapshot.courseId == snapshot.progress.courseId &&
            snapshot.raceStatus == snapshot.progress.raceStatus

    /**
     * The length of 20 to 96 includes the six-character prefix; isLetterOrDigit also accepts
     * non-ASCII letters and digits.
     */
    private fun validPublicRef(value: String): Boolean =
        value.startsWith("rvpub_") &&
            value.length in 20..96 &&
            value.all { it.isLetterOrDigit() || it == '-' || it == '_' }
}

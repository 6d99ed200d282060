/*
 * Builds notification text from a tracking phase, start time, distance, checkpoint, last
 * acknowledgement time and cheer count. compose produces runner text and composeDuty produces duty
 * text. Both treat ACTIVE, OFFLINE_STORED and ATTENTION as live. Live phases return startedAtMs as
 * the chronometer base so the displayed clock keeps running. Other phases return no base and embed
 * a fixed elapsed string measured to frozenAtMs, or to nowMs when that is null. transmissionText
 * grades how old the last acknowledgement is against NormalWithinMs and DelayedWithinMs.
 */
package com.privitec.racevibe.app

import java.util.Locale

object RunnerTrackingNotificationText {
    const val Brand = "RaceVibe"
    /**
     * An acknowledgement up to 90 s old is normal, up to 180 s old is delayed, and anything older
     * is a warning; both bounds are inclusive.
     */
    const val NormalWithinMs = 90_000L
    const val DelayedWithinMs = 180_000L

    fun compose(
        phase: RunnerTrackingNotificationPhase,
        startedAtMs: Long,
        distanceMeters: Double?,
        checkpoint: RunnerTrackingNotificationCheckpoint,
        lastAckAtMs: Long?,
        newCheerCount: Int,
        nowMs: Long,
        frozenAtMs: Long? = null,
    ): RunnerTrackingNotificationContent {
        // FINISHING and COMPLETED are not live, so their elapsed time is written as fixed text.
        val live = phase == RunnerTrackingNotificationPhase.ACTIVE ||
            phase == RunnerTrackingNotificationPhase.OFFLINE_STORED ||
            phase == RunnerTrackingNotificationPhase.ATTENTION
        val state = when (phase) {
            RunnerTrackingNotificationPhase.ACTIVE -> "레이스 중"
            RunnerTrackingNotificationPhase.OFFLINE_STORED -> "기기에 저장 중"
            RunnerTrackingNotificationPhase.FINISHING -> "종료 처리 중"
            RunnerTrackingNotificationPhase.COMPLETED -> "완료"
            RunnerTrackingNotificationPhase.ATTENTION -> "확인 필요"
        }
        val title = "$Brand · $state"
        // Passed yields a null checkpoint text, and COMPLETED skips the checkpoint entirely, so in
        // those cases the body is the distance alone.
        val body = listOfNotNull(
            distanceText(distanceMeters),
            if (phase == RunnerTrackingNotificationPhase.COMPLETED) null else checkpointText(checkpoint),
        ).joinToString(" · ")
        // Live phases show elapsed time through the chronometer; others get a fixed elapsed text.
        val expanded = listOfNotNull(
            if (live) null else "경과 ${elapsedText(startedAtMs, frozenAtMs ?: nowMs)}",
            transmissionText(phase, lastAckAtMs, nowMs),
            newCheerCount.takeIf { it >= 1 }?.let { "새 응원 $it" },
        ).joinToString(" · ")
        // This is non-null exactly when live is true, matching the choice between the chronometer
        // and fixed elapsed text above.
        val chronometerBaseMs = if (live) startedAtMs else null
        return RunnerTrackingNotificationContent(title, body, expanded, chronometerBaseMs)
    }

    fun composeDuty(
        phase: RunnerTrackingNotificationPhase,
        startedAtMs: Long,
        lastAckAtMs: Long?,
        nowMs: Long,
        frozenAtMs: Long? = null,
    ): RunnerTrackingNotificationContent {
        val live = phase == RunnerTrackingNotificationPhase.ACTIVE ||
            phase == RunnerTrackingNotificationPhase.OFFLINE_STORED ||
            phase == RunnerTrackingNotificationPhase.ATTENTION
        val state = when (phase) {
            RunnerTrackingNotificationPhase.ACTIVE -> "근무 중"
            RunnerTrackingNotificationPhase.OFFLINE_STORED -> "기기에 저장 중"
            RunnerTrackingNotificationPhase.FINISHING -> "종료 처리 중"
            RunnerTrackingNotificationPhase.COMPLETED -> "근무 종료"
            RunnerTrackingNotificationPhase.ATTENTION -> "확인 필요"
        }
        val title = "$Brand · $state"
        // Live duty phases rely on the chronometer, so their body carries no elapsed text.
        val body = if (live) "근무 중" else "근무 중 · 경과 ${elapsedText(startedAtMs, frozenAtMs ?: nowMs)}"
        val expanded = transmissionText(phase, lastAckAtMs, nowMs)
        val chronometerBaseMs = if (live) startedAtMs else null
        return RunnerTrackingNotificationContent(title, body, expanded, chronometerBaseMs)
    }

    fun distanceText(distanceMeters: Double?): String {
        // Null, NaN, infinite or negative distances all fall back to 0.0. Locale.ROOT keeps the
        // decimal separator a dot; for example, 5200 m gives "5.20 km".
        val safeMeters = distanceMeters?.takeIf(Double::isFinite)?.takeIf { it >= 0.0 } ?: 0.0
        return "%.2f km".format(Locale.ROOT, safeMeters / 1000.0)
    }

    fun elapsedText(startedAtMs: Long, endAtMs: Long): String {
        // A negative span is clamped to zero. Hours do not wrap at 24; for example, 3_725_000 ms
        // is 3725 s, which gives 01:02:05.
        val totalSeconds = (endAtMs - startedAtMs).coerceAtLeast(0) / 1000L
        val hours = totalSeconds / 3_600L
        val minutes = totalSeconds % 3_600L / 60L
        val seconds = totalSeconds % 60L
        return "%02d:%02d:%02d".format(Locale.ROOT, hours, minutes, seconds)
    }

    fun relativeText(elapsedMs: Long): String {
        // Values are floored to whole units. For example, 59_999 ms gives 59 seconds, 125_000 ms
        // gives 2 minutes, and 7_300_000 ms gives 2 hours.
        val seconds = elapsedMs.coerceAtLeast(0) / 1000L
        return when {
            seconds < 60L -> "${seconds}초 전"
            seconds < 3_600L -> "${seconds / 60L}분 전"
            else -> "${seconds / 3_600L}시간 전"
        }
    }

    /**
     * remainingKm is dropped when it is null, non-finite or negative, leaving only the sequence
     * and label.
     */
    private fun checkpointText(checkpoint: RunnerTrackingNotificationCheckpoint): String? =
        when (checkpoint) {
            RunnerTrackingNotificationCheckpoint.Unavailable -> "체크포인트 정보 없음"
            RunnerTrackingNotificationCheckpoint.Passed -> null
            is RunnerTrackingNotificationCheckpoint.Next ->
                listOfNotNull(
                    "CP ${checkpoint.sequence} ${checkpoint.label}",
                    checkpoint.remainingKm
                        ?.takeIf(Double::isFinite)
                        ?.takeIf { it >= 0.0 }
                        ?.let { "약 %.1f km 남음".format(Locale.ROOT, it) },
                ).joinToString(" · ")
        }

    private fun transmissionText(
        phase: RunnerTrackingNotificationPhase,
        lastAckAtMs: Long?,
        nowMs: Long,
    ): String {
        val offline = phase == RunnerTrackingNotificationPhase.OFFLINE_STORED
        // Without any acknowledgement there is no age to grade, so only the offline or waiting
        // text is shown.
        if (lastAckAtMs == null) return if (offline) "기기에 저장 중" else "첫 전송 대기 중"
        val elapsed = nowMs - lastAckAtMs
        // Offline storage overrides the age grading. Otherwise, for example, an age of 120_000 ms
        // exceeds 90_000 but not 180_000, so it is graded as delayed.
        val state = if (offline) {
            "기기에 저장 중"
        } else if (elapsed <= NormalWithinMs) {
            "정상"
        } else if (elapsed <= DelayedWithinMs) {
            "지연"
        } else {
            "경고"
        }
        // If lastAckAtMs is later than nowMs, elapsed is negative; it still grades as normal, and
        // relativeText shows it as 0 seconds.
        return "마지막 전송 ${relativeText(elapsed)} · $state"
    }
}

package com.privitec.racevibe.app

/**
 * Pure day-of rules for the staff duty surface.
 *
 * Location attachment is strict: a recorded location binding anchors on-duty
 * ONLY for the SAME event and the reserved staff course ("STAFF"). A binding
 * from another event, to another course, or with no event attached never
 * counts.
 */
object StaffDutyPresentationPolicy {

    /** A stopwatch over a day is flagged, never guessed. */
    const val OverOneDayMs = 24 * 60 * 60 * 1_000L

    /**
     * True only while [binding] targets [eventId] as the staff course. Runner
     * bindings on the same event, staff bindings on other events, and an event_id
     * that was lost or changed to anything else are all off duty.
     */
    fun onDuty(binding: RunnerLocationOutboxBinding?, eventId: String): Boolean =
        binding != null &&
            binding.eventId == eventId &&
            binding.courseId == "STAFF"

    /**
     * Builds the view state. Stopwatch, starting battery and transmission show only while on duty,
     * but sample and upload times pass through in any phase.
     */
    fun present(
        phase: StaffDutyPhase,
        block: StaffDutyBlock?,
        session: StaffDutyLocalSession?,
        metrics: RunnerRaceMetricsSnapshot?,
        battery: StaffDutyBatterySnapshot?,
        nowMs: Long,
        justFinished: Boolean = false,
    ): StaffDutyPresentation {
        // FINISHING still counts, so the stopwatch stays visible while finishing.
        val onDuty = phase == StaffDutyPhase.ON_DUTY || phase == StaffDutyPhase.FINISHING
        // Off duty shows NO stopwatch and no starting battery level.
        val startedAtMs = session?.startedAtMs?.takeIf { onDuty }
        // A start later than nowMs, as after clock skew, reads as zero rather than negative.
        val elapsedMs = startedAtMs?.let { (nowMs - it).coerceAtLeast(0) }
        val resumed = onDuty && session?.resumed == true
        val sampleAfterMs = session?.sampleAfterMs
        val uploadAfterMs = session?.uploadAfterMs
        val transmission = if (onDuty) {
            RunnerRaceMetricsPresentation.transmission(
                ackAtMs = metrics?.serverCommittedAtMs,
                nowMs = nowMs,
                trackingState = metrics?.trackingState,
            )
        } else {
            null
        }
        val currentBatteryPercent = battery?.percent
        val startedBatteryPercent = session?.startBatteryPercent?.takeIf { onDuty }
        // A missing battery snapshot reads as neither power-save nor charging.
        val powerSave = battery?.lowPowerMode == true
        val charging = battery?.charging == true
        // Strictly over: exactly 24 hours is not flagged.
        val overTime = elapsedMs != null && elapsedMs > OverOneDayMs
        // justFinished is dropped while the phase is still on duty or finishing.
        return StaffDutyPresentation(
            phase = phase,
            block = block,
            elapsedMs = elapsedMs,
            startedAtMs = startedAtMs,
            resumedAfterRelaunch = resumed,
            sampleAfterMs = sampleAfterMs,
            uploadAfterMs = uploadAfterMs,
            transmission = transmission,
            currentBatteryPercent = currentBatteryPercent,
            startedBatteryPercent = startedBatteryPercent,
            powerSaveActive = powerSave,
            charging = charging,
            elapsedOverOneDay = overTime,
            justFinished = justFinished && !onDuty,
        )
    }

    /** "00:00:00" — hours unbounded past a day (the over-a-day flag covers the truth). */
    fun elapsedText(elapsedMs: Long): String {
        // Partial seconds truncate and negatives clamp to zero; e.g. 90_061_000 ms is 90_061 s,
        // giving "25:01:01".
        val total = (elapsedMs / 1_000).coerceAtLeast(0)
        val h = total / 3_600
        val m = (total % 3_600) / 60
        val s = total % 60
        return "%02d:%02d:%02d".format(h, m, s)
    }

    /** The observation period, in whole seconds. */
    fun periodSeconds(afterMs: Int): Long = (afterMs / 1_000L).coerceAtLeast(0)

    /** The flush cadence, in whole minutes. */
    fun periodMinutes(afterMs: Int): Long = (afterMs / 60_000L).coerceAtLeast(0)
}

/*
 * Parses a verification response into a RunnerVerificationReceipt and returns null rather than
 * throwing on any mismatch. Bytes go through StrictJson with a size cap, the object must carry
 * exactly the seven known keys and schema version 1, and the event slug must be valid and equal
 * the event the caller expected.
 */
package com.privitec.racevibe.app

object RunnerVerificationDecoder {
    const val MaximumBytes = 16_384

    private val Keys = setOf(
        "schema_version",
        "outcome",
        "event_slug",
        "event_display_name",
        "bib",
        "course_label",
        "verified_at_ms",
    )

    fun decode(bytes: ByteArray, expectedEventId: String): RunnerVerificationReceipt? {
        val json = StrictJson.objectValue(bytes, MaximumBytes) ?: return null
        if (!StrictJson.exactKeys(json, Keys) ||
            StrictJson.strictLong(json.opt("schema_version")) != 1L
        ) return null
        val outcome = RunnerVerificationOutcome.fromWire(json.opt("outcome") as? String) ?: return null
        val eventId = json.opt("event_slug") as? String ?: return null
        if (!RunnerIdentityDecoder.validSlug(eventId) || eventId != expectedEventId) return null
        return RunnerVerificationReceipt(
            outcome, eventId,
            bounded(json.opt("event_display_name")) ?: return null,
            bounded(json.opt("bib")) ?: return null,
            bounded(json.opt("course_label")) ?: return null,
            StrictJson.strictLong(json.opt("verified_at_ms"))?.takeIf { it > 0L } ?: return null,
        )
    }

    /**
     * Accepts only non-empty strings of at most 120 UTF-16 chars with no ISO control characters; a
     * missing or non-string value gives null.
     */
    private fun bounded(value: Any?): String? =
        (value as? String)?.takeIf {
            it.isNotEmpty() && it.length <= 120 && it.all { character ->
                !Character.isISOControl(character)
            }
        }
}

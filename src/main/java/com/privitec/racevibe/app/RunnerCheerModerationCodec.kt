/*
 * Validates server replies to report and block requests. Each check parses the bytes as a
 * size-limited JSON object, compares its keys with the expected set, requires schema_version 1,
 * and requires the echoed cheer_ref, status and reason or scope to match. Any mismatch, or a parse
 * that yields null, gives false.
 */
package com.privitec.racevibe.app

object RunnerCheerModerationCodec {
    private val ReportKeys = setOf("schema_version", "cheer_ref", "status", "reason")
    private val BlockKeys = setOf("schema_version", "cheer_ref", "status", "scope")

    fun validReport(bytes: ByteArray, cheerRef: String, reason: RunnerCheerReportReason): Boolean {
        val json = StrictJson.objectValue(bytes, RunnerCheerModerationPolicy.MaximumBytes) ?: return false
        return StrictJson.exactKeys(json, ReportKeys) &&
            StrictJson.strictLong(json.opt("schema_version")) == 1L &&
            json.opt("cheer_ref") == cheerRef &&
            json.opt("status") == "REPORTED" &&
            json.opt("reason") == reason.wire
    }

    fun validBlock(bytes: ByteArray, cheerRef: String): Boolean {
        val json = StrictJson.objectValue(bytes, RunnerCheerModerationPolicy.MaximumBytes) ?: return false
        return StrictJson.exactKeys(json, BlockKeys) &&
            StrictJson.strictLong(json.opt("schema_version")) == 1L &&
            json.opt("cheer_ref") == cheerRef &&
            json.opt("status") == "BLOCKED" &&
            json.opt("scope") == "EVENT_RUNNER"
    }
}

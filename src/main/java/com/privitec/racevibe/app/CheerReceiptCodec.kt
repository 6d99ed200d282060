/*
 * Validates a cheer receipt serialized as a JSON object and builds a CheerReceipt from it, or
 * returns null if any check fails. The object must hold exactly the listed keys, schema version 1,
 * the caller's event id, an IMMEDIATE trigger with a null checkpoint, a known state name and
 * parseable timestamps in order.
 */
package com.privitec.racevibe.app

import java.time.Instant
import org.json.JSONObject

object CheerReceiptCodec {
    const val MaximumBytes = 32 * 1024
    private val Keys = setOf(
        "schema_version",
        "cheer_ref",
        "event_id",
        "public_ref",
        "state",
        "trigger_kind",
        "checkpoint_id",
        "created_at",
        "updated_at"
    )

    /**
     * Every require, error and valueOf failure throws inside runCatching, and getOrNull turns it
     * into null, so callers never see the reason.
     */
    fun decode(bytes: ByteArray, expectedEventId: String): CheerReceipt? = runCatching {
        require(validEvent(expectedEventId))
        val root = StrictJson.objectValue(bytes, MaximumBytes) ?: error("json")
        require(StrictJson.exactKeys(root, Keys))
        require(StrictJson.strictLong(root.opt("schema_version")) == 1L)
        require(root.opt("event_id") == expectedEventId)
        val cheerRef = StrictJson.boundedString(root.opt("cheer_ref"), 20..96)
            ?.takeIf(::validCheerRef) ?: error("cheer ref")
        val publicRef = StrictJson.boundedString(root.opt("public_ref"), 20..96)
            ?.takeIf(::validPublicRef) ?: error("public ref")
        val state = StrictJson.boundedString(root.opt("state"), 1..24)
            ?.let(CheerReceiptState::valueOf) ?: error("state")
        require(root.opt("trigger_kind") == "IMMEDIATE")
        require(root.opt("checkpoint_id") == JSONObject.NULL)
        val created = StrictJson.boundedString(root.opt("created_at"), 1..40)
            ?.takeIf(::validTimestamp) ?: error("created")
        val updated = StrictJson.boundedString(root.opt("updated_at"), 1..40)
            ?.takeIf(::validTimestamp) ?: error("updated")
        // Equal times pass, but an updated time of 09:59Z against a created time of 10:00Z fails.
        require(!Instant.parse(updated).isBefore(Instant.parse(created)))
        CheerReceipt(cheerRef, expectedEventId, publicRef, state, created, updated)
    }.getOrNull()

    private fun validTimestamp(value: String): Boolean = runCatching {
        Instant.parse(value)
        true
    }.getOrDefault(false)
}

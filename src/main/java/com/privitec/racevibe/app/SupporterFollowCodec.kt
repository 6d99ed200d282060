/*
 * Turns a follow response of at most 64 KiB into a SupporterFollowSnapshot. decode checks the root
 * keys, schema version 2, the event id and up to ten distinct public refs, then hands the
 * supporter_window object to decodeWindow. Each check throws on failure, and decode catches any
 * Throwable and returns null, so callers see only a snapshot or null.
 */
package com.privitec.racevibe.app

import org.json.JSONObject

object SupporterFollowCodec {
    const val MaximumBytes: Int = 64 * 1024
    private val RootKeys = setOf("schema_version", "event_id", "public_refs", "supporter_window")
    private val WindowKeys = setOf(
        "schema_version",
        "state",
        "opens_at_ms",
        "closes_at_ms",
        "as_of_ms"
    )

    /** Decodes the public follow response; returns null on any contract mismatch. */
    fun decode(bytes: ByteArray, expectedEventId: String): SupporterFollowSnapshot? {
        return try {
            require(validEvent(expectedEventId))
            val root = StrictJson.objectValue(bytes, MaximumBytes) ?: error("json")
            require(StrictJson.exactKeys(root, RootKeys))
            require(StrictJson.strictLong(root.opt("schema_version")) == 2L)
            // The value must equal the expected id as a string, so a number fails.
            require(root.opt("event_id") == expectedEventId)
            val refArray = StrictJson.arrayAt(root, "public_refs") ?: error("refs")
            require(refArray.length() <= 10)
            val refs = List(refArray.length()) { index ->
                val ref = refArray.opt(index) as? String ?: error("ref")
                if (!validPublicRef(ref)) error("ref")
                ref
            }
            // Rejects duplicates: refs [a, a] have a distinct size of 1 against 2.
            require(refs.distinct().size == refs.size)
            val windowObject = StrictJson.objectAt(root, "supporter_window") ?: error("window")
            val window = decodeWindow(windowObject)
            SupporterFollowSnapshot(expectedEventId, refs, window)
        } catch (_: Throwable) {
            null
        }
    }

    /** Throws on any unexpected key, schema version, state or timestamp. */
    internal fun decodeWindow(root: JSONObject): SupporterWindow {
        require(StrictJson.exactKeys(root, WindowKeys))
        require(StrictJson.strictLong(root.opt("schema_version")) == 1L)
        // valueOf throws on an unknown name, which ends decoding.
        val state = SupporterWindowState.valueOf(
            StrictJson.boundedString(root.opt("state"), 1..24) ?: error("state")
        )
        val opens = StrictJson.strictLong(root.opt("opens_at_ms"))?.takeIf { it >= 0 } ?: error("opens")
        // closes may equal opens but not precede it: opens 1000 with closes 999 fails.
        val closes = StrictJson.strictLong(root.opt("closes_at_ms"))?.takeIf { it >= opens } ?: error("closes")
        // asOf is only checked to be non-negative, not to lie within the window.
        val asOf = StrictJson.strictLong(root.opt("as_of_ms"))?.takeIf { it >= 0 } ?: error("asof")
        return SupporterWindow(state, opens, closes, asOf)
    }
}

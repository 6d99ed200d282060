/*
 * Turns a runner-search response into a SupporterSearchResult, or null if anything departs from
 * one fixed shape. decode checks the expected event id, parses at most 131,072 bytes through
 * StrictJson, checks the root keys and the limit, then passes each array element to decodeRunner
 * with that event id. Every failed check throws, and runCatching collapses it to null.
 */
package com.privitec.racevibe.app

import org.json.JSONObject

internal object SupporterSearchCodec {
    const val MaximumBytes = 131_072
    private val RootKeys = setOf("runners", "result_limit")
    private val RequiredRunnerKeys = setOf(
        "schema_version", "event_id", "public_ref", "display_name", "course_id", "race_status", "visibility",
    )

    // Any malformed or unexpected payload yields null.
    fun decode(bytes: ByteArray, expectedEventId: String): SupporterSearchResult? = runCatching {
        require(validEvent(expectedEventId))
        val root = StrictJson.objectValue(bytes, MaximumBytes) ?: error("json")
        require(StrictJson.exactKeys(root, RootKeys))
        // result_limit must equal exactly 5, and the runners array may hold at most that many.
        require(StrictJson.strictLong(root.opt("result_limit")) == 5L)
        val values = StrictJson.arrayAt(root, "runners") ?: error("runners")
        require(values.length() <= 5)
        val runners = List(values.length()) { index ->
            decodeRunner(values.opt(index) as? JSONObject ?: error("runner"), expectedEventId)
        }
        // Duplicate refs reject the whole payload: two runners sharing one ref give 1 distinct
        // against a size of 2.
        require(runners.map(SupporterSearchRunner::publicRef).distinct().size == runners.size)
        SupporterSearchResult(runners)
    }.getOrNull()

    private fun decodeRunner(root: JSONObject, eventId: String): SupporterSearchRunner {
        // bib is passed as an allowed extra key only when it is present, making it the only
        // optional field.
        require(StrictJson.exactKeys(root, RequiredRunnerKeys, if (root.has("bib")) setOf("bib") else emptySet()))
        require(StrictJson.strictLong(root.opt("schema_version")) == 1L)
        require(root.opt("event_id") == eventId && root.opt("visibility") == "PUBLIC")
        val publicRef = StrictJson.boundedString(root.opt("public_ref"), 20..96)
            ?.takeIf(::validPublicRef) ?: error("ref")
        val displayName = StrictJson.boundedString(root.opt("display_name"), 1..80) ?: error("name")
        val bib = if (root.has("bib")) {
            StrictJson.boundedString(root.opt("bib"), 1..24)
                ?.takeIf(::validId) ?: error("bib")
        } else null
        val courseId = StrictJson.boundedString(root.opt("course_id"), 1..96)
            ?.takeIf(::validId) ?: error("course")
        val status = StrictJson.boundedString(root.opt("race_status"), 1..24)
            ?.let { RunnerRaceStatus.valueOf(it) } ?: error("status")
        return SupporterSearchRunner(eventId, publicRef, displayName, bib, courseId, status)
    }
}

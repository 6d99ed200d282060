/*
 * Builds the request body that sets public progress visibility and validates receipt bytes.
 * receipt returns null rather than throwing when a payload fails the strict JSON checks, has wrong
 * types or negative times, or carries contradictory flags. state then turns an accepted receipt,
 * or none, into a display state.
 */
package com.privitec.racevibe.app

import org.json.JSONObject

internal object RunnerVisibilityPolicy {
    const val SchemaVersion = 1
    const val ConsentVersion = "2026-09-05-v3"
    const val ConsentKey = "public_progress_visibility"
    const val MaximumBytes = 8192
    private val ReceiptKeys = setOf("schema_version", "visible", "consented", "withdrawn_at_ms", "prompted_at_ms")

    /**
     * A hidden receipt with no prompt time counts as UNPROMPTED, so visible=false with
     * promptedAtMs=null gives UNPROMPTED, while promptedAtMs=5 gives HIDDEN.
     */
    fun state(receipt: RunnerVisibilityReceipt?): RunnerVisibilityState =
        if (receipt == null) RunnerVisibilityState.UNPROMPTED
        else if (receipt.visible) RunnerVisibilityState.VISIBLE
        else if (receipt.promptedAtMs == null) RunnerVisibilityState.UNPROMPTED
        else RunnerVisibilityState.HIDDEN

    /**
     * The same flag is sent both as visible and as the consent under ConsentKey, tagged with
     * ConsentVersion.
     */
    fun body(visible: Boolean): ByteArray = """{"schema_version":1,"visible":$visible,"consents":{"version":${JSONObject.quote(ConsentVersion)},${JSONObject.quote(ConsentKey)}:$visible}}""".toByteArray()

    fun receipt(bytes: ByteArray): RunnerVisibilityReceipt? {
        val root = StrictJson.objectValue(bytes, MaximumBytes) ?: return null
        if (!StrictJson.exactKeys(root, ReceiptKeys) || StrictJson.strictLong(root.opt("schema_version")) != SchemaVersion.toLong()) return null
        val visible = root.opt("visible") as? Boolean ?: return null
        val consented = root.opt("consented") as? Boolean ?: return null
        val withdrawn = optionalMs(root.opt("withdrawn_at_ms")) ?: return null
        val prompted = optionalMs(root.opt("prompted_at_ms")) ?: return null
        val value = RunnerVisibilityReceipt(visible, consented, withdrawn.value, prompted.value)
        // Visible needs consent, no withdrawal and a prompt time, and a withdrawal needs hidden
        // and prompted; for example, visible=false, withdrawn=500, prompted=null is rejected.
        return if (value.visible && (!value.consented || value.withdrawnAtMs != null || value.promptedAtMs == null)) null
        else if (value.withdrawnAtMs != null && (value.visible || value.promptedAtMs == null)) null
        else if (!value.consented && value.visible) null
        else value
    }

    // Absent or JSON null gives an empty value; a negative or non-integer value gives null (invalid).
    private fun optionalMs(raw: Any?): OptionalMs? = when (raw) {
        null, JSONObject.NULL -> OptionalMs(null)
        else -> StrictJson.strictLong(raw)?.takeIf { it >= 0 }?.let { OptionalMs(it) }
    }

    private class OptionalMs(val value: Long?)
}

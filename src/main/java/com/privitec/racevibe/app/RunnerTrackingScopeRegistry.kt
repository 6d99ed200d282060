/*
 * Keeps a persisted set of at most 16 runner tracking bindings, each stored as a JSON string
 * through a pluggable backing store. Every change first reads and decodes the whole current set
 * with bindings(). It then builds the new set and writes it back in one replace call. Any read,
 * decode, size or write failure surfaces as a STORAGE_UNAVAILABLE exception. Bindings are checked
 * by the same valid rules when encoded and when decoded.
 */
package com.privitec.racevibe.app

import org.json.JSONObject

class RunnerTrackingScopeRegistry(private val backing: RunnerTrackingScopeRegistryBacking) {
    fun bindings(): List<RunnerLocationOutboxBinding> {
        // A read that throws is reported the same way as corrupt data.
        val persisted = runCatching { backing.read() }.getOrElse { storageFailure() }
        // More than 16 stored entries counts as corruption and is never trimmed.
        if (persisted.size > MaximumScopes) storageFailure()
        // One undecodable entry fails the whole read, so bad entries are never silently skipped.
        return persisted.map { decode(it) ?: storageFailure() }
    }

    // A binding with the same scope key replaces the stored one.
    fun record(binding: RunnerLocationOutboxBinding) {
        // An invalid binding fails here, before the store is read.
        if (encode(binding) == null) storageFailure()
        // The key leaves out deviceId and startedAtMs, so a binding that differs only in those
        // fields overwrites the stored one. For example, 16 stored keys plus one new key gives 17,
        // which fails the size check.
        val next = bindings().associateBy(::scopeKey) + (scopeKey(binding) to binding)
        if (next.size <= MaximumScopes && replace(next.values.mapNotNull(::encode).toSet())) return
        storageFailure()
    }

    fun remove(binding: RunnerLocationOutboxBinding) {
        // Removal matches on full equality, so a binding that differs only in deviceId leaves the
        // stored entry in place.
        val next = bindings().filterNot { it == binding }.mapNotNull(::encode).toSet()
        if (!replace(next)) storageFailure()
    }

    fun clear() {
        if (!replace(emptySet())) storageFailure()
    }

    fun retain(bindings: Collection<RunnerLocationOutboxBinding>) {
        // The size check counts the input before mapNotNull quietly drops invalid bindings and the
        // set merges duplicates.
        if (bindings.size <= MaximumScopes && replace(bindings.mapNotNull(::encode).toSet())) return
        storageFailure()
    }

    /**
     * A throwing backing and a false result both count as a failed write.
     */
    private fun replace(values: Set<String>): Boolean =
        runCatching { backing.replace(values) }.getOrDefault(false)

    private fun encode(value: RunnerLocationOutboxBinding): String? {
        if (!valid(value)) return null
        return JSONObject()
            .put("schema_version", 2)
            .put("account_ref", value.accountRef)
            .put("session_epoch", value.sessionEpoch)
            .put("event_id", value.eventId)
            .put("course_id", value.courseId)
            .put("session_ref", value.sessionRef)
            .put("device_id", value.deviceId)
            .put("started_at_ms", value.startedAtMs)
            .toString()
    }

    private fun decode(raw: String): RunnerLocationOutboxBinding? {
        // A null result from StrictJson.objectValue, called with MaximumEntryBytes, rejects the
        // entry.
        val root = StrictJson.objectValue(raw.toByteArray(), MaximumEntryBytes) ?: return null
        if (!StrictJson.exactKeys(root, Keys)) return null
        // Only schema version 2 is accepted.
        if (StrictJson.strictLong(root.opt("schema_version")) != 2L) return null
        val value = RunnerLocationOutboxBinding(
            accountRef = root.opt("account_ref") as? String ?: return null,
            eventId = root.opt("event_id") as? String ?: return null,
            courseId = root.opt("course_id") as? String ?: return null,
            sessionRef = root.opt("session_ref") as? String ?: return null,
            deviceId = root.opt("device_id") as? String ?: return null,
            startedAtMs = StrictJson.strictLong(root.opt("started_at_ms")) ?: return null,
            sessionEpoch = root.opt("session_epoch") as? String ?: return null,
        )
        return value.takeIf(::valid)
    }

    /**
     * deviceId must have 16 to 128 characters, each a letter, digit, '_' or '-', and startedAtMs
     * must be positive.
     */
    private fun valid(value: RunnerLocationOutboxBinding): Boolean =
        AccountIdentifier.isAccountRef(value.accountRef) &&
            AccountSessionEpoch.isValid(value.sessionEpoch) &&
            RunnerIdentityDecoder.validSlug(value.eventId) &&
            RunnerIdentityDecoder.validSlug(value.courseId) &&
            RunnerTrackingLifecycleContract.validSessionRef(value.sessionRef) &&
            value.deviceId.length in 16..128 &&
            value.deviceId.all { it.isLetterOrDigit() || it == '_' || it == '-' } &&
            value.startedAtMs > 0

    /**
     * The NUL separator stops fields from running together, so "ab"+"c" and "a"+"bc" give
     * different keys.
     */
    private fun scopeKey(value: RunnerLocationOutboxBinding): String = listOf(
        value.accountRef, value.sessionEpoch, value.eventId, value.courseId, value.sessionRef,
    ).joinToString("\u0000")

    private fun storageFailure(): Nothing =
        throw RunnerLocationOutboxException(RunnerLocationOutboxFailure.STORAGE_UNAVAILABLE)

    private companion object {
        const val MaximumScopes = 16
        const val MaximumEntryBytes = 4_096
        val Keys = setOf(
            "schema_version", "account_ref", "session_epoch", "event_id", "course_id",
            "session_ref", "device_id", "started_at_ms",
        )
    }
}

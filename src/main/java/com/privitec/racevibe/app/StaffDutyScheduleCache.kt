/*
 * Keeps one encrypted staff duty schedule record for a single account scope and event slug, built
 * on an injected storage backing and cipher. `save` checks the scope and slug, confirms the body
 * decodes under `StaffDutyScheduleContract`, wraps it in a JSON record, then encrypts it and
 * replaces the stored blob. `load` runs the reverse path: read, decrypt, strict decode against the
 * requested scope and slug, then the expiry check. Any failed stage after a read clears the
 * backing. `peek` reads the slug and receive time from decrypted plaintext when only the account
 * reference is known.
 */
package com.privitec.racevibe.app

import org.json.JSONObject
import java.security.MessageDigest

class StaffDutyScheduleCache(
    private val backing: CredentialBlobBacking,
    private val cipher: CredentialCipher,
) {
    fun load(
        accountScope: String,
        eventSlug: String,
        nowMs: Long,
    ): StaffDutyScheduleSnapshot? {
        // A read that throws returns null without clearing, so the stored blob is only discarded
        // when it was actually read.
        val encrypted = runCatching { backing.read() }.getOrNull()
        if (encrypted == null) return null
        if (encrypted.isEmpty()) {
            runCatching { backing.clear() }
            return null
        }
        // A blob that fails to decrypt is cleared, so it cannot fail again on every later load.
        val plaintext = runCatching { cipher.decrypt(encrypted) }.getOrNull()
        if (plaintext == null) {
            runCatching { backing.clear() }
            return null
        }
        // A record whose scope or slug differs from the request is also cleared here, not only
        // malformed ones.
        val snapshot = decode(plaintext, accountScope, eventSlug)
        if (snapshot == null) {
            runCatching { backing.clear() }
            return null
        }
        if (StaffDutySchedulePolicy.expired(snapshot, nowMs)) {
            runCatching { backing.clear() }
            return null
        }
        return snapshot
    }

    fun save(
        accountScope: String,
        eventSlug: String,
        body: StaffDutyScheduleBody,
    ): Boolean {
        // Scope must be exactly 64 characters of 0-9 or a-f, which is the form `scope` produces.
        if (!validScope(accountScope)) return false
        if (!RunnerIdentityDecoder.validSlug(eventSlug)) return false
        // The decoded result is dropped; this only rejects a body that `load` could not decode
        // later.
        StaffDutyScheduleContract.decode(body.bytes, eventSlug, body.receivedAtMs) ?: return false
        val plaintext =
            JSONObject()
                .put("schema_version", SchemaVersion)
                .put("account_scope", accountScope)
                .put("event_slug", eventSlug)
                .put("received_at_ms", body.receivedAtMs)
                .put("body", String(body.bytes, Charsets.UTF_8))
                .toString()
                .toByteArray(Charsets.UTF_8)
        // Uses the same 520 * 1024 = 532480 byte cap that `decode` and `peek` pass to
        // `StrictJson.objectValue`, so a saved record stays within the read limit.
        if (plaintext.size > MaximumBytes) return false
        val encrypted = runCatching { cipher.encrypt(plaintext) }.getOrNull() ?: return false
        // A backing failure or exception reports false.
        return runCatching { backing.replace(encrypted) }.getOrDefault(false)
    }

    fun clear(): Boolean = runCatching { backing.clear() }.getOrDefault(false)

    private fun decode(
        plaintext: ByteArray,
        accountScope: String,
        eventSlug: String,
    ): StaffDutyScheduleSnapshot? {
        val value = StrictJson.objectValue(plaintext, MaximumBytes) ?: return null
        if (!StrictJson.exactKeys(value, RecordKeys)) return null
        // Only schema version 1 records are accepted.
        if (StrictJson.strictLong(value.opt("schema_version")) != SchemaVersion) return null
        if (StrictJson.boundedString(value.opt("account_scope"), 64..64) != accountScope) return null
        if (StrictJson.boundedString(value.opt("event_slug"), 3..40) != eventSlug) return null
        // A zero or negative receive time rejects the whole record.
        val receivedAtMs =
            StrictJson.strictLong(value.opt("received_at_ms"))
                ?.takeIf { it > 0L }
                ?: return null
        val body = (value.opt("body") as? String)?.toByteArray(Charsets.UTF_8) ?: return null
        // The body is decoded again with the stored receive time, so the snapshot reflects when it
        // was received, not when it was loaded.
        return StaffDutyScheduleContract.decode(body, eventSlug, receivedAtMs)
    }

    private fun validScope(value: String): Boolean =
        value.length == 64 &&
            value.all { character ->
                character in '0'..'9' || character in 'a'..'f'
            }

    companion object {
        const val DirectoryName = "staff-duty-schedule-v1"
        const val SchemaVersion = 1L
        const val MaximumBytes = 520 * 1024
        private val RecordKeys = setOf("schema_version", "account_scope", "event_slug", "received_at_ms", "body")

        /**
         * Takes the account reference rather than a scope, because the slug needed to compute the
         * scope comes from the record itself; it neither decodes the body nor checks expiry.
         */
        fun peek(plaintext: ByteArray, accountRef: String): Pair<String, Long>? {
            val value = StrictJson.objectValue(plaintext, MaximumBytes) ?: return null
            if (!StrictJson.exactKeys(value, RecordKeys)) return null
            if (StrictJson.strictLong(value.opt("schema_version")) != SchemaVersion) return null
            val eventSlug =
                StrictJson.boundedString(value.opt("event_slug"), 3..40)
                    ?.takeIf(RunnerIdentityDecoder::validSlug)
                    ?: return null
            // The expected scope is recomputed from `accountRef` and the record's own slug, so
            // records belonging to other accounts return null.
            if (StrictJson.boundedString(value.opt("account_scope"), 64..64) != scope(accountRef, eventSlug)) {
                return null
            }
            val receivedAtMs = StrictJson.strictLong(value.opt("received_at_ms"))?.takeIf { it > 0L } ?: return null
            return eventSlug to receivedAtMs
        }

        // Lowercase hex SHA-256 of the account reference and event slug joined by a NUL character.
        fun scope(
            accountRef: String,
            eventSlug: String,
        ): String =
            MessageDigest.getInstance("SHA-256")
                .digest("$accountRef\u0000$eventSlug".toByteArray(Charsets.UTF_8))
                .joinToString("") { "%02x".format(it) }
    }
}

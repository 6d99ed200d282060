/*
 * Keeps one runner-tracking lifecycle checkpoint as an encrypted JSON blob, bound to the account,
 * session epoch, event and course given at construction. save checks the checkpoint, writes it as
 * schema 2 or 3 JSON, encrypts it and replaces the stored blob. load reads, decrypts and strictly
 * checks it again. A blob that fails any check on load is wiped, and storage or cipher failures
 * become RunnerTrackingLifecycleException.
 */
package com.privitec.racevibe.app

import org.json.JSONObject

class EncryptedRunnerTrackingCheckpointStore(
    private val backing: CredentialBlobBacking,
    private val cipher: CredentialCipher,
    private val expectedAccountRef: String,
    private val expectedSessionEpoch: String,
    private val expectedEventId: String,
    private val expectedCourseId: String,
) : RunnerTrackingCheckpointStore {
    /**
     * Returns null when nothing is stored, and also when the stored blob is rejected. A size
     * violation, a decrypt exception and a decode null all become null through runCatching.
     */
    override fun load(): RunnerTrackingLifecycleCheckpoint? {
        val stored = backing.read() ?: return null
        val checkpoint = runCatching {
            // The size check runs before decryption, so a blob over 12 KiB is rejected without
            // being decrypted.
            require(stored.size <= MaximumStoredBytes)
            decode(cipher.decrypt(stored))
                ?: error("checkpoint")
        }.getOrNull()
        // Because of short-circuiting, clearing runs only after a rejection. The bad blob is
        // removed so later loads start clean, and if removal fails the caller gets
        // SERVICE_UNAVAILABLE instead of null.
        if (checkpoint == null && !clearBacking()) {
            throw RunnerTrackingLifecycleException(
                RunnerTrackingLifecycleFailure.SERVICE_UNAVAILABLE,
            )
        }
        return checkpoint
    }

    /**
     * An inconsistent checkpoint fails with INVALID_BINDING. A cipher exception or ciphertext over
     * 12 KiB fails with SERVICE_UNAVAILABLE, and the existing blob is left untouched.
     */
    override fun save(checkpoint: RunnerTrackingLifecycleCheckpoint) {
        val plaintext = encode(checkpoint)
            ?: throw RunnerTrackingLifecycleException(RunnerTrackingLifecycleFailure.INVALID_BINDING)
        val stored = runCatching { cipher.encrypt(plaintext) }
            .getOrNull()
            ?.takeIf { it.size <= MaximumStoredBytes }
            ?: throw RunnerTrackingLifecycleException(
                RunnerTrackingLifecycleFailure.SERVICE_UNAVAILABLE,
            )
        // replace returning false and replace throwing are both treated as a failed write.
        if (!runCatching { backing.replace(stored) }.getOrDefault(false)) {
            throw RunnerTrackingLifecycleException(RunnerTrackingLifecycleFailure.SERVICE_UNAVAILABLE)
        }
    }

    fun clear() {
        if (!clearBacking()) {
            throw RunnerTrackingLifecycleException(RunnerTrackingLifecycleFailure.SERVICE_UNAVAILABLE)
        }
    }

    /**
     * An exception from backing.clear counts the same as a false result.
     */
    private fun clearBacking(): Boolean =
        runCatching { backing.clear() }.getOrDefault(false)

    /**
     * Returns null when the checkpoint breaks a rule. It must be in this store's scope. Schema 2
     * cannot record startAttempted as true, because its JSON has no such key. Under schema 3, a
     * receipt requires startAttempted. The request ids must be valid. The final sequence must be
     * zero or more. A completed checkpoint needs a receipt, a finish id and a final sequence.
     */
    private fun encode(value: RunnerTrackingLifecycleCheckpoint): ByteArray? {
        if (!validScope(value) ||
            value.schemaVersion == 2 && value.startAttempted ||
            value.schemaVersion == 3 && value.sessionReceipt != null && !value.startAttempted ||
            !RunnerTrackingLifecycleContract.validRequestId(value.startRequestId) ||
            value.finishRequestId?.let(RunnerTrackingLifecycleContract::validRequestId) == false ||
            value.expectedFinalSequence?.let { it < 0L } == true ||
            value.completed && (
                value.sessionReceipt == null ||
                    value.finishRequestId == null ||
                    value.expectedFinalSequence == null
                )
        ) {
            return null
        }
        // The return null inside let exits encode itself. The receipt is written with state fixed
        // to ACTIVE and its own schema_version 1.
        val receipt = value.sessionReceipt?.let { current ->
            if (current.eventId != expectedEventId ||
                current.courseId != expectedCourseId ||
                !RunnerTrackingLifecycleContract.validSessionRef(current.sessionRef) ||
                current.startedAtMs <= 0L
            ) {
                return null
            }
            JSONObject()
                .put("schema_version", 1)
                .put("outcome", current.outcome.name)
                .put("session_ref", current.sessionRef)
                .put("event_id", current.eventId)
                .put("course_id", current.courseId)
                .put("state", "ACTIVE")
                .put("started_at_ms", current.startedAtMs)
                .put("next_sample_after_ms", current.sampleAfterMs)
                .put("next_upload_after_ms", current.uploadAfterMs)
        }
        // Optional fields are written as explicit JSON null rather than left out, because decode
        // requires exactly the keys in KeysV2 or KeysV3.
        val json = JSONObject()
            .put("schema_version", 2)
            .put("account_ref", value.accountRef)
            .put("session_epoch", value.sessionEpoch)
            .put("event_id", value.eventId)
            .put("course_id", value.courseId)
            .put("start_request_id", value.startRequestId)
            .put("session_receipt", receipt ?: JSONObject.NULL)
            .put("finish_request_id", value.finishRequestId ?: JSONObject.NULL)
            .put("expected_final_sequence", value.expectedFinalSequence ?: JSONObject.NULL)
            .put("completed", value.completed)
        // Schema 3 overwrites schema_version and adds start_attempted, so its keys match KeysV3.
        when (value.schemaVersion) {
            3 -> json
                .put("schema_version", 3)
                .put("start_attempted", value.startAttempted)
            2 -> Unit
            else -> return null
        }
        return json.toString().toByteArray(Charsets.UTF_8)
    }

    private fun decode(bytes: ByteArray): RunnerTrackingLifecycleCheckpoint? {
        val json = StrictJson.objectValue(bytes, MaximumPlaintextBytes) ?: return null
        // A version other than 2 or 3 selects no key set and is rejected.
        val schemaVersion = StrictJson.strictLong(json.opt("schema_version"))?.toInt() ?: return null
        val keys = when (schemaVersion) {
            2 -> KeysV2
            3 -> KeysV3
            else -> return null
        }
        // exactKeys rejects missing or extra keys. For example, a blob saved for another course
        // fails the course_id comparison, decodes to null, and load then wipes it.
        if (
            !StrictJson.exactKeys(json, keys) ||
            json.opt("account_ref") != expectedAccountRef ||
            json.opt("event_id") != expectedEventId ||
            json.opt("session_epoch") != expectedSessionEpoch ||
            json.opt("course_id") != expectedCourseId
        ) {
            return null
        }
        val startRequestId = (json.opt("start_request_id") as? String)
            ?.takeIf(RunnerTrackingLifecycleContract::validRequestId)
            ?: return null
        // Schema 2 blobs carry no attempt flag, so they decode with startAttempted false.
        val startAttempted = if (schemaVersion == 2) {
            false
        } else {
            StrictJson.strictBoolean(json.opt("start_attempted")) ?: return null
        }
        // The stored receipt is re-encoded and parsed through startReceipt against the expected
        // event and course, and it must be a JSON object or null.
        val receipt = when (val decoded = json.opt("session_receipt")) {
            JSONObject.NULL -> null
            is JSONObject -> RunnerTrackingLifecycleContract.startReceipt(
                decoded.toString().toByteArray(Charsets.UTF_8),
                expectedEventId,
                expectedCourseId,
            ) ?: return null
            else -> return null
        }
        val finishRequestId = when (val decoded = json.opt("finish_request_id")) {
            JSONObject.NULL -> null
            is String -> decoded.takeIf(RunnerTrackingLifecycleContract::validRequestId)
                ?: return null
            else -> return null
        }
        // Must be explicit null or a strict integer of zero or more; -1 returns null.
        val expectedFinalSequence = when (val decoded = json.opt("expected_final_sequence")) {
            JSONObject.NULL -> null
            else -> StrictJson.strictLong(decoded)?.takeIf { it >= 0L } ?: return null
        }
        val completed = StrictJson.strictBoolean(json.opt("completed")) ?: return null
        // This is the same completion rule that encode enforces.
        if (completed && (
                receipt == null ||
                    finishRequestId == null ||
                    expectedFinalSequence == null
                )
        ) {
            return null
        }
        // Scope fields come from the constructor values, which the checks above have shown equal
        // to the stored ones.
        return RunnerTrackingLifecycleCheckpoint(
            schemaVersion = schemaVersion,
            accountRef = expectedAccountRef,
            sessionEpoch = expectedSessionEpoch,
            eventId = expectedEventId,
            courseId = expectedCourseId,
            startRequestId = startRequestId,
            startAttempted = startAttempted,
            sessionReceipt = receipt,
            finishRequestId = finishRequestId,
            expectedFinalSequence = expectedFinalSequence,
            completed = completed,
        )
    }

    /**
     * 2 until 4 allows schema versions 2 and 3.
     */
    private fun validScope(value: RunnerTrackingLifecycleCheckpoint): Boolean =
        value.schemaVersion in 2 until 4 &&
            value.accountRef == expectedAccountRef &&
            value.sessionEpoch == expectedSessionEpoch &&
            value.eventId == expectedEventId &&
            value.courseId == expectedCourseId

    private companion object {
        /**
         * This limit applies to the decrypted bytes handed to StrictJson.
         */
        const val MaximumPlaintextBytes = 8 * 1024
        /**
         * This limit applies to the encrypted blob, both when it is saved and when it is loaded.
         */
        const val MaximumStoredBytes = 12 * 1024
        val KeysV2 = setOf(
            "schema_version", "account_ref", "session_epoch", "event_id", "course_id",
            "start_request_id", "session_receipt", "finish_request_id",
            "expected_final_sequence", "completed",
        )
        /**
         * KeysV3 is KeysV2 plus start_attempted, which only schema 3 writes.
         */
        val KeysV3 = KeysV2 + "start_attempted"
    }
}

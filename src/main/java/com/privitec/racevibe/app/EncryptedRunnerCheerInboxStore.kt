/*
 * Keeps a runner's cheer inbox for one binding as a single encrypted blob. Each public operation
 * reads the whole state through load, builds a modified copy and hands it to persist. persist
 * encodes, size-checks, encrypts and replaces the blob, then returns the state it wrote. ingest
 * merges server delivery manifests, and the mark methods set local flags. Pending delivered refs
 * form a separate queue that clearPendingDelivered drains.
 */
package com.privitec.racevibe.app

/**
 * Durable encrypted inbox. Missing storage yields an empty inbox;
 * corrupt/unreadable ciphertext yields an empty inbox rather than
 * crashing the presentation layer.
 */
internal class EncryptedRunnerCheerInboxStore(
    private val binding: RunnerCheerInboxBinding,
    private val backing: RunnerLocationBlobBacking,
    private val cipher: CredentialCipher,
) {
    init {
        // An invalid binding is rejected at construction, so every later load and empty state can
        // rely on it.
        if (!binding.valid) throw RunnerCheerInboxException(RunnerCheerInboxFailure.INVALID_BINDING)
    }

    fun load(): RunnerCheerInboxState {
        // A read exception and a missing blob both give an empty state for this binding.
        val encrypted = runCatching { backing.read() }.getOrNull()
            ?: return RunnerCheerInboxState(binding)
        // Size bounds, decryption and decoding all fall back to the empty state. Nothing is
        // cleared here, so the stored blob stays until the next persist overwrites it.
        return runCatching {
            require(encrypted.size in 1..MaximumStoredBytes)
            val plaintext = cipher.decrypt(encrypted)
            require(plaintext.size <= MaximumPlaintextBytes)
            RunnerCheerInboxCodec.decode(plaintext, binding) ?: error("inbox")
        }.getOrDefault(RunnerCheerInboxState(binding))
    }

    fun ingest(
        manifest: RunnerCheerDeliveryManifest,
        nowMs: Long = System.currentTimeMillis(),
    ): RunnerCheerInboxState {
        // Manifests with any other status, or for another event, change nothing and return the
        // stored state without writing. A manifest with no eventId is accepted.
        if (manifest.status != RunnerCheerManifestStatus.AVAILABLE &&
            manifest.status != RunnerCheerManifestStatus.UNCHANGED
        ) {
            return load()
        }
        manifest.eventId?.let { if (it != binding.eventId) return load() }
        val current = load()
        // Keyed by cheerRef: re-ingest overwrites text, never duplicates.
        // Local flags survive redelivery.
        val byRef = current.cheers.associateBy { it.cheerRef }.toMutableMap()
        for (item in manifest.textItems) {
            // Items without text are skipped, so they neither add a cheer nor overwrite an
            // existing one.
            val text = item.text ?: continue
            val prior = byRef[item.cheerRef]
            byRef[item.cheerRef] = InboxCheer(
                sequence = item.sequence,
                cheerRef = item.cheerRef,
                message = text,
                senderDisplayName = item.senderDisplayName,
                createdAtMs = item.createdAtMs,
                reported = prior?.reported ?: false,
                senderBlocked = prior?.senderBlocked ?: false,
                read = prior?.read ?: false,
                storedAtMs = prior?.storedAtMs?.takeIf { it > 0 } ?: nowMs,
            )
        }
        // Revoked refs are purged entirely.
        for (revoked in manifest.revokedCheerRefs) byRef.remove(revoked)
        // Keeps the 200 highest sequences rather than the most recently stored, so a newly
        // delivered cheer with a low sequence can be dropped at once. In the pending queue below,
        // distinct keeps each ref's first position and takeLast keeps the newest. For example, 190
        // queued plus 20 new refs give 210, and the 10 oldest queued refs are dropped.
        val retained = byRef.values
            .sortedByDescending { it.sequence }
            .take(MaximumRetainedCheers)
        // Delivered cheer refs are queued for display (bounded, without revoked refs).
        val pending = (
            current.pendingDeliveredRefs +
                manifest.items.map { it.cheerRef }
            )
            .distinct()
            .filterNot { it in manifest.revokedCheerRefs }
            .takeLast(MaximumRetainedCheers)
        // A manifest without mailboxRevision keeps the stored revision.
        val mailboxRevision = manifest.mailboxRevision ?: current.mailboxRevision
        return persist(
            current.copy(
                cheers = retained,
                mailboxRevision = mailboxRevision,
                pendingDeliveredRefs = pending,
            ),
        )
    }

    /** Local-only report marker. */
    fun markReported(cheerRef: String): RunnerCheerInboxState =
        mutate(cheerRef) { it.copy(reported = true) }

    /** Local-only block marker. */
    fun markSenderBlocked(cheerRef: String): RunnerCheerInboxState =
        mutate(cheerRef) { it.copy(senderBlocked = true) }

    fun markRead(cheerRefs: List<String>): RunnerCheerInboxState {
        val current = load()
        val refs = cheerRefs.toSet()
        // Returns without writing when no listed ref names an unread cheer; refs not in the inbox
        // are ignored.
        if (current.cheers.none { it.cheerRef in refs && !it.read }) return current
        return persist(
            current.copy(
                cheers = current.cheers.map { cheer ->
                    if (cheer.cheerRef in refs) cheer.copy(read = true) else cheer
                },
            ),
        )
    }

    /** Removes acknowledged refs from the pending delivered queue. */
    fun clearPendingDelivered(acknowledged: List<String>): RunnerCheerInboxState {
        // Writes even when none of the acknowledged refs was queued.
        val current = load()
        return persist(
            current.copy(
                pendingDeliveredRefs = current.pendingDeliveredRefs - acknowledged.toSet(),
            ),
        )
    }

    fun clear() {
        // Clearing writes a one-byte marker instead of deleting. load treats it like any other
        // blob and returns an empty inbox if decryption or decoding fails.
        if (!runCatching { backing.replace(EmptyMarker) }.getOrDefault(false)) {
            throw RunnerCheerInboxException(RunnerCheerInboxFailure.STORAGE_UNAVAILABLE)
        }
    }

    private fun mutate(
        cheerRef: String,
        transform: (InboxCheer) -> InboxCheer,
    ): RunnerCheerInboxState {
        // The ref's format is checked before any read, and a bad ref reports INVALID_BINDING.
        if (!RunnerCheerDeliveryPolicy.cheerRef(cheerRef)) {
            throw RunnerCheerInboxException(RunnerCheerInboxFailure.INVALID_BINDING)
        }
        val current = load()
        // An unknown ref skips the write and returns the stored state.
        if (current.cheers.none { it.cheerRef == cheerRef }) return current
        return persist(
            current.copy(
                cheers = current.cheers.map {
                    if (it.cheerRef == cheerRef) transform(it) else it
                },
            ),
        )
    }

    private fun persist(state: RunnerCheerInboxState): RunnerCheerInboxState {
        // Oversized state is refused, not trimmed. These bounds match the ones load applies, so
        // anything written here passes load's size checks.
        val plaintext = RunnerCheerInboxCodec.encode(state)
            .takeIf { it.size <= MaximumPlaintextBytes }
            ?: throw RunnerCheerInboxException(RunnerCheerInboxFailure.STORAGE_UNAVAILABLE)
        val encrypted = runCatching { cipher.encrypt(plaintext) }
            .getOrNull()
            ?.takeIf { it.size in 1..MaximumStoredBytes }
            ?: throw RunnerCheerInboxException(RunnerCheerInboxFailure.STORAGE_UNAVAILABLE)
        if (!runCatching { backing.replace(encrypted) }.getOrDefault(false)) {
            throw RunnerCheerInboxException(RunnerCheerInboxFailure.STORAGE_UNAVAILABLE)
        }
        return state
    }

    private companion object {
        const val MaximumRetainedCheers = 200
        const val MaximumPlaintextBytes = 256 * 1024
        /**
         * The stored limit sits 64 KiB above the plaintext limit. Larger ciphertext is refused on
         * write and read back as an empty inbox.
         */
        const val MaximumStoredBytes = 320 * 1024
        val EmptyMarker = byteArrayOf(0)
    }
}

/*
 * Gives the runner side access to the drop-key issuer and the encrypted inbox store for one event
 * binding, turning every failure into null, false, an empty list or a no-op. Both are built lazily
 * on first use. Each read calls load afresh, so consecutive reads can see different stored states.
 */
package com.privitec.racevibe.app

import android.content.Context

/** Runner-side façade over the encrypted cheer inbox and the drop-key issuer. */
class RunnerCheerDeliveryRuntime(
    context: Context,
    private val binding: RunnerCheerInboxBinding,
    private val credentialService: RunnerDropCredentialService,
) {
    private val application = context.applicationContext

    /**
     * The lazy delegate caches a constructor failure as null, so construction is not retried for
     * this instance.
     */
    private val issuer: RunnerDropCredentialIssuer? by lazy {
        runCatching {
            RunnerDropCredentialIssuer(credentialService, androidRunnerDropCredentialStore(application, binding.eventId))
        }.getOrNull()
    }

    private val store: EncryptedRunnerCheerInboxStore? by lazy {
        runCatching { androidRunnerCheerInboxStore(application, binding) }.getOrNull()
    }

    /** Runner-device drop-key header value, or null if unavailable. */
    fun dropKey(token: String): String? = runCatching {
        issuer?.credential(binding.eventId, binding.accountRef, token)?.runnerDropKey
    }.getOrNull()

    /** Ingest a parsed manifest into the encrypted store. Returns true when the store accepted it. */
    fun ingest(manifest: RunnerCheerDeliveryManifest?): Boolean {
        val current = manifest ?: return false
        if (current.status != RunnerCheerManifestStatus.AVAILABLE) return false
        // Acceptance means the store returned a non-null result; a missing store or a throwing
        // ingest both give false.
        return runCatching { store?.ingest(current) != null }.getOrDefault(false)
    }

    fun pendingStoredRefs(): List<String> =
        runCatching { store?.load()?.pendingDeliveredRefs.orEmpty() }.getOrDefault(emptyList())

    fun readRefs(): List<String> = runCatching {
        store?.load()?.cheers?.filter { it.read }?.map { it.cheerRef }.orEmpty()
    }.getOrDefault(emptyList())

    fun clearPendingDelivered(cheerRefs: List<String>) {
        // Returning early on an empty list avoids building the lazy store for nothing.
        if (cheerRefs.isEmpty()) return
        runCatching { store?.clearPendingDelivered(cheerRefs) }
    }

    fun snapshot(): List<InboxCheer> = runCatching { store?.load()?.visible.orEmpty() }.getOrDefault(emptyList())

    fun markRead(cheerRefs: List<String>) {
        if (cheerRefs.isEmpty()) return
        runCatching { store?.markRead(cheerRefs) }
    }

    fun markReported(cheerRef: String) {
        runCatching { store?.markReported(cheerRef) }
    }

    fun markSenderBlocked(cheerRef: String) {
        runCatching { store?.markSenderBlocked(cheerRef) }
    }

    fun purge() {
        // Separate runCatching blocks let the credential be invalidated even when clearing the
        // store throws.
        runCatching { store?.clear() }
        runCatching { issuer?.invalidate() }
    }
}

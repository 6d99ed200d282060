/*
 * Wraps a current credential store and a legacy credential source so an old credential can be
 * picked up and moved over. load prefers the current store; when it is empty and a legacy artifact
 * exists, the legacy credential is rebuilt with a freshly generated session epoch and cached, so
 * repeat loads return the same epoch. save reads back what it wrote, and
 * completePendingLegacyMigration consumes the legacy artifact only once the current store holds
 * the expected credential. Every method is synchronized, so the cache and the two stores change
 * together.
 */
package com.privitec.racevibe.app

import org.json.JSONException

internal class MigratingAccountCredentialStore(
    private val current: AccountCredentialStore,
    private val legacy: LegacyAccountCredentialSource,
) : AccountCredentialStore {
    /**
     * Reused until migration completes or a clear, so one legacy credential is not given several
     * generated epochs.
     */
    private var pendingLegacyCredential: AccountCredential? = null

    @Synchronized @Throws(AccountException::class)
    override fun load(): AccountCredential? = current.load()?.also { credential ->
        if (legacy.hasArtifact()) pendingLegacyCredential = credential
    } ?: if (!legacy.hasArtifact()) null else pendingLegacyCredential ?: legacy.read()?.let { legacyCredential ->
        AccountCredential(legacyCredential.accountRef, legacyCredential.token, legacyCredential.email, legacyCredential.displayName, legacyCredential.expiresAtMs, AccountSessionEpoch.generate()).also {
            pendingLegacyCredential = it
        }
    }

    @Synchronized @Throws(AccountException::class)
    override fun loadForCleanup(): AccountCredential? = current.loadForCleanup()
        ?: when {
            !legacy.hasArtifact() -> null
            else -> pendingLegacyCredential ?: load()
        }

    @Synchronized @Throws(AccountException::class, JSONException::class)
    override fun save(value: AccountCredential) {
        current.save(value)
        // Read-back check: if the stored credential does not equal the saved one, the save is
        // reported as a storage failure.
        if (current.loadForCleanup() != value) {
            throw AccountException(AccountFailure.CREDENTIAL_STORAGE_UNAVAILABLE)
        }
    }

    @Synchronized @Throws(AccountException::class)
    override fun clear() {
        // The legacy artifact is consumed first, so it cannot be re-imported by a later load once
        // the current store is empty.
        if (legacy.hasArtifact()) legacy.consume()
        current.clear()
        pendingLegacyCredential = null
    }

    @Synchronized @Throws(AccountException::class)
    override fun revokeAndClear(expected: AccountSessionLease) {
        if (legacy.hasArtifact()) legacy.consume()
        current.revokeAndClear(expected)
        pendingLegacyCredential = null
    }

    @Synchronized @Throws(AccountException::class)
    override fun cleanupRevoked(): Boolean = current.cleanupRevoked()

    @Synchronized @Throws(AccountException::class)
    override fun hasPendingLegacyMigration(): Boolean = legacy.hasArtifact()

    @Synchronized @Throws(AccountException::class)
    override fun completePendingLegacyMigration(value: AccountCredential) {
        if (!legacy.hasArtifact()) return
        // The artifact is kept until the current store holds exactly this value, so a failed save
        // cannot lose the credential.
        if (current.loadForCleanup() != value) {
            throw AccountException(AccountFailure.CREDENTIAL_STORAGE_UNAVAILABLE)
        }
        legacy.consume()
        // An artifact still present after consume is treated as failure, and the cached credential
        // stays set.
        if (legacy.hasArtifact()) {
            throw AccountException(AccountFailure.CREDENTIAL_STORAGE_UNAVAILABLE)
        }
        pendingLegacyCredential = null
    }
}

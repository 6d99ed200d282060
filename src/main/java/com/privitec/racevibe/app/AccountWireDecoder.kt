/*
 * Turns JSON payloads into account credentials, summaries, error codes and signup verification
 * results, and turns a credential back into its persisted JSON form. Each decoder parses through
 * StrictJson with a 16 KiB cap, checks key sets where required, then re-validates every field, and
 * most mismatches yield null. The persisted form is the wire credential plus a session_epoch key,
 * so credentialJson output is read back by persistedCredential, not by credential.
 */
package com.privitec.racevibe.app

import org.json.JSONObject

object AccountWireDecoder {
    /**
     * Byte cap passed to StrictJson on every decode: 16 * 1024 = 16384.
     */
    const val MaximumBytes: Int = 16 * 1024

    private val CredentialKeys =
        setOf("account_ref", "session_token", "expires_at_ms", "email", "display_name")

    /**
     * The wire set plus session_epoch, so the wire and persisted decoders each reject the other's
     * key set.
     */
    private val PersistedCredentialKeys = CredentialKeys + "session_epoch"

    /**
     * CredentialKeys without session_token; a summary carrying a token fails the key check.
     */
    private val SummaryKeys = setOf("account_ref", "expires_at_ms", "email", "display_name")

    fun credential(bytes: ByteArray): AccountCredential? {
        val json = StrictJson.objectValue(bytes, MaximumBytes) ?: return null
        // Key set is checked before any field is read.
        if (!StrictJson.exactKeys(json, CredentialKeys)) return null
        // The as? String cast makes a number, JSON null or nested object end decoding with null.
        val accountRef = json.opt("account_ref") as? String ?: return null
        val token = json.opt("session_token") as? String ?: return null
        val email = json.opt("email") as? String ?: return null
        val displayName = json.opt("display_name") as? String ?: return null
        val expiresAtMs = StrictJson.strictLong(json.opt("expires_at_ms")) ?: return null
        // Comparing policy output with the input means only already-canonical values pass: if the
        // policy would change or reject the email or display name, the credential is dropped.
        if (
            !AccountIdentifier.isAccountRef(accountRef) ||
            !AccountIdentifier.isSessionToken(token) ||
            AccountInputPolicy.email(email) != email ||
            AccountInputPolicy.displayName(displayName) != displayName ||
            expiresAtMs <= 0L
        ) {
            return null
        }
        return AccountCredential(
            accountRef = accountRef,
            token = token,
            email = email,
            displayName = displayName,
            expiresAtMs = expiresAtMs,
        )
    }

    /**
     * Same checks as credential, minus the token and its format test.
     */
    fun summary(bytes: ByteArray): AccountSummary? {
        val json = StrictJson.objectValue(bytes, MaximumBytes) ?: return null
        if (!StrictJson.exactKeys(json, SummaryKeys)) return null
        val accountRef = json.opt("account_ref") as? String ?: return null
        val email = json.opt("email") as? String ?: return null
        val displayName = json.opt("display_name") as? String ?: return null
        val expiresAtMs = StrictJson.strictLong(json.opt("expires_at_ms")) ?: return null
        if (
            !AccountIdentifier.isAccountRef(accountRef) ||
            AccountInputPolicy.email(email) != email ||
            AccountInputPolicy.displayName(displayName) != displayName ||
            expiresAtMs <= 0L
        ) {
            return null
        }
        return AccountSummary(accountRef, email, displayName, expiresAtMs)
    }

    /**
     * No exact-key check here, so other fields may sit beside error_code.
     */
    fun errorCode(bytes: ByteArray): String? {
        val json = StrictJson.objectValue(bytes, MaximumBytes) ?: return null
        val code = json.opt("error_code") as? String ?: return null
        // Accepts 1 to 64 characters of a-z or underscore: "rate_limited" passes, while
        // "Rate-Limited" or an empty string returns null.
        if (code.isEmpty() || code.length > 64 || code.any { it !in 'a'..'z' && it != '_' }) {
            return null
        }
        return code
    }

    /**
     * Three-way result: null when status is not the string ok or the field holds anything other
     * than open, false when the field is absent, true for open.
     */
    fun signupVerificationIsOpen(bytes: ByteArray): Boolean? {
        val json = StrictJson.objectValue(bytes, MaximumBytes) ?: return null
        if (json.opt("status") != "ok") return null
        // An absent field counts as closed, not as malformed.
        if (!json.has("signup_email_verification")) return false
        return when (json.opt("signup_email_verification")) {
            "open" -> true
            else -> null
        }
    }

    fun signupVerificationGrant(bytes: ByteArray): SignupVerificationGrant? {
        val json = StrictJson.objectValue(bytes, MaximumBytes) ?: return null
        if (!StrictJson.exactKeys(json, setOf("verification_token", "expires_in_ms"))) return null
        val token = json.opt("verification_token") as? String ?: return null
        val expiresInMs = StrictJson.strictLong(json.opt("expires_in_ms")) ?: return null
        // expiresInMs is a relative lifetime, so it only has to be positive.
        if (!AccountIdentifier.isSignupVerificationToken(token) || expiresInMs <= 0L) return null
        return SignupVerificationGrant(token, expiresInMs)
    }

    /**
     * Serializes the credential fields plus its session epoch, or returns null when any field is invalid.
     */
    fun credentialJson(value: AccountCredential): ByteArray? {
        // Runs the same field checks as persistedCredential, so bytes produced here pass its
        // validation.
        if (
            !AccountIdentifier.isAccountRef(value.accountRef) ||
            !AccountIdentifier.isSessionToken(value.token) ||
            AccountInputPolicy.email(value.email) != value.email ||
            AccountInputPolicy.displayName(value.displayName) != value.displayName ||
            value.expiresAtMs <= 0L ||
            !AccountSessionEpoch.isValid(value.sessionEpoch)
        ) return null
        return JSONObject()
            .put("account_ref", value.accountRef)
            .put("session_token", value.token)
            .put("expires_at_ms", value.expiresAtMs)
            .put("email", value.email)
            .put("display_name", value.displayName)
            .put("session_epoch", value.sessionEpoch)
            .toString()
            .toByteArray(Charsets.UTF_8)
    }

    /**
     * Decodes the persisted credential shape, which includes the session epoch.
     */
    fun persistedCredential(bytes: ByteArray): AccountCredential? {
        val json = StrictJson.objectValue(bytes, MaximumBytes) ?: return null
        if (!StrictJson.exactKeys(json, PersistedCredentialKeys)) return null
        val accountRef = json.opt("account_ref") as? String ?: return null
        val token = json.opt("session_token") as? String ?: return null
        val email = json.opt("email") as? String ?: return null
        val displayName = json.opt("display_name") as? String ?: return null
        val expiresAtMs = StrictJson.strictLong(json.opt("expires_at_ms")) ?: return null
        // The epoch must be a JSON string; a numeric value fails the cast.
        val epoch = json.opt("session_epoch") as? String ?: return null
        if (
            !AccountIdentifier.isAccountRef(accountRef) ||
            !AccountIdentifier.isSessionToken(token) ||
            AccountInputPolicy.email(email) != email ||
            AccountInputPolicy.displayName(displayName) != displayName ||
            expiresAtMs <= 0L ||
            !AccountSessionEpoch.isValid(epoch)
        ) return null
        // Positional arguments follow the constructor order used in credential, with the epoch
        // appended.
        return AccountCredential(accountRef, token, email, displayName, expiresAtMs, epoch)
    }
}

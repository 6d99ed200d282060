// Stand-in for the app's backend (see stubs/README.md): accounts. Passwords are kept as salted
// PBKDF2 hashes; session tokens are issued at signup and login, checked on every call that carries
// one, and revoked by logout, password reset, account deletion and POST /__stub/sessions/revoke.
// Signup verification and password-reset codes (6 digits, 10 minutes, 5 tries, single use) go to
// the mail outbox. Other areas ask account(request) / optionalAccount(request) who is calling.
package stubs.server

import java.security.MessageDigest
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

class Accounts(private val state: State, router: Router) {
    class Account(val ref: String, var email: String, var displayName: String, var salt: ByteArray, var hash: ByteArray)

    private class Session(val token: String, val accountRef: String, val expiresAtMs: Long)

    private class Code(val code: String, val expiresAtMs: Long, var failures: Int = 0)

    private class Grant(val email: String, val expiresAtMs: Long)

    private val accounts = LinkedHashMap<String, Account>()
    private val sessions = HashMap<String, Session>()
    private val signupCodes = HashMap<String, Code>()
    private val resetCodes = HashMap<String, Code>()
    private val grants = HashMap<String, Grant>()
    private var verificationOpen = true

    init {
        state.onReset(::load)
        val api = ApiHosts
        router.add(api, "GET", "/v1/auth/signup-verification") {
            json(200, if (verificationOpen) mapOf("status" to "ok", "signup_email_verification" to "open") else mapOf("status" to "ok"))
        }
        router.add(api, "POST", "/v1/auth/signup-verification/request") { requestSignupCode(it.json()) }
        router.add(api, "POST", "/v1/auth/signup-verification/confirm") { confirmSignupCode(it.json()) }
        router.add(api, "POST", "/v1/auth/signup") { signup(it.json()) }
        router.add(api, "POST", "/v1/auth/login") { login(it.json()) }
        router.add(api, "GET", "/v1/auth/session") { json(200, summary(account(it), signedIn(it))) }
        router.add(api, "PATCH", "/v1/auth/account") { updateDisplayName(it) }
        router.add(api, "POST", "/v1/auth/logout") { sessions.remove(signedIn(it).token); noContent() }
        router.add(api, "DELETE", "/v1/auth/account") { delete(it) }
        router.add(api, "POST", "/v1/auth/password-reset/request") { requestResetCode(it.json()) }
        router.add(api, "POST", "/v1/auth/password-reset/confirm") { confirmReset(it.json()) }
        router.add(null, "POST", "/__stub/sessions/revoke") {
            if (sessions.remove(it.json().text("session_token")) == null) throw HttpError(404, "not_found")
            noContent()
        }
        router.add(null, "POST", "/__stub/signup-verification") {
            verificationOpen = it.json().flag("open")
            noContent()
        }
    }

    /** The caller's account; 401 invalid_session without a live bearer token. */
    fun account(request: Request): Account =
        session(request)?.let { accounts[it.accountRef] } ?: throw HttpError(401, "invalid_session")

    /** null without an Authorization header; 401 invalid_session for a dead token. */
    fun optionalAccount(request: Request): Account? =
        if (request.header("Authorization") == null) null else account(request)

    fun byEmail(email: String): Account? = accounts.values.firstOrNull { it.email == email }

    fun byRef(ref: String): Account? = accounts[ref]

    @Suppress("UNCHECKED_CAST")
    private fun load(seed: Map<String, Any?>) {
        accounts.clear(); sessions.clear(); signupCodes.clear(); resetCodes.clear(); grants.clear()
        val area = seed["accounts"] as Map<String, Any?>
        verificationOpen = area["signup_email_verification"] == "open"
        (area["users"] as List<Map<String, Any?>>).forEach { user ->
            create(user.text("email"), user.text("password"), user.text("display_name"))
        }
    }

    private fun requestSignupCode(body: Map<String, Any?>): Response {
        val email = normalEmail(body.text("email")) ?: invalidInput()
        if (!verificationOpen) throw HttpError(403, "signup_verification_unavailable")
        if (byEmail(email) != null) throw HttpError(409, "email_already_registered")
        signupCodes[email] = newCode(email, "signup_verification")
        return noContent()
    }

    private fun confirmSignupCode(body: Map<String, Any?>): Response {
        val email = body.text("email")
        val code = body.text("code")
        if (!verificationOpen) throw HttpError(403, "signup_verification_unavailable")
        use(signupCodes, email, code)
        val token = state.token("rvsvt_")
        grants[token] = Grant(email, state.now() + GrantMs)
        return json(200, mapOf("verification_token" to token, "expires_in_ms" to GrantMs))
    }

    private fun signup(body: Map<String, Any?>): Response {
        val email = body.text("email")
        val password = body.text("password")
        val displayName = body.text("display_name")
        val consents = body.obj("consents")
        val token = body["verification_token"]
        if (normalEmail(email) != email || normalName(displayName) != displayName || !validPassword(password)) invalidInput()
        if (token != null && token !is String) invalidInput()
        if (consents["version"] != ConsentVersion ||
            ConsentKeys.any { consents[it] != true } || consents.keys != ConsentKeys + "version"
        ) throw HttpError(400, "consent_required")
        if (byEmail(email) != null) throw HttpError(409, "email_already_registered")
        if (nameTaken(displayName, null)) throw HttpError(409, "display_name_unavailable")
        if (verificationOpen) {
            val grant = grants[token]
            if (grant == null || grant.email != email || grant.expiresAtMs <= state.now()) {
                throw HttpError(403, "signup_verification_required")
            }
            grants.remove(token)
        }
        return json(201, credential(create(email, password, displayName)))
    }

    private fun login(body: Map<String, Any?>): Response {
        val account = normalEmail(body.text("email"))?.let(::byEmail)
        if (account == null || !MessageDigest.isEqual(hash(body.text("password"), account.salt), account.hash)) {
            throw HttpError(401, "invalid_credentials")
        }
        return json(200, credential(account))
    }

    private fun updateDisplayName(request: Request): Response {
        val account = account(request)
        val name = request.json().text("display_name")
        if (normalName(name) != name) invalidInput()
        if (nameTaken(name, account)) throw HttpError(409, "display_name_unavailable")
        account.displayName = name
        return json(200, summary(account, session(request)!!))
    }

    private fun delete(request: Request): Response {
        val account = account(request)
        if (request.json() != mapOf("confirm" to true)) invalidInput()
        accounts.remove(account.ref)
        sessions.values.removeIf { it.accountRef == account.ref }
        return noContent()
    }

    private fun requestResetCode(body: Map<String, Any?>): Response {
        val email = normalEmail(body.text("email")) ?: invalidInput()
        // Unknown addresses get the same answer, and no mail.
        if (byEmail(email) != null) resetCodes[email] = newCode(email, "password_reset")
        return noContent()
    }

    private fun confirmReset(body: Map<String, Any?>): Response {
        val email = body.text("email")
        val code = body.text("code")
        val password = body.text("password")
        if (!validPassword(password)) invalidInput()
        use(resetCodes, email, code)
        val account = byEmail(email) ?: throw HttpError(400, "invalid_verification_code")
        account.salt = ByteArray(16).also(state.random::nextBytes)
        account.hash = hash(password, account.salt)
        sessions.values.removeIf { it.accountRef == account.ref }
        return noContent()
    }

    private fun create(email: String, password: String, displayName: String): Account {
        val salt = ByteArray(16).also(state.random::nextBytes)
        val account = Account("rvacct_" + state.hex(32), email, displayName, salt, hash(password, salt))
        accounts[account.ref] = account
        return account
    }

    private fun credential(account: Account): Map<String, Any?> {
        val session = Session(state.token("rvsess_"), account.ref, state.now() + SessionMs)
        sessions[session.token] = session
        return mapOf(
            "account_ref" to account.ref,
            "session_token" to session.token,
            "expires_at_ms" to session.expiresAtMs,
            "email" to account.email,
            "display_name" to account.displayName,
        )
    }

    private fun summary(account: Account, session: Session): Map<String, Any?> = mapOf(
        "account_ref" to account.ref,
        "expires_at_ms" to session.expiresAtMs,
        "email" to account.email,
        "display_name" to account.displayName,
    )

    /** The live session of the bearer token, null without an Authorization header, else 401. */
    /** The caller's session; a call without one is 401. */
    private fun signedIn(request: Request): Session = session(request) ?: throw HttpError(401, "invalid_session")

    private fun session(request: Request): Session? {
        val header = request.header("Authorization") ?: return null
        val session = sessions[header.removePrefix("Bearer ")]
        if (session == null || session.expiresAtMs <= state.now()) throw HttpError(401, "invalid_session")
        return session
    }

    private fun newCode(email: String, kind: String): Code {
        val code = Code("%06d".format(state.random.nextInt(1_000_000)), state.now() + CodeMs)
        state.send(email, kind, code.code)
        return code
    }

    /** Spends the code mailed to email, or answers why it can't be spent. */
    private fun use(codes: HashMap<String, Code>, email: String, code: String) {
        val pending = codes[email] ?: throw HttpError(400, "invalid_verification_code")
        if (pending.expiresAtMs <= state.now()) {
            codes.remove(email)
            throw HttpError(410, "verification_code_expired")
        }
        if (pending.failures >= MaxFailures) throw HttpError(403, "verification_attempts_exhausted")
        if (pending.code != code) {
            pending.failures++
            throw HttpError(400, "invalid_verification_code")
        }
        codes.remove(email)
    }

    private fun nameTaken(name: String, except: Account?): Boolean =
        accounts.values.any { it !== except && it.displayName.equals(name, ignoreCase = true) }

    private fun hash(password: String, salt: ByteArray): ByteArray =
        SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            .generateSecret(PBEKeySpec(password.toCharArray(), salt, 100_000, 256)).encoded

    private companion object {
        const val SessionMs = 30L * 24 * 60 * 60 * 1000
        const val CodeMs = 10L * 60 * 1000
        const val GrantMs = 30L * 60 * 1000
        const val MaxFailures = 5
        const val ConsentVersion = "2026-09-03-signup-v1"
        val ConsentKeys = setOf("age_14_or_over", "terms_of_service", "privacy_policy", "location_based_service")

        /** The address in its one accepted form (trimmed, lower case), or null. */
        fun normalEmail(raw: String): String? {
            val value = raw.trim()
            val parts = value.split('@')
            if (value.length > 254 || parts.size != 2) return null
            val (local, domain) = parts
            val labels = domain.split('.')
            val ok = local.length in 1..64 && !local.startsWith('.') && !local.endsWith('.') && ".." !in local &&
                local.all { it.isAsciiLetterOrDigit() || it in "._%+-'" } &&
                labels.size >= 2 && labels.all { label ->
                    label.length in 1..63 && !label.startsWith('-') && !label.endsWith('-') &&
                        label.all { it.isAsciiLetterOrDigit() || it == '-' }
                } && labels.last().length >= 2 && labels.last().all { it.lowercaseChar() in 'a'..'z' }
            return if (ok) value.lowercase() else null
        }

        /** The name in its one accepted form (2-16 characters, single inner spaces), or null. */
        fun normalName(raw: String): String? {
            val value = raw.trim().split(Regex("\\s+")).joinToString(" ")
            val ok = value.length in 2..16 && value.all {
                it in '\uAC00'..'\uD7A3' || it in '\u3131'..'\u3163' || it.isAsciiLetterOrDigit() || it in ". _-"
            } && !(value.length > 7 && value.all { it in '0'..'9' })
            return if (ok) value else null
        }

        /** 10 to 128 code points, not all the same one. */
        fun validPassword(value: String): Boolean =
            value.codePointCount(0, value.length) in 10..128 && value.codePoints().distinct().count() > 1

        fun Char.isAsciiLetterOrDigit() = this in 'a'..'z' || this in 'A'..'Z' || this in '0'..'9'
    }
}

/*
 * Turns the app's service-interface calls into blocking HTTP exchanges against one origin, and
 * turns each reply into a decoded value or a typed failure. A public method builds its JSON body,
 * either inline or through a contract object, and passes the method, path, body, bearer token and
 * byte limit to its section's helper. That helper calls exchange, turns an IOException into the
 * section's network failure, and returns the body of an accepted reply. Any other status is mapped
 * to a failure from the reply's error code, its status, or both. The caller then decodes the
 * bytes, and a null decode becomes the section's RESPONSE_REJECTED or an equivalent. The only
 * per-instance state is the origin; every instance shares the companion's HTTP client, and no call
 * depends on an earlier one.
 */
package com.privitec.racevibe.app

import java.io.IOException
import java.util.concurrent.TimeUnit

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * The app's HTTPS client for its backend, one section per service interface. Paths, bodies and
 * error codes are those of the endpoint table in stubs/README.md. Every call blocks, so callers run
 * it on a worker thread.
 */
internal class RaceVibeRemoteService(private val origin: ServiceOrigin) : AccountService, AnnouncementService, SupporterService, EventCatalogService,
    StaffRoleService, StaffClaimService, StaffDutyScheduleService, StaffRaceProgressService,
    RunnerIdentityService, RunnerVisibilityService, RunnerVisibilityConsentService, RunnerDropCredentialService,
    RunnerCourseAssetService, RunnerTrackingLifecycleService, RunnerLocationBatchUploadService,
    RunnerTrackingHeartbeatService, RunnerCheerModerationService {

    // AccountService. An error body's error_code is the lowercase AccountFailure name.

    override fun signupVerificationIsOpen(): Boolean =
        AccountWireDecoder.signupVerificationIsOpen(account("GET", "v1/auth/signup-verification"))
            ?: throw AccountException(AccountFailure.RESPONSE_REJECTED)

    /**
     * The email is sent as given, without the AccountInputPolicy normalization that signup and
     * login apply. The reply body is discarded, so a caller only learns of a non-2xx status or a
     * network error, each as an AccountException.
     */
    override fun requestSignupVerification(email: String) {
        account("POST", "v1/auth/signup-verification/request", JSONObject().put("email", email))
    }

    /**
     * The grant comes from the 2xx body. A body that AccountWireDecoder cannot turn into a grant
     * is reported as RESPONSE_REJECTED, not as a wrong code, because wrong codes arrive as non-2xx
     * statuses that account() maps.
     */
    override fun confirmSignupVerification(email: String, code: String): SignupVerificationGrant =
        AccountWireDecoder.signupVerificationGrant(
            account("POST", "v1/auth/signup-verification/confirm", JSONObject().put("email", email).put("code", code)),
        ) ?: throw AccountException(AccountFailure.RESPONSE_REJECTED)

    /**
     * Every check here runs before any request is sent. A form that fails both checks reports
     * INVALID_INPUT, because that test comes first; CONSENT_REQUIRED is only reached with a valid
     * email, name and password.
     */
    override fun signup(
        email: String,
        password: String,
        displayName: String,
        consents: SignupConsentAnswers,
        verificationToken: String?,
    ): AccountCredential {
        // The coordinator passes the form's raw values.
        val normalizedEmail = AccountInputPolicy.email(email)
        val normalizedName = AccountInputPolicy.displayName(displayName)
        // A null from AccountInputPolicy means the value was refused. The password is only
        // validated and is sent exactly as typed, while the email and display name are replaced by
        // their normalized forms.
        if (normalizedEmail == null || normalizedName == null || !AccountInputPolicy.validPassword(password)) {
            throw AccountException(AccountFailure.INVALID_INPUT)
        }
        // All four consent answers are still sent one by one below, together with the consent
        // version, so the server receives the full answer set and not just this summary flag.
        if (!consents.grantsAllRequired) throw AccountException(AccountFailure.CONSENT_REQUIRED)
        // verificationToken is written as JSONObject.NULL rather than Kotlin null, because
        // org.json's put with a null value removes the key. That would drop verification_token
        // from the body instead of sending it as an explicit null.
        val body = JSONObject()
            .put("email", normalizedEmail)
            .put("password", password)
            .put("display_name", normalizedName)
            .put(
                "consents",
                JSONObject()
                    .put("age_14_or_over", consents.age14OrOver)
                    .put("terms_of_service", consents.termsOfService)
                    .put("privacy_policy", consents.privacyPolicy)
                    .put("location_based_service", consents.locationBasedService)
                    .put("version", SignupConsentAnswers.Version),
            )
            .put("verification_token", verificationToken ?: JSONObject.NULL)
        // A 2xx body that does not decode into a credential becomes RESPONSE_REJECTED; error
        // statuses have already been thrown by account().
        return credential(account("POST", "v1/auth/signup", body))
    }

    override fun login(email: String, password: String): AccountCredential {
        // Only the email is normalized. The password is not checked locally, so a wrong or badly
        // formed password is judged by the server and comes back through accountFailure.
        val normalizedEmail = AccountInputPolicy.email(email) ?: throw AccountException(AccountFailure.INVALID_INPUT)
        return credential(
            account("POST", "v1/auth/login", JSONObject().put("email", normalizedEmail).put("password", password)),
        )
    }

    /**
     * The email is sent unnormalized, and the reply body is ignored; any 2xx counts as success.
     */
    override fun requestPasswordReset(email: String) {
        account("POST", "v1/auth/password-reset/request", JSONObject().put("email", email))
    }

    /**
     * The new password is sent without the local validPassword check that signup applies, so the
     * server's rules alone decide it.
     */
    override fun confirmPasswordReset(email: String, code: String, password: String) {
        account(
            "POST",
            "v1/auth/password-reset/confirm",
            JSONObject().put("email", email).put("code", code).put("password", password),
        )
    }

    /**
     * This is a GET with no body, so only the bearer token identifies the session; a 401 without a
     * matching error_code becomes INVALID_SESSION.
     */
    override fun currentSession(token: String): AccountSummary =
        summary(account("GET", "v1/auth/session", token = token))

    override fun updateDisplayName(displayName: String, token: String): AccountSummary {
        val normalizedName = AccountInputPolicy.displayName(displayName)
            ?: throw AccountException(AccountFailure.INVALID_INPUT)
        // The server's answer is decoded into a fresh summary, so the caller gets the name as the
        // server stored it, not as it was typed.
        return summary(account("PATCH", "v1/auth/account", JSONObject().put("display_name", normalizedName), token))
    }

    override fun logout(token: String) {
        // An empty JSON object is sent because OkHttp's request builder refuses a POST without a
        // request body. Note that "{}" carries no fields.
        account("POST", "v1/auth/logout", JSONObject(), token)
    }

    override fun deleteAccount(token: String) {
        // This calls accountReply directly instead of account(), because success here is the
        // single status named by AccountDeletionContract, not any 2xx. Any other status, even
        // another 2xx, is turned into an AccountFailure.
        val reply = accountReply(
            AccountDeletionContract.Method,
            AccountDeletionContract.Path,
            AccountDeletionContract.confirmedBody(),
            token,
        )
        if (reply.status != AccountDeletionContract.SuccessStatus) throw AccountException(accountFailure(reply))
    }

    /**
     * This is shared by signup and login. A decoder null becomes RESPONSE_REJECTED.
     */
    private fun credential(bytes: ByteArray): AccountCredential =
        AccountWireDecoder.credential(bytes) ?: throw AccountException(AccountFailure.RESPONSE_REJECTED)

    /**
     * This is shared by currentSession and updateDisplayName, with the same
     * null-to-RESPONSE_REJECTED rule.
     */
    private fun summary(bytes: ByteArray): AccountSummary =
        AccountWireDecoder.summary(bytes) ?: throw AccountException(AccountFailure.RESPONSE_REJECTED)

    /** The body of a 2xx reply; anything else throws its AccountFailure. */
    private fun account(method: String, path: String, body: JSONObject? = null, token: String? = null): ByteArray {
        // The JSON is serialized and encoded as UTF-8 here. A null body stays null, which exchange
        // turns into a bodiless request, as GET needs.
        val reply = accountReply(method, path, body?.toString()?.toByteArray(Charsets.UTF_8), token)
        // Any status from 200 to 299 is accepted. For example, a 302 lands here as a failure,
        // because the shared client does not follow redirects.
        if (reply.status !in 200..299) throw AccountException(accountFailure(reply))
        return reply.body
    }

    private fun accountReply(method: String, path: String, body: ByteArray?, token: String?): Reply =
        try {
            // The byte limit for every account call is AccountWireDecoder's, so an oversized error
            // body is cut at limit + 1 bytes before errorCode reads it.
            exchange(method, path, body, token, null, AccountWireDecoder.MaximumBytes)
        } catch (_: IOException) {
            throw AccountException(AccountFailure.NETWORK_UNAVAILABLE)
        }

    /**
     * The reply's error code takes precedence over its status. Only when no AccountFailure name
     * matches does the status decide.
     */
    private fun accountFailure(reply: Reply): AccountFailure {
        val code = AccountWireDecoder.errorCode(reply.body)
        // The code is compared with each lowercased enum name; a body code of "rate_limited", for
        // example, yields RATE_LIMITED. A missing or unknown code matches no name and falls
        // through to the status mapping.
        AccountFailure.entries.firstOrNull { it.name.lowercase() == code }?.let { return it }
        // Here are the status fallbacks traced: a 401 with an empty body gives INVALID_SESSION, a
        // 503 gives SERVICE_UNAVAILABLE, and a 400 with an unknown code gives RESPONSE_REJECTED.
        return when (reply.status) {
            401 -> AccountFailure.INVALID_SESSION
            429 -> AccountFailure.RATE_LIMITED
            in 500..599 -> AccountFailure.SERVICE_UNAVAILABLE
            else -> AccountFailure.RESPONSE_REJECTED
        }
    }

    // AnnouncementService

    override fun currentAnnouncements(ifNoneMatch: String?, token: String?): AnnouncementCurrentResult {
        // ifNoneMatch is forwarded as the If-None-Match header, which lets the server answer 304
        // when nothing has changed.
        val reply = announcementReply("GET", "v1/announcements/current", null, token, ifNoneMatch)
        // A 304 returns before any decoding, since its body carries no snapshot.
        if (reply.status == 304) return AnnouncementCurrentResult.NotModified
        // Only exactly 200 carries a snapshot. Any other status, including 204, goes to
        // announcementFailure, and a 204 there becomes RESPONSE_REJECTED.
        if (reply.status != 200) throw AnnouncementException(announcementFailure(reply.status))
        val snapshot = AnnouncementDecoder.snapshot(reply.body)
            ?: throw AnnouncementException(AnnouncementFailure.RESPONSE_REJECTED)
        // The reply's ETag header is returned as is and may be null when the server sends none. It
        // is the value that fits ifNoneMatch on a later call.
        return AnnouncementCurrentResult.Updated(snapshot, reply.etag)
    }

    override fun acknowledgeAnnouncements(receipts: List<AnnouncementAckReceipt>, token: String?) {
        // Each receipt becomes one array element, in list order. An empty list still sends a
        // request, with an empty receipts array.
        val items = JSONArray()
        receipts.forEach { receipt ->
            items.put(
                JSONObject()
                    .put("notice_id", receipt.key.noticeId)
                    .put("revision", receipt.key.revision)
                    .put("action", receipt.action.wire)
                    .put("occurred_at_ms", receipt.occurredAtMs),
            )
        }
        // The envelope is tagged with schema_version 1.
        val body = JSONObject().put("schema_version", 1).put("receipts", items)
        val reply = announcementReply(
            "POST",
            "v1/announcements/acknowledgements",
            body.toString().toByteArray(Charsets.UTF_8),
            token,
            null,
        )
        // Any 2xx is accepted and the reply body is not read.
        if (reply.status !in 200..299) throw AnnouncementException(announcementFailure(reply.status))
    }

    /**
     * The byte limit is AnnouncementDecoder's. An IOException, including a timeout from the shared
     * client, becomes NETWORK_UNAVAILABLE.
     */
    private fun announcementReply(method: String, path: String, body: ByteArray?, token: String?, ifNoneMatch: String?): Reply =
        try {
            exchange(method, path, body, token, ifNoneMatch, AnnouncementDecoder.MaximumBytes)
        } catch (_: IOException) {
            throw AnnouncementException(AnnouncementFailure.NETWORK_UNAVAILABLE)
        }

    /**
     * Announcement failures are chosen by status alone; no error body is consulted. A 429 is not
     * singled out here, so it falls to RESPONSE_REJECTED.
     */
    private fun announcementFailure(status: Int): AnnouncementFailure =
        when (status) {
            401 -> AnnouncementFailure.INVALID_SESSION
            404 -> AnnouncementFailure.ROUTE_UNAVAILABLE
            in 500..599 -> AnnouncementFailure.SERVICE_UNAVAILABLE
            else -> AnnouncementFailure.RESPONSE_REJECTED
        }

    // SupporterService. Paths under v1/supporter/events/{eventId}; an error body is
    // {"code","detail"} with the lowercase SupporterFailure name as its code.

    override fun listFollows(eventId: String, token: String): SupporterFollowSnapshot =
        SupporterFollowCodec.decode(supporter("GET", "$eventId/follows", null, token, SupporterFollowCodec.MaximumBytes), eventId)
            ?: throw SupporterException(SupporterFailure.RESPONSE_REJECTED)

    /**
     * Creating a follow returns the whole follow snapshot, decoded against eventId, not just the
     * new entry.
     */
    override fun createFollow(eventId: String, publicRef: String, token: String): SupporterFollowSnapshot {
        val body = JSONObject().put("public_ref", publicRef)
        return SupporterFollowCodec.decode(supporter("POST", "$eventId/follows", body, token, SupporterFollowCodec.MaximumBytes), eventId)
            ?: throw SupporterException(SupporterFailure.RESPONSE_REJECTED)
    }

    /**
     * publicRef is placed into the path as given, without encoding. Like create, the call returns
     * the full remaining snapshot.
     */
    override fun deleteFollow(eventId: String, publicRef: String, token: String): SupporterFollowSnapshot =
        SupporterFollowCodec.decode(
            supporter("DELETE", "$eventId/follows/$publicRef", null, token, SupporterFollowCodec.MaximumBytes),
            eventId,
        ) ?: throw SupporterException(SupporterFailure.RESPONSE_REJECTED)

    override fun searchRunners(eventId: String, query: String, courseId: String?, token: String): SupporterSearchResult {
        // The query and course id are form-encoded as UTF-8, so "10 km" becomes q=10+km. When
        // courseId is null, the course_id parameter is left out entirely.
        val path = "$eventId/runners?q=" + java.net.URLEncoder.encode(query, "UTF-8") +
            (courseId?.let { "&course_id=" + java.net.URLEncoder.encode(it, "UTF-8") } ?: "")
        return SupporterSearchCodec.decode(supporter("GET", path, null, token, SupporterSearchCodec.MaximumBytes), eventId)
            ?: throw SupporterException(SupporterFailure.RESPONSE_REJECTED)
    }

    override fun followingSnapshot(eventId: String, publicRefs: List<String>, token: String): List<SupporterRunnerSnapshot> {
        // JSONArray builds the array from the list in order. An empty list still sends
        // "public_refs":[].
        val body = JSONObject().put("public_refs", JSONArray(publicRefs))
        return SupporterFollowingSnapshotCodec.decode(
            supporter("POST", "$eventId/following-snapshot", body, token, SupporterFollowingSnapshotCodec.MaximumBytes),
            eventId,
        ) ?: throw SupporterException(SupporterFailure.RESPONSE_REJECTED)
    }

    /**
     * This is a GET with no body; the decoder receives eventId so it can tie the availability to
     * the event asked for.
     */
    override fun cheerAvailability(eventId: String, token: String): CheerAvailability =
        CheerAvailabilityCodec.decode(
            supporter("GET", "$eventId/cheer-availability", null, token, CheerAvailabilityCodec.MaximumBytes),
            eventId,
        ) ?: throw SupporterException(SupporterFailure.RESPONSE_REJECTED)

    override fun createCheer(eventId: String, draft: CheerDraft, token: String): CheerReceipt {
        // trigger_kind is always IMMEDIATE and checkpoint_id is an explicit JSON null.
        // client_request_id comes from the draft.
        val body = JSONObject()
            .put("public_ref", draft.publicRef)
            .put("client_request_id", draft.clientRequestId)
            .put("message", draft.message)
            .put("trigger_kind", "IMMEDIATE")
            .put("checkpoint_id", JSONObject.NULL)
        // The receipt is decoded with the event id, and cheerStatus decodes later status lookups
        // with the same codec.
        return CheerReceiptCodec.decode(supporter("POST", "$eventId/cheers", body, token, CheerReceiptCodec.MaximumBytes), eventId)
            ?: throw SupporterException(SupporterFailure.RESPONSE_REJECTED)
    }

    /**
     * cheerRef goes into the path unencoded. The answer has the same receipt shape as
     * createCheer's.
     */
    override fun cheerStatus(eventId: String, cheerRef: String, token: String): CheerReceipt =
        CheerReceiptCodec.decode(supporter("GET", "$eventId/cheers/$cheerRef", null, token, CheerReceiptCodec.MaximumBytes), eventId)
            ?: throw SupporterException(SupporterFailure.RESPONSE_REJECTED)

    /** The body of a 2xx reply; anything else throws its SupporterFailure. */
    private fun supporter(method: String, path: String, body: JSONObject?, token: String, limit: Int): ByteArray {
        // Every supporter path is prefixed with v1/supporter/events/. Each caller passes its own
        // codec's byte limit, since the reply shapes differ in size.
        val reply = try {
            exchange(method, "v1/supporter/events/$path", body?.toString()?.toByteArray(Charsets.UTF_8), token, null, limit)
        } catch (_: IOException) {
            throw SupporterException(SupporterFailure.NETWORK_UNAVAILABLE)
        }
        if (reply.status in 200..299) return reply.body
        // As with accounts, a body code matching a lowercased SupporterFailure name wins over the
        // status.
        val code = SupporterErrorCodec.code(reply.body)
        throw SupporterException(
            SupporterFailure.entries.firstOrNull { it.name.lowercase() == code } ?: when (reply.status) {
                401 -> SupporterFailure.INVALID_SESSION
                403 -> SupporterFailure.FORBIDDEN
                404 -> SupporterFailure.NOT_FOUND
                429 -> SupporterFailure.RATE_LIMITED
                in 500..599 -> SupporterFailure.SERVICE_UNAVAILABLE
                else -> SupporterFailure.RESPONSE_REJECTED
            },
        )
    }

    // EventCatalogService. Errors as for AccountService; a redemption's error_code may instead be
    // the lowercase EventInvitationFailure name.

    override fun publicEvents(): List<EventSummary> =
        EventCatalogDecoder.publicEvents(catalog("GET", "v1/public/events", null, null, EventCatalogDecoder.MaximumBytes))
            ?: throw AccountException(AccountFailure.RESPONSE_REJECTED)

    /**
     * The public catalog calls pass a null token, so exchange sends no Authorization header.
     * eventId is handed to the decoder as well as placed in the path.
     */
    override fun publicEvent(eventId: String): PublicEventDetail =
        EventDetailDecoder.decode(
            catalog("GET", "v1/public/events/$eventId", null, null, EventDetailDecoder.MaximumBytes),
            eventId,
        ) ?: throw AccountException(AccountFailure.RESPONSE_REJECTED)

    /**
     * Account-scoped listing needs the bearer token. An undecodable list becomes the
     * AccountFailure RESPONSE_REJECTED, because the catalog shares the account failure type.
     */
    override fun accountEvents(token: String): List<AccessibleEvent> =
        EventCatalogDecoder.accountEvents(catalog("GET", "v1/account/events", null, token, EventCatalogDecoder.MaximumBytes))
            ?: throw AccountException(AccountFailure.RESPONSE_REJECTED)

    /**
     * This reuses the receipt decoder that redeemInvitation applies to its answer.
     */
    override fun accessibleEvent(eventId: String, token: String): AccessibleEvent =
        EventCatalogDecoder.accountEventReceipt(
            catalog("GET", "v1/account/events/$eventId", null, token, EventCatalogDecoder.MaximumBytes),
        ) ?: throw AccountException(AccountFailure.RESPONSE_REJECTED)

    override fun redeemInvitation(normalizedCode: String, token: String): AccessibleEvent {
        // A code that EventInvitationEndpointContract cannot turn into a body fails as MALFORMED
        // before any request is sent.
        val body = EventInvitationEndpointContract.body(normalizedCode)
            ?: throw EventInvitationException(EventInvitationFailure.MALFORMED)
        val reply = catalogReply(
            EventInvitationEndpointContract.Method,
            EventInvitationEndpointContract.Path,
            body,
            token,
            EventCatalogDecoder.MaximumBytes,
        )
        // Success is the contract's single status. Any other status is first checked against
        // invitation failures and only then against account ones.
        if (reply.status != EventInvitationEndpointContract.SuccessStatus) {
            val code = AccountWireDecoder.errorCode(reply.body)
            // Suppose the error code is the lowercased name of an EventInvitationFailure. The
            // caller gets an EventInvitationException. Otherwise accountFailure reads the same
            // code again for an AccountFailure name and then falls back to the status.
            EventInvitationFailure.entries.firstOrNull { it.name.lowercase() == code }?.let { throw EventInvitationException(it) }
            throw AccountException(accountFailure(reply))
        }
        // The body of a successful redemption is the same shape as a single accessible event.
        return EventCatalogDecoder.accountEventReceipt(reply.body)
            ?: throw AccountException(AccountFailure.RESPONSE_REJECTED)
    }

    /** The body of a 2xx reply; anything else throws its AccountFailure. */
    private fun catalog(method: String, path: String, body: ByteArray?, token: String?, limit: Int): ByteArray {
        // Catalog errors use the account mapping, so a 401 here is the AccountFailure
        // INVALID_SESSION.
        val reply = catalogReply(method, path, body, token, limit)
        if (reply.status !in 200..299) throw AccountException(accountFailure(reply))
        return reply.body
    }

    /**
     * This is kept apart from catalog() so that redeemInvitation can inspect a non-2xx reply
     * itself instead of having it thrown at once.
     */
    private fun catalogReply(method: String, path: String, body: ByteArray?, token: String?, limit: Int): Reply =
        try {
            exchange(method, path, body, token, null, limit)
        } catch (_: IOException) {
            throw AccountException(AccountFailure.NETWORK_UNAVAILABLE)
        }

    // Staff: StaffRoleService, StaffClaimService, StaffDutyScheduleService and
    // StaffRaceProgressService, under v1/staff. A failure is told by its status alone.

    override fun staffRoleSelf(eventId: String, token: String): StaffRoleSummary {
        // The lambda receives null for a network failure and the status otherwise. A 403 or 404 is
        // not singled out, so it falls to SERVICE_UNAVAILABLE.
        val bytes = successBody("GET", "v1/staff/events/$eventId/role", null, token, StaffRoleDecoder.MaximumBytes) {
            StaffRoleException(
                when (it) {
                    null -> StaffRoleFailure.NETWORK_UNAVAILABLE
                    401 -> StaffRoleFailure.INVALID_SESSION
                    429 -> StaffRoleFailure.RATE_LIMITED
                    else -> StaffRoleFailure.SERVICE_UNAVAILABLE
                },
            )
        }
        // A 2xx body that does not decode for this eventId becomes RESPONSE_REJECTED.
        return StaffRoleDecoder.decode(bytes, eventId) ?: throw StaffRoleException(StaffRoleFailure.RESPONSE_REJECTED)
    }

    override fun claimStaff(staffLoginId: String, claimCode: String, last4: String, token: String): StaffClaimReceipt {
        // Inputs that StaffClaimContract refuses become CLAIM_REFUSED without any request, the
        // same failure the server's own refusals produce.
        val body = StaffClaimContract.request(staffLoginId, claimCode, last4)
            ?: throw StaffClaimException(StaffClaimFailure.CLAIM_REFUSED)
        val bytes = successBody("POST", "v1/staff/claims", body, token, StaffClaimContract.MaximumBytes) {
            StaffClaimException(
                when (it) {
                    null -> StaffClaimFailure.NETWORK_UNAVAILABLE
                    401 -> StaffClaimFailure.INVALID_SESSION
                    429 -> StaffClaimFailure.RATE_LIMITED
                    in 400..499 -> StaffClaimFailure.CLAIM_REFUSED
                    else -> StaffClaimFailure.SERVICE_UNAVAILABLE
                },
            )
        }
        // A 2xx body that StaffClaimContract cannot read as a receipt becomes RESPONSE_REJECTED.
        return StaffClaimContract.receipt(bytes) ?: throw StaffClaimException(StaffClaimFailure.RESPONSE_REJECTED)
    }

    /** Undecoded: the schedule screen decodes and caches the bytes. */
    override fun staffDutySchedule(eventSlug: String, token: String?): StaffDutyScheduleBody {
        // The event slug is filled into the contract's format string. A null token sends the
        // request without an Authorization header.
        val path = StaffDutyScheduleContract.Path.format(eventSlug)
        val bytes = successBody("GET", path, null, token, StaffDutyScheduleContract.MaximumBytes) {
            StaffDutyScheduleException(
                when (it) {
                    null -> StaffDutyScheduleFailure.NETWORK_UNAVAILABLE
                    401 -> StaffDutyScheduleFailure.INVALID_SESSION
                    403 -> StaffDutyScheduleFailure.NOT_AUTHORIZED
                    429 -> StaffDutyScheduleFailure.RATE_LIMITED
                    else -> StaffDutyScheduleFailure.SERVICE_UNAVAILABLE
                },
            )
        }
        // The timestamp is the device clock taken after the reply is read, not a server time. It
        // is stored alongside the raw bytes.
        return StaffDutyScheduleBody(bytes, System.currentTimeMillis())
    }

    override fun staffRaceProgress(eventId: String, courseId: String?, token: String): StaffRaceProgressSnapshot {
        // courseId is appended to the query as given, without URL encoding. A null courseId leaves
        // the query out.
        val path = "v1/staff/events/$eventId/race-progress" + (courseId?.let { "?course_id=$it" } ?: "")
        val bytes = successBody("GET", path, null, token, StaffRaceProgressContract.MaximumBytes) {
            StaffRaceProgressException(
                when (it) {
                    null -> StaffRaceProgressFailure.NETWORK_UNAVAILABLE
                    401 -> StaffRaceProgressFailure.INVALID_SESSION
                    403 -> StaffRaceProgressFailure.NOT_AUTHORIZED
                    429 -> StaffRaceProgressFailure.RATE_LIMITED
                    else -> StaffRaceProgressFailure.SERVICE_UNAVAILABLE
                },
            )
        }
        // The decoder receives both ids, including a null courseId, so it can check the snapshot
        // against the scope that was asked for.
        return StaffRaceProgressContract.decode(bytes, eventId, courseId)
            ?: throw StaffRaceProgressException(StaffRaceProgressFailure.RESPONSE_REJECTED)
    }

    /** The body of a 2xx reply; otherwise throws failure(status), status null when unreachable. */
    private fun successBody(
        method: String,
        path: String,
        body: ByteArray?,
        token: String?,
        limit: Int,
        failure: (Int?) -> Exception,
    ): ByteArray {
        // This is the shared path for every section whose failures depend on status alone. Each
        // caller's lambda builds that section's exception, so the transport logic lives in one
        // place.
        val reply = try {
            exchange(method, path, body, token, null, limit)
        } catch (_: IOException) {
            // failure(null) is the unreachable case, and a timeout from the shared client lands
            // here as an IOException.
            throw failure(null)
        }
        if (reply.status !in 200..299) throw failure(reply.status)
        return reply.body
    }

    // Runner before the race: RunnerIdentityService, RunnerVisibilityConsentService,
    // RunnerVisibilityService, RunnerDropCredentialService and RunnerCourseAssetService, mostly
    // under v1/runner/events/{eventId}. A failure is told by its status alone.

    override fun runnerSelf(eventId: String, token: String): RunnerIdentity =
        RunnerIdentityDecoder.decode(
            runner("GET", "v1/runner/events/$eventId/self", null, token, RunnerIdentityDecoder.MaximumBytes),
            eventId,
        ) ?: throw RunnerIdentityException(RunnerIdentityFailure.RESPONSE_REJECTED)

    /**
     * A status lookup uses the same decoder and failure mapping as verifyRunner's submission.
     */
    override fun runnerVerificationStatus(eventId: String, token: String): RunnerVerificationReceipt =
        RunnerVerificationDecoder.decode(
            runner("GET", "v1/runner/events/$eventId/verification", null, token, RunnerVerificationDecoder.MaximumBytes),
            eventId,
        ) ?: throw RunnerIdentityException(RunnerIdentityFailure.RESPONSE_REJECTED)

    override fun verifyRunner(
        eventId: String,
        bib: String,
        last4: String,
        token: String,
        publicProgressVisibility: Boolean?,
    ): RunnerVerificationReceipt {
        // The dialog submits only with the participation consent given.
        val body = try {
            // consent is always true here. If RunnerVerificationRequest.body rejects the bib or
            // last4 with IllegalArgumentException, that becomes VERIFICATION_FAILED, and no
            // request is sent.
            RunnerVerificationRequest.body(bib, last4, consent = true, publicProgressVisibility)
        } catch (_: IllegalArgumentException) {
            throw RunnerIdentityException(RunnerIdentityFailure.VERIFICATION_FAILED)
        }
        return RunnerVerificationDecoder.decode(
            runner("POST", "v1/runner/events/$eventId/verification", body, token, RunnerVerificationDecoder.MaximumBytes),
            eventId,
        ) ?: throw RunnerIdentityException(RunnerIdentityFailure.RESPONSE_REJECTED)
    }

    /**
     * The path is account-wide, not per event, but it goes through runner() and so shares the
     * runner failure mapping. A failed decode becomes RESPONSE_REJECTED, while a successful one
     * may still yield null.
     */
    override fun visibilityConsentAnswer(token: String): Boolean? =
        RunnerVisibilityConsentAnswerDecoder.decode(
            runner("GET", "v1/account/consents/public-progress-visibility", null, token, RunnerVisibilityConsentAnswerDecoder.MaximumBytes),
        ).getOrElse { throw RunnerIdentityException(RunnerIdentityFailure.RESPONSE_REJECTED) }

    /**
     * This maps status to failure for the identity, verification and consent-answer calls.
     */
    private fun runner(method: String, path: String, body: ByteArray?, token: String, limit: Int): ByteArray =
        successBody(method, path, body, token, limit) {
            RunnerIdentityException(
                when (it) {
                    null -> RunnerIdentityFailure.NETWORK_UNAVAILABLE
                    401 -> RunnerIdentityFailure.INVALID_SESSION
                    // A 403 or a 404 both become VERIFICATION_REQUIRED, so the caller cannot tell
                    // "not verified" apart from "not found".
                    403, 404 -> RunnerIdentityFailure.VERIFICATION_REQUIRED
                    // A 409 or a 422 are treated as a verification the server refused, the same
                    // failure as locally rejected input.
                    409, 422 -> RunnerIdentityFailure.VERIFICATION_FAILED
                    429 -> RunnerIdentityFailure.RATE_LIMITED
                    in 500..599 -> RunnerIdentityFailure.SERVICE_UNAVAILABLE
                    else -> RunnerIdentityFailure.RESPONSE_REJECTED
                },
            )
        }

    /**
     * The read and the update share one path, one failure mapping and one receipt decoder.
     */
    override fun visibility(eventId: String, token: String): RunnerVisibilityReceipt =
        visibilityReceipt("GET", eventId, null, token)

    /**
     * RunnerVisibilityPolicy builds the PUT body. The server's receipt, not the requested flag, is
     * what gets returned.
     */
    override fun setVisibility(eventId: String, visible: Boolean, token: String): RunnerVisibilityReceipt =
        visibilityReceipt("PUT", eventId, RunnerVisibilityPolicy.body(visible), token)

    private fun visibilityReceipt(method: String, eventId: String, body: ByteArray?, token: String): RunnerVisibilityReceipt {
        val path = "v1/runner/events/$eventId/public-progress-visibility"
        val bytes = successBody(method, path, body, token, RunnerVisibilityPolicy.MaximumBytes) {
            RunnerVisibilityException(
                when (it) {
                    null -> RunnerVisibilityFailure.NETWORK_UNAVAILABLE
                    401 -> RunnerVisibilityFailure.INVALID_SESSION
                    403 -> RunnerVisibilityFailure.VERIFICATION_REQUIRED
                    429 -> RunnerVisibilityFailure.RATE_LIMITED
                    // A 404 is grouped with 5xx as UNAVAILABLE rather than as a missing
                    // verification, which is 403 alone.
                    404, in 500..599 -> RunnerVisibilityFailure.UNAVAILABLE
                    else -> RunnerVisibilityFailure.RESPONSE_REJECTED
                },
            )
        }
        return RunnerVisibilityPolicy.receipt(bytes) ?: throw RunnerVisibilityException(RunnerVisibilityFailure.RESPONSE_REJECTED)
    }

    override fun issueDropCredential(eventId: String, token: String): RunnerDropCredentialReceipt {
        val path = "v1/runner/events/$eventId/drop-credential"
        // An empty JSON object is sent because OkHttp will not build a POST without a body.
        // Kotlin's toByteArray encodes it as UTF-8.
        val bytes = successBody("POST", path, "{}".toByteArray(), token, RunnerDropCredentialCodec.MaximumBytes) {
            RunnerDropCredentialException(
                when (it) {
                    null -> RunnerDropCredentialFailure.NETWORK_UNAVAILABLE
                    // 401 and 403 are merged, and 429 is grouped with 5xx as SERVICE_UNAVAILABLE.
                    401, 403 -> RunnerDropCredentialFailure.AUTHORIZATION_REJECTED
                    429, in 500..599 -> RunnerDropCredentialFailure.SERVICE_UNAVAILABLE
                    else -> RunnerDropCredentialFailure.RESPONSE_REJECTED
                },
            )
        }
        // The credential is decoded against eventId; a null decode becomes RESPONSE_REJECTED.
        return RunnerDropCredentialCodec.decode(bytes, eventId)
            ?: throw RunnerDropCredentialException(RunnerDropCredentialFailure.RESPONSE_REJECTED)
    }

    // An unreachable server is RESPONSE_REJECTED too: the coordinator then falls back to the
    // cached copy.
    override fun descriptor(eventId: String, courseId: String, bearer: String): RunnerCourseGpxDescriptor {
        val path = "v1/runner/events/$eventId/courses/$courseId/gpx"
        val bytes = successBody("GET", path, null, bearer, RunnerCourseDescriptorDecoder.MaximumDescriptorBytes) {
            RunnerCourseException(
                when (it) {
                    401 -> RunnerCourseFailure.AUTHENTICATION_REQUIRED
                    404 -> RunnerCourseFailure.NOT_PUBLISHED
                    else -> RunnerCourseFailure.RESPONSE_REJECTED
                },
            )
        }
        // The only host given to the decoder is this origin's. A descriptor it refuses becomes
        // INVALID_DESCRIPTOR, which is kept separate from a bad reply.
        return RunnerCourseDescriptorDecoder.decode(bytes, eventId, courseId, setOf(origin.host))
            ?: throw RunnerCourseException(RunnerCourseFailure.INVALID_DESCRIPTOR)
    }

    /** The descriptor admits only this origin's host, so the asset is fetched by its path. */
    override fun asset(descriptor: RunnerCourseGpxDescriptor, bearer: String, etag: String?): RunnerCourseAssetBody {
        val reply = try {
            // Only the URI's raw path, still percent-encoded, is handed to exchange, which
            // rebuilds the URL on this origin. The etag travels as If-None-Match.
            exchange("GET", descriptor.assetUri.rawPath, null, bearer, etag, RunnerCourseDescriptorDecoder.MaximumAssetBytes)
        } catch (_: IOException) {
            throw RunnerCourseException(RunnerCourseFailure.RESPONSE_REJECTED)
        }
        // Only 200 yields bytes and only 304 yields NotModified. Any other status except 401,
        // including another 2xx or a 404, is RESPONSE_REJECTED.
        return when (reply.status) {
            200 -> RunnerCourseAssetBody.Downloaded(reply.body)
            304 -> RunnerCourseAssetBody.NotModified
            401 -> throw RunnerCourseException(RunnerCourseFailure.AUTHENTICATION_REQUIRED)
            else -> throw RunnerCourseException(RunnerCourseFailure.RESPONSE_REJECTED)
        }
    }

    // Tracking: RunnerTrackingLifecycleService, RunnerLocationBatchUploadService and
    // RunnerTrackingHeartbeatService, under v1/tracking. An error body is {"error_code"}; the
    // runner drop key, when there is one, rides in the x-racevibe-runner-drop-key header.

    override fun start(eventId: String, courseId: String, clientRequestId: String, token: String): RunnerTrackingSessionReceipt {
        // A request the contract cannot build from clientRequestId becomes INVALID_BINDING before
        // anything is sent.
        val body = RunnerTrackingLifecycleContract.startRequest(clientRequestId)
            ?: throw RunnerTrackingLifecycleException(RunnerTrackingLifecycleFailure.INVALID_BINDING)
        val reply = lifecycleReply("v1/tracking/events/$eventId/courses/$courseId/sessions", body, token)
        if (reply.status !in 200..299) throw RunnerTrackingLifecycleException(lifecycleFailure(reply, courseId))
        // The duty course id selects the staff duty receipt decoder. The same comparison changes
        // how lifecycleFailure reads a 403.
        val receipt = if (courseId == RunnerTrackingLifecycleContract.DutyCourseId) {
            RunnerTrackingLifecycleContract.dutyStartReceipt(reply.body, eventId)
        } else {
            RunnerTrackingLifecycleContract.startReceipt(reply.body, eventId, courseId)
        }
        return receipt ?: throw RunnerTrackingLifecycleException(RunnerTrackingLifecycleFailure.RESPONSE_REJECTED)
    }

    override fun finish(
        eventId: String,
        courseId: String,
        sessionReceipt: RunnerTrackingSessionReceipt,
        expectedFinalSequence: Long,
        clientRequestId: String,
        token: String,
    ): RunnerTrackingFinishReceipt {
        // A finish request the contract cannot build becomes INVALID_BINDING without a network
        // call.
        val body = RunnerTrackingLifecycleContract.finishRequest(clientRequestId, expectedFinalSequence)
            ?: throw RunnerTrackingLifecycleException(RunnerTrackingLifecycleFailure.INVALID_BINDING)
        // The session ref from the start receipt goes into the path, so finish must follow a
        // successful start.
        val path = "v1/tracking/events/$eventId/courses/$courseId/sessions/${sessionReceipt.sessionRef}/finish"
        val reply = lifecycleReply(path, body, token)
        if (reply.status !in 200..299) {
            // On any non-2xx, the body is first searched for an incomplete-drain sequence. If one
            // is found, it is carried in FINAL_DRAIN_INCOMPLETE ahead of the status mapping.
            RunnerTrackingLifecycleContract.drainIncompleteSequence(reply.body)?.let {
                throw RunnerTrackingLifecycleException(RunnerTrackingLifecycleFailure.FINAL_DRAIN_INCOMPLETE(it))
            }
            throw RunnerTrackingLifecycleException(lifecycleFailure(reply, courseId))
        }
        // The finish receipt is checked against the session ref, the expected final sequence and
        // the start time from the start receipt.
        return RunnerTrackingLifecycleContract.finishReceipt(
            reply.body,
            eventId,
            courseId,
            sessionReceipt.sessionRef,
            expectedFinalSequence,
            sessionReceipt.startedAtMs,
        ) ?: throw RunnerTrackingLifecycleException(RunnerTrackingLifecycleFailure.RESPONSE_REJECTED)
    }

    /**
     * Both lifecycle calls POST here. An IOException becomes SERVICE_UNAVAILABLE; this section has
     * no separate network failure.
     */
    private fun lifecycleReply(path: String, body: ByteArray, token: String): Reply =
        try {
            exchange("POST", path, body, token, null, RunnerTrackingLifecycleContract.MaximumBytes)
        } catch (_: IOException) {
            throw RunnerTrackingLifecycleException(RunnerTrackingLifecycleFailure.SERVICE_UNAVAILABLE)
        }

    private fun lifecycleFailure(reply: Reply, courseId: String): RunnerTrackingLifecycleFailure =
        when (reply.status) {
            401 -> RunnerTrackingLifecycleFailure.INVALID_SESSION
            // A 403 on the duty course means staff authorization is missing. On any other course
            // it means runner verification is missing.
            403 -> if (courseId == RunnerTrackingLifecycleContract.DutyCourseId) {
                RunnerTrackingLifecycleFailure.STAFF_AUTHORIZATION_REQUIRED
            } else {
                RunnerTrackingLifecycleFailure.VERIFICATION_REQUIRED
            }
            404 -> RunnerTrackingLifecycleFailure.FEATURE_UNAVAILABLE
            // A 409 is split by error code. A 409 with any other code, or with none, becomes
            // RESPONSE_REJECTED.
            409 -> when (AccountWireDecoder.errorCode(reply.body)) {
                "duty_session_conflict" -> RunnerTrackingLifecycleFailure.DUTY_SESSION_CONFLICT
                "idempotency_conflict" -> RunnerTrackingLifecycleFailure.IDEMPOTENCY_CONFLICT
                else -> RunnerTrackingLifecycleFailure.RESPONSE_REJECTED
            }
            // A 429 is grouped with 5xx, so rate limiting is reported as SERVICE_UNAVAILABLE.
            429, in 500..599 -> RunnerTrackingLifecycleFailure.SERVICE_UNAVAILABLE
            else -> RunnerTrackingLifecycleFailure.RESPONSE_REJECTED
        }

    /** The receipt is checked against the batch by the outbox's acknowledge. */
    override fun upload(
        body: ByteArray,
        expectedPointCount: Int,
        expectedThroughSequence: Long,
        token: String,
        runnerDropKey: String?,
    ): RunnerLocationUploadReceipt {
        // The batch bytes are sent exactly as the caller gives them. The drop key header is added
        // only when a key is present.
        val reply = try {
            exchange(
                "POST",
                "v1/tracking/location-batches",
                body,
                token,
                null,
                RunnerLocationUploadReceiptDecoder.MaximumBytes,
                dropKeyHeader(runnerDropKey),
            )
        } catch (_: IOException) {
            // A network error becomes SERVICE_UNAVAILABLE, the same as a 5xx.
            throw RunnerLocationOutboxException(RunnerLocationOutboxFailure.SERVICE_UNAVAILABLE)
        }
        val failure = when {
            // This branch returns from upload directly. The other branches only choose a failure,
            // which is thrown below.
            reply.status in 200..299 -> return RunnerLocationUploadReceiptDecoder.decode(reply.body)
                ?: throw RunnerLocationOutboxException(RunnerLocationOutboxFailure.RESPONSE_REJECTED)
            reply.status == 401 || reply.status == 403 -> RunnerLocationOutboxFailure.AUTHORIZATION_REJECTED
            // A 409 means an inactive session only with this exact code. Any other 409 becomes
            // RESPONSE_REJECTED.
            reply.status == 409 && AccountWireDecoder.errorCode(reply.body) == "tracking_session_not_active" ->
                RunnerLocationOutboxFailure.TRACKING_SESSION_NOT_ACTIVE
            reply.status == 429 || reply.status in 500..599 -> RunnerLocationOutboxFailure.SERVICE_UNAVAILABLE
            else -> RunnerLocationOutboxFailure.RESPONSE_REJECTED
        }
        throw RunnerLocationOutboxException(failure)
    }

    override fun heartbeat(
        eventId: String,
        sessionRef: String,
        clientRequestId: String,
        observedAtMs: Long,
        locationAvailable: Boolean,
        absenceReason: RunnerLocationAbsenceReason?,
        pendingSampleCount: Int,
        token: String,
        runnerDropKey: String?,
        deliveryAck: JSONObject?,
        courseId: String,
    ): RunnerTrackingHeartbeatReceipt {
        // Every heartbeat failure is a disposition, not a failure kind. A request that cannot be
        // built is absorbed without any network call.
        val body = RunnerTrackingHeartbeatContract.request(
            clientRequestId,
            observedAtMs,
            locationAvailable,
            absenceReason,
            pendingSampleCount,
            deliveryAck,
        ) ?: throw RunnerTrackingHeartbeatException(RunnerTrackingHeartbeatDisposition.ABSORB)
        val reply = try {
            exchange(
                "POST",
                "v1/tracking/events/$eventId/sessions/$sessionRef/heartbeats",
                body,
                token,
                null,
                RunnerTrackingHeartbeatContract.MaximumBytes,
                dropKeyHeader(runnerDropKey),
            )
        } catch (_: IOException) {
            // A network error is absorbed, as is a 2xx body that does not decode into a receipt.
            throw RunnerTrackingHeartbeatException(RunnerTrackingHeartbeatDisposition.ABSORB)
        }
        // For non-2xx replies, the contract chooses the disposition from the status and the error
        // code together.
        if (reply.status !in 200..299) {
            throw RunnerTrackingHeartbeatException(
                RunnerTrackingHeartbeatContract.disposition(reply.status, AccountWireDecoder.errorCode(reply.body)),
            )
        }
        return RunnerTrackingHeartbeatContract.receipt(reply.body, sessionRef)
            ?: throw RunnerTrackingHeartbeatException(RunnerTrackingHeartbeatDisposition.ABSORB)
    }

    /**
     * A null key gives an empty map, so exchange adds no drop key header.
     */
    private fun dropKeyHeader(runnerDropKey: String?): Map<String, String> =
        runnerDropKey?.let { mapOf(RunnerCheerDeliveryPolicy.DropKeyHeader to it) }.orEmpty()

    // RunnerCheerModerationService: a runner reports a delivered cheer or blocks its sender, under
    // v1/runner/events/{eventId}/cheers/{cheerRef}, with an Idempotency-Key header. A failure is
    // told by its status alone.

    override fun report(eventId: String, cheerRef: String, reason: RunnerCheerReportReason, token: String, idempotencyKey: String) {
        // The reason is sent as its wire form with schema_version 1.
        val body = JSONObject().put("schema_version", 1).put("cheer_ref", cheerRef).put("reason", reason.wire)
        val bytes = moderation(eventId, cheerRef, "report", body, token, idempotencyKey)
        // Success also requires the reply to confirm this cheerRef and reason; otherwise it is
        // RESPONSE_REJECTED even on a 2xx.
        if (!RunnerCheerModerationCodec.validReport(bytes, cheerRef, reason)) {
            throw RunnerCheerModerationException(RunnerCheerModerationFailure.RESPONSE_REJECTED)
        }
    }

    override fun blockSender(eventId: String, cheerRef: String, token: String, idempotencyKey: String) {
        // Blocking sends only the cheer ref, and the reply must confirm that same ref.
        val body = JSONObject().put("schema_version", 1).put("cheer_ref", cheerRef)
        val bytes = moderation(eventId, cheerRef, "block-sender", body, token, idempotencyKey)
        if (!RunnerCheerModerationCodec.validBlock(bytes, cheerRef)) {
            throw RunnerCheerModerationException(RunnerCheerModerationFailure.RESPONSE_REJECTED)
        }
    }

    private fun moderation(eventId: String, cheerRef: String, action: String, body: JSONObject, token: String, key: String): ByteArray {
        // The ids, token and idempotency key are checked before any request, and a refusal is
        // INVALID_INPUT.
        if (!RunnerCheerModerationPolicy.validRequest(eventId, cheerRef, token, key)) {
            throw RunnerCheerModerationException(RunnerCheerModerationFailure.INVALID_INPUT)
        }
        val reply = try {
            // The action is appended to the cheer's path. The Idempotency-Key header carries the
            // caller's key, so a retry can reuse it.
            exchange(
                "POST",
                "v1/runner/events/$eventId/cheers/$cheerRef/$action",
                body.toString().toByteArray(),
                token,
                null,
                RunnerCheerModerationPolicy.MaximumBytes,
                mapOf("Idempotency-Key" to key),
            )
        } catch (_: IOException) {
            throw RunnerCheerModerationException(RunnerCheerModerationFailure.NETWORK_UNAVAILABLE)
        }
        if (reply.status in 200..299) return reply.body
        throw RunnerCheerModerationException(
            when (reply.status) {
                // 400 and 422 become INVALID_INPUT, the same failure as the local check, and 401
                // and 403 are merged into INVALID_SESSION.
                400, 422 -> RunnerCheerModerationFailure.INVALID_INPUT
                401, 403 -> RunnerCheerModerationFailure.INVALID_SESSION
                404 -> RunnerCheerModerationFailure.NOT_FOUND
                429 -> RunnerCheerModerationFailure.RATE_LIMITED
                in 500..599 -> RunnerCheerModerationFailure.SERVICE_UNAVAILABLE
                else -> RunnerCheerModerationFailure.RESPONSE_REJECTED
            },
        )
    }

    // Version policy (no interface): the caller decodes with AppVersionPolicyDecoder.

    /** The policy body; an IOException for no connection or a status other than 200. */
    @Throws(IOException::class)
    fun appVersionPolicy(): ByteArray {
        // No token is sent. An IOException from exchange propagates unchanged, as the @Throws
        // declaration states.
        val reply = exchange("GET", "v1/app/version-policy", null, null, null, AppVersionPolicyDecoder.MaximumBytes)
        // A non-200 status is turned into an IOException as well, so a caller handles a single
        // exception type for both cases.
        if (reply.status != 200) throw IOException("version policy status ${reply.status}")
        return reply.body
    }

    // Transport

    private class Reply(val status: Int, val body: ByteArray, val etag: String?)

    /**
     * One exchange; the body is read up to limit + 1 bytes, so an oversized one fails its
     * decoder's size check.
     */
    @Throws(IOException::class)
    private fun exchange(
        method: String,
        path: String,
        body: ByteArray?,
        token: String?,
        ifNoneMatch: String?,
        limit: Int,
        headers: Map<String, String> = emptyMap(),
    ): Reply {
        /**
         * origin.url turns the relative path into the full request URL; every call in this class
         * goes through here.
         */
        val builder = Request.Builder().url(origin.url(path))
        val header = RaceVibeRemoteServiceRequestHeader(builder)
        /**
         * Headers are added in this order: Accept, then Authorization when a token is given, then
         * If-None-Match, then the caller's extra headers.
         */
        header("Accept", "application/json")
        token?.let { header("Authorization", "Bearer $it") }
        ifNoneMatch?.let { header("If-None-Match", it) }
        headers.forEach { (name, value) -> header(name, value) }
        /**
         * A null body leaves the request bodiless, as GET requires. The POST, PUT and PATCH
         * callers each pass a body, since OkHttp refuses those methods without one.
         */
        builder.method(method, body?.toRequestBody(JsonType))
        /**
         * execute blocks the calling thread. use closes the response, and the stream, once the
         * bytes and headers have been read.
         */
        Http.newCall(builder.build()).execute().use { response ->
            val bytes = response.body?.byteStream()?.use { it.readBoundedBytes(limit + 1) } ?: ByteArray(0)
            // A reply with no body yields an empty array, so decoders and error-code readers
            // always receive bytes.
            return Reply(response.code, bytes, response.header("ETag"))
        }
    }

    /**
     * With redirects off, a 3xx reaches the section mappers as its plain status; a 302 in
     * account(), for example, becomes RESPONSE_REJECTED. The 10-second connect and read timeouts
     * surface as IOExceptions, which each section maps to its network failure.
     */
    private companion object {
        /**
         * Every request body is labelled as UTF-8 JSON, which matches how the callers encode their
         * bodies.
         */
        val JsonType = "application/json; charset=utf-8".toMediaType()

        /** Shared by every instance, so they share one connection pool. */
        val Http: OkHttpClient = OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .followRedirects(false)
            .build()
    }
}

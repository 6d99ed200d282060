// Stand-in for the app's backend (see stubs/README.md): the racing runner's cheer inbox. The cheers
// supporters sent (Cheer.sent) to the bib a runner's account verified (Runners) go out in the
// delivery_manifest of that runner's upload and heartbeat replies (Tracking.delivery), 8 at most,
// until the device acknowledges them STORED; STORED and OPENED acknowledgements move the cheer's
// state to DELIVERED and OPENED, which the sender reads. The runner reports a delivered cheer or
// blocks its sender for this event; a blocked sender's cheers are no longer delivered to that runner.
// POST /__stub/cheers/remove removes a cheer as moderators would: it is revoked from the device.
package stubs.server

class CheerInbox(
    private val state: State,
    router: Router,
    private val accounts: Accounts,
    private val runners: Runners,
    tracking: Tracking,
    private val cheer: Cheer,
) {
    private class Report(val runnerRef: String, val cheerRef: String, val reason: String)

    private val reports = ArrayList<Report>()

    /** "<runner account> <event> <sender account>" of each block. */
    private val blocks = HashSet<String>()

    init {
        state.onReset { reports.clear(); blocks.clear() }
        tracking.delivery = ::delivery
        router.add(ApiHosts, "POST", "/v1/runner/events/{event}/cheers/{cheer}/report") { report(it) }
        router.add(ApiHosts, "POST", "/v1/runner/events/{event}/cheers/{cheer}/block-sender") { block(it) }
        router.add(null, "POST", "/__stub/cheers/remove") { request ->
            val removed = cheer.sent.firstOrNull { it.cheerRef == request.json().text("cheer_ref") } ?: throw HttpError(404, "not_found")
            removed.state = "HIDDEN"
            removed.updatedAtMs = state.now()
            noContent()
        }
        router.add(null, "GET", "/__stub/cheers/reports") { request ->
            val ref = accounts.byEmail(request.query["email"] ?: invalidInput())?.ref ?: throw HttpError(404, "not_found")
            json(200, mapOf("reports" to reports.filter { it.runnerRef == ref }.map { mapOf("cheer_ref" to it.cheerRef, "reason" to it.reason) }))
        }
    }

    /** The cheers addressed to the runner the account verified in the event, in the order sent. */
    private fun addressed(accountRef: String, eventId: String): List<Cheer.SentCheer> {
        val bib = runners.verifiedRunner(accountRef, eventId)?.bib ?: return emptyList()
        return cheer.sent.filter { it.eventId == eventId && it.runner.bib == bib }
    }

    /** A page of the mailbox; the acknowledgements first move the acknowledged cheers on. */
    @Suppress("UNCHECKED_CAST")
    private fun delivery(request: Request, session: TrackingSession, ack: Map<String, Any?>?): Map<String, Any?> {
        val key = request.header(DropKeyHeader)
        if (key == null || !runners.issuedDropKey(session.accountRef, session.eventId, key)) {
            return Empty + ("status" to "AUTH_REQUIRED")
        }
        val mailbox = addressed(session.accountRef, session.eventId)
        (ack?.get("receipts") as? List<Any?>).orEmpty().forEach { item ->
            val receipt = item as? Map<String, Any?> ?: return@forEach
            val acked = mailbox.firstOrNull { it.cheerRef == receipt["ref"] } ?: return@forEach
            val next = when (receipt["action"]) {
                "STORED" -> if (acked.state == "RELEASED") "DELIVERED" else null
                "OPENED" -> if (acked.state == "RELEASED" || acked.state == "DELIVERED") "OPENED" else null
                else -> null
            } ?: return@forEach
            acked.state = next
            acked.updatedAtMs = state.now()
        }
        // A cheer sent before the start waits until the runner races, as the runner now does.
        val pending = mailbox.filter {
            it.state in setOf("WAITING", "RELEASED") && "${session.accountRef} ${session.eventId} ${it.accountRef}" !in blocks
        }
        pending.filter { it.state == "WAITING" }.forEach { it.state = "RELEASED"; it.updatedAtMs = state.now() }
        val revoked = mailbox.filter { it.state == "HIDDEN" }.map { it.cheerRef }.takeLast(64)
        val items = pending.take(8).map {
            mapOf(
                "delivery_sequence" to cheer.sent.indexOf(it) + 1L,
                "cheer_ref" to it.cheerRef,
                "sender_display_name" to accounts.byRef(it.accountRef)?.displayName,
                "content" to mapOf("kind" to "TEXT", "text" to it.message),
                "unlock" to mapOf("kind" to "IMMEDIATE", "visit_id" to null, "state" to "UNLOCKED"),
                "created_at" to java.time.Instant.ofEpochMilli(it.createdAtMs).toString(),
            )
        }
        return linkedMapOf(
            "status" to if (items.isEmpty() && revoked.isEmpty()) "UNCHANGED" else "AVAILABLE",
            "event_id" to session.eventId,
            "mailbox_revision" to mailbox.size.toLong() + revoked.size,
            "next_cursor" to null,
            "has_more" to (pending.size > 8),
            "items" to items,
            "revoked_cheer_refs" to revoked,
            "announcement" to null,
            "next_sync_after_ms" to 60_000L,
        )
    }

    /** The caller's delivered cheer of the path; another runner's, a removed or an unknown one is 404. */
    private fun delivered(request: Request, extraKeys: Set<String>): Pair<Accounts.Account, Cheer.SentCheer> {
        val account = accounts.account(request)
        val eventId = request.params.getValue("event")
        val cheerRef = request.params.getValue("cheer")
        val body = request.json()
        if (body.keys != setOf("schema_version", "cheer_ref") + extraKeys || body["schema_version"] != 1L ||
            body["cheer_ref"] != cheerRef || request.header("Idempotency-Key").isNullOrEmpty()
        ) invalidInput()
        if (runners.verifiedRunner(account.ref, eventId) == null) throw HttpError(403, "runner_verification_required")
        val found = addressed(account.ref, eventId).firstOrNull { it.cheerRef == cheerRef && it.state in setOf("RELEASED", "DELIVERED", "OPENED") }
            ?: throw HttpError(404, "not_found")
        return account to found
    }

    private fun report(request: Request): Response {
        val reason = request.json()["reason"]
        if (reason !in setOf("ABUSE", "SPAM", "SAFETY_CONCERN")) invalidInput()
        val (account, reported) = delivered(request, setOf("reason"))
        reports.removeAll { it.runnerRef == account.ref && it.cheerRef == reported.cheerRef }
        reports += Report(account.ref, reported.cheerRef, reason as String)
        return json(200, linkedMapOf("schema_version" to 1, "cheer_ref" to reported.cheerRef, "status" to "REPORTED", "reason" to reason))
    }

    private fun block(request: Request): Response {
        val (account, blocked) = delivered(request, emptySet())
        blocks += "${account.ref} ${blocked.eventId} ${blocked.accountRef}"
        return json(200, linkedMapOf("schema_version" to 1, "cheer_ref" to blocked.cheerRef, "status" to "BLOCKED", "scope" to "EVENT_RUNNER"))
    }

    private companion object {
        const val DropKeyHeader = "x-racevibe-runner-drop-key"
        val Empty = linkedMapOf<String, Any?>(
            "status" to "DEFERRED", "event_id" to null, "mailbox_revision" to null, "next_cursor" to null,
            "has_more" to false, "items" to emptyList<Any>(), "revoked_cheer_refs" to emptyList<Any>(),
            "announcement" to null, "next_sync_after_ms" to 60_000L,
        )
    }
}

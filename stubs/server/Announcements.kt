// Stand-in for the app's backend (see stubs/README.md): announcements. The current snapshot is
// served with an ETag and answers 304 to a matching If-None-Match; acknowledgement receipts are
// stored per account ("anonymous" without a token). POST /__stub/announcements publishes a notice.
package stubs.server

class Announcements(private val state: State, router: Router, private val accounts: Accounts) {
    private val notices = LinkedHashMap<String, Map<String, Any?>>()
    private var revision = 1L
    private var generatedAtMs = 1L
    private val acks = HashMap<String, MutableList<Map<String, Any?>>>()

    init {
        state.onReset(::load)
        router.add(ApiHosts, "GET", "/v1/announcements/current") { current(it) }
        router.add(ApiHosts, "POST", "/v1/announcements/acknowledgements") { acknowledge(it) }
        router.add(null, "POST", "/__stub/announcements") { request ->
            val notice = request.json()
            notices[notice.text("notice_id")] = notice
            revision++
            generatedAtMs = state.now()
            json(201, mapOf("snapshot_revision" to revision))
        }
        router.add(null, "GET", "/__stub/announcement-acks") { request ->
            val ref = request.query["email"]?.let { accounts.byEmail(it)?.ref ?: throw HttpError(404, "not_found") } ?: Anonymous
            json(200, mapOf("account_ref" to ref, "acknowledgements" to acks[ref].orEmpty()))
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun load(seed: Map<String, Any?>) {
        val area = seed["announcements"] as Map<String, Any?>
        notices.clear()
        acks.clear()
        (area["notices"] as List<Map<String, Any?>>).forEach { notices[it.text("notice_id")] = it }
        revision = area.long("snapshot_revision")
        generatedAtMs = area.long("generated_at_ms")
    }

    private fun current(request: Request): Response {
        accounts.optionalAccount(request)
        val now = state.now()
        // GLOBAL and ROLE notices reach every caller; EVENT and COURSE notices and ended ones are
        // left out.
        val selected = notices.values.filter { notice ->
            (notice["audience"] as? Map<*, *>)?.get("scope") in setOf("GLOBAL", "ROLE") &&
                ((notice["ends_at_ms"] as? Long) ?: Long.MAX_VALUE) > now
        }
        val body = Json.write(
            mapOf(
                "schema_version" to 1,
                "snapshot_revision" to revision,
                "generated_at_ms" to generatedAtMs,
                "notices" to selected,
            ),
        ).toByteArray(Charsets.UTF_8)
        val etag = "\"rvann-" + sha256Hex(body).take(32) + "\""
        if (request.header("If-None-Match") == etag) return Response(304, headers = mapOf("ETag" to etag))
        return Response(200, body, mapOf("ETag" to etag))
    }

    private fun acknowledge(request: Request): Response {
        val ref = accounts.optionalAccount(request)?.ref ?: Anonymous
        val body = request.json()
        if (body.keys != setOf("schema_version", "receipts") || body.long("schema_version") != 1L) invalidInput()
        val receipts = body.list("receipts").map { item ->
            @Suppress("UNCHECKED_CAST")
            val receipt = item as? Map<String, Any?> ?: invalidInput()
            if (receipt.keys != ReceiptKeys || receipt.text("action") !in setOf("OPENED", "DISMISSED") ||
                receipt.text("notice_id").isEmpty() || receipt.long("revision") < 1 || receipt.long("occurred_at_ms") < 1
            ) invalidInput()
            receipt
        }
        val stored = acks.getOrPut(ref) { ArrayList() }
        receipts.filter { it !in stored }.forEach { stored += it }
        return noContent()
    }

    private companion object {
        const val Anonymous = "anonymous"
        val ReceiptKeys = setOf("notice_id", "revision", "action", "occurred_at_ms")
    }
}

// Stand-in for the app's backend (see stubs/README.md): the app version policy. Its etag is
// "rvver_" + the SHA-256 of the other fields; POST /__stub/version-policy changes fields and
// stamps updated_at_ms.
package stubs.server

class VersionPolicy(private val state: State, router: Router) {
    private val policy = LinkedHashMap<String, Any?>()

    init {
        state.onReset(::load)
        router.add(ApiHosts, "GET", "/v1/app/version-policy") { json(200, current()) }
        router.add(null, "POST", "/__stub/version-policy") { request ->
            val changes = request.json()
            if (!policy.keys.containsAll(changes.keys)) invalidInput()
            policy["updated_at_ms"] = state.now()
            policy.putAll(changes)
            json(200, current())
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun load(seed: Map<String, Any?>) {
        policy.clear()
        policy.putAll(seed["version_policy"] as Map<String, Any?>)
    }

    private fun current(): Map<String, Any?> =
        policy + ("etag" to "rvver_" + sha256Hex(Json.write(policy).toByteArray(Charsets.UTF_8)))
}

/*
 * Caches one account-scoped runner identity per event and keeps the last failure for each event
 * beside it. load validates, fetches, cross-checks and then updates both maps. verify only passes
 * through to the service and records failures. clear empties both maps together.
 */
package com.privitec.racevibe.app

class RunnerIdentityCoordinator(private val service: RunnerIdentityService) {
    /**
     * Insertion-ordered, so identities() lists events in the order they were first stored;
     * reloading an existing event keeps its position.
     */
    private val values = linkedMapOf<String, ScopedRunnerIdentity>()
    private val failures = linkedMapOf<String, RunnerIdentityFailure>()

    fun identity(eventId: String): ScopedRunnerIdentity? = values[eventId]
    fun identities(): List<ScopedRunnerIdentity> = values.values.toList()
    fun failure(eventId: String): RunnerIdentityFailure? = failures[eventId]

    @Throws(RunnerIdentityException::class)
    fun load(
        accountRef: String,
        eventId: String,
        expectedCourseId: String?,
        token: String,
    ): ScopedRunnerIdentity {
        // Bad arguments throw before the try, so neither the cached identity nor the recorded
        // failure changes.
        if (!AccountIdentifier.isAccountRef(accountRef) ||
            !RunnerIdentityDecoder.validSlug(eventId) ||
            expectedCourseId?.let { RunnerIdentityDecoder.validSlug(it) } == false
        ) throw RunnerIdentityException(RunnerIdentityFailure.RESPONSE_REJECTED)
        try {
            val identity = service.runnerSelf(eventId, token)
            // A null expectedCourseId accepts any course; a given one must match exactly.
            if (identity.eventId != eventId || expectedCourseId?.let { it == identity.courseId } == false) {
                throw RunnerIdentityException(RunnerIdentityFailure.RESPONSE_REJECTED)
            }
            val scoped = ScopedRunnerIdentity(accountRef, identity)
            values[eventId] = scoped
            failures.remove(eventId)
            return scoped
        } catch (exception: RunnerIdentityException) {
            // A failed reload drops any earlier identity for the event. Exceptions of other types
            // leave both maps untouched.
            values.remove(eventId)
            failures[eventId] = exception.failure
            throw exception
        }
    }

    @Throws(RunnerIdentityException::class)
    fun verify(
        eventId: String,
        bib: String,
        last4: String,
        token: String,
        publicProgressVisibility: Boolean? = null,
    ): RunnerVerificationReceipt = try {
        service.verifyRunner(eventId, bib, last4, token, publicProgressVisibility)
    } catch (exception: RunnerIdentityException) {
        // A successful verify neither clears this failure nor changes the cached identity.
        failures[eventId] = exception.failure
        throw exception
    }

    fun clear() { values.clear(); failures.clear() }
}

/*
 * Contract for loading, saving and clearing a stored RunnerLocationOutboxBinding; load returns a
 * nullable binding, and save may throw outbox or JSON errors.
 */
package com.privitec.racevibe.app

import org.json.JSONException

interface RunnerLocationRuntimeStore {
    fun load(): RunnerLocationOutboxBinding?
    @Throws(RunnerLocationOutboxException::class, JSONException::class)
    fun save(value: RunnerLocationOutboxBinding)
    fun clearIfMatches(expected: RunnerLocationOutboxBinding): Boolean
    fun clear()
}

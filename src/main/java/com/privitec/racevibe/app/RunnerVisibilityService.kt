/*
 * Reads or sets a runner's visibility for an event, returning the receipt or throwing
 * RunnerVisibilityException.
 */
package com.privitec.racevibe.app

interface RunnerVisibilityService {
    @Throws(RunnerVisibilityException::class)
    fun visibility(eventId: String, token: String): RunnerVisibilityReceipt
    @Throws(RunnerVisibilityException::class)
    fun setVisibility(eventId: String, visible: Boolean, token: String): RunnerVisibilityReceipt
}

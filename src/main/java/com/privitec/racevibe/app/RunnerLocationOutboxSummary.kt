/*
 * Immutable value holding a count, sequence positions and a flag that summarize an outbox.
 */
package com.privitec.racevibe.app

data class RunnerLocationOutboxSummary(val pendingSampleCount: Int, val acceptedThroughSequence: Long, val frozenFinalSequence: Long?, val hasPreparedBatch: Boolean)

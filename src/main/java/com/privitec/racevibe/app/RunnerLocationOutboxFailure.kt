/*
 * Failure kinds raised by the outbox, upload and finish paths; callers branch on specific values.
 */
package com.privitec.racevibe.app

internal enum class RunnerLocationOutboxFailure {
    INVALID_BINDING,
    INVALID_SAMPLE,
    STORAGE_UNAVAILABLE,
    CAPACITY_EXCEEDED,
    FINISH_ALREADY_FROZEN,
    RECEIPT_MISMATCH,
    RESPONSE_REJECTED,
    AUTHORIZATION_REJECTED,
    SERVICE_UNAVAILABLE,
    TRACKING_SESSION_NOT_ACTIVE,
}

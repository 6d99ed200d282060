package com.privitec.racevibe.app

/**
 * Result of the last in-app start attempt, surfaced for the status sheet:
 * a second Start while a shift is running reports [ALREADY_ACTIVE]
 * rather than starting a parallel shift, and leaves the running shift intact.
 */
enum class PttStartAttemptResult { NOT_ATTEMPTED, ACTIVATED, ALREADY_ACTIVE, REJECTED }

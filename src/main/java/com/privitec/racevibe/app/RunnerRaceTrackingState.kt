/*
 * Tracking conditions; ERROR and OFFLINE_STORED steer the result status policy.
 */
package com.privitec.racevibe.app

enum class RunnerRaceTrackingState { WAITING_FOR_FIX, ACTIVE, DEGRADED, SYNCING, OFFLINE_STORED, FINISHING, ERROR }

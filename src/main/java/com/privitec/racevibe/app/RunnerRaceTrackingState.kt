package com.privitec.racevibe.app

internal enum class RunnerRaceTrackingState { WAITING_FOR_FIX, ACTIVE, DEGRADED, SYNCING, OFFLINE_STORED, FINISHING, ERROR }

package com.privitec.racevibe.app

internal enum class RunnerRaceStatus { PRE_START, RACING, FINISHED, DNF, PENDING }

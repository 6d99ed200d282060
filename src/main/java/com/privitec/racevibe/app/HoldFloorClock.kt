package com.privitec.racevibe.app

/** Default wall clock used while holding the floor. */
val HoldFloorClockMillis: () -> Long = { System.currentTimeMillis() }

package com.privitec.racevibe.app

/** Reader of the account ref for a live race. */
fun interface RunnerRaceProgressAuthority {
    /** Account ref for a live (event, course) race, else null. */
    fun racingAccountRef(eventId: String, courseId: String): String?

    companion object {
        /** Never racing: always null. */
        val NotRacing: RunnerRaceProgressAuthority =
            RunnerRaceProgressAuthority { _, _ -> null }
    }
}

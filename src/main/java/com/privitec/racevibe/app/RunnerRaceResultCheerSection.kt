package com.privitec.racevibe.app

/** Sections of the race result's cheering; only [EMPTY] so far. */
internal enum class RunnerRaceResultCheerSection {
    /**
     * This is the only value, so an exhaustive when over this enum has one branch.
     */
    EMPTY
}

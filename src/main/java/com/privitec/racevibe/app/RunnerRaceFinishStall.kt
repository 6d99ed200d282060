/*
 * Reasons a finish upload can stall, as chosen by RunnerRaceFinishProgressPolicy.stall.
 */
package com.privitec.racevibe.app

enum class RunnerRaceFinishStall {
    UNKNOWN,
    UNREACHABLE,
    SIGN_IN_REQUIRED,
    SERVER_WAITING
}

/*
 * Race phases for a runner, from before the start through finish, DNF or pending.
 */
package com.privitec.racevibe.app

enum class RunnerRaceStatus { PRE_START, RACING, FINISHED, DNF, PENDING }

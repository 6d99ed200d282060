/*
 * The display states of the race cheer block, as chosen by RunnerRaceCheerBlockPolicy.
 */
package com.privitec.racevibe.app

internal enum class RunnerRaceCheerBlockState { EMPTY, PENDING, FAILED, READY }

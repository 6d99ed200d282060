/*
 * What tapping the cheer block does: nothing, open the sheet, or retry.
 */
package com.privitec.racevibe.app

internal enum class RunnerRaceCheerAction { NONE, OPEN_SHEET, RETRY }

/*
 * Creates the checkpoint store on a fixed JSON file inside the app-private files directory, using
 * the application context.
 */
@file:JvmName("RunnerRaceCheckpointStoreKt")

package com.privitec.racevibe.app

import android.content.Context
import java.io.File

internal fun androidRunnerRaceCheckpointStore(context: Context): RunnerRaceCheckpointStore =
    RunnerRaceCheckpointStore(
        File(
            context.applicationContext.filesDir,
            "runner-location-runtime-v1/race-checkpoints-v1.json"
        )
    )

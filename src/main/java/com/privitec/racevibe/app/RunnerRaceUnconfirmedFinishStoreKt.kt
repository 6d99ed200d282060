/*
 * Builds the store on a JSON file inside the runner-location-runtime-v1 folder of the application
 * context's files directory.
 */
@file:JvmName("RunnerRaceUnconfirmedFinishStoreKt")

package com.privitec.racevibe.app

import android.content.Context
import java.io.File

fun androidRunnerRaceUnconfirmedFinishStore(context: Context): RunnerRaceUnconfirmedFinishStore =
    RunnerRaceUnconfirmedFinishStore(
        File(
            context.applicationContext.filesDir,
            "runner-location-runtime-v1/unconfirmed-finish-v1.json"
        )
    )

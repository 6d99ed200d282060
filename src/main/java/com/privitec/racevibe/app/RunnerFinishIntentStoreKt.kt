/*
 * Places the finish intent store at a fixed file in app-private storage.
 */
package com.privitec.racevibe.app

import android.content.Context

import java.io.File

fun androidRunnerFinishIntentStore(context: Context): RunnerFinishIntentStore =
    RunnerFinishIntentStore(File(context.applicationContext.filesDir, "runner-location-runtime-v1/finish.pending"))

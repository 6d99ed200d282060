/*
 * Builds a registry backed by a private SharedPreferences file. Using the application context
 * avoids holding onto a shorter-lived context.
 */
@file:JvmName("RunnerTrackingScopeRegistryKt")

package com.privitec.racevibe.app

import android.content.Context

fun androidRunnerTrackingScopeRegistry(context: Context): RunnerTrackingScopeRegistry =
    RunnerTrackingScopeRegistry(
        SharedPreferencesRunnerTrackingScopeRegistryBacking(
            context.applicationContext.getSharedPreferences("racevibe_runner_tracking_scope_registry_v2", Context.MODE_PRIVATE),
        ),
    )

/*
 * Builds the Android metrics store for one binding. It is an encrypted store over an atomic file
 * in no-backup storage, named by a SHA-256 hex of the binding fields and sealed with a Keystore
 * key aliased from the package name. The purge function builds the same store and clears it, so it
 * reaches the same file only while every hashed binding field is unchanged.
 */
@file:JvmName("RunnerRaceMetricsStoreKt")

package com.privitec.racevibe.app

import android.content.Context
import java.io.File
import java.security.MessageDigest

fun androidRunnerRaceMetricsStore(
    context: Context,
    binding: RunnerLocationOutboxBinding,
): RunnerRaceMetricsStore {
    val appContext = context.applicationContext
    // noBackupFilesDir keeps these files out of Android automatic backup.
    val root = File(appContext.noBackupFilesDir, "runner-race-metrics-v1")
    val file = File(root, "${binding.metricsScope()}.sealed")
    return EncryptedRunnerRaceMetricsStore(
        binding = binding,
        backing = AtomicRaceMetricsBacking(file),
        cipher = AndroidKeystoreCredentialCipher(
            alias = "${appContext.packageName}.runner-race-metrics-v1",
        ),
    )
}

fun purgeAndroidRunnerRaceMetrics(
    context: Context,
    binding: RunnerLocationOutboxBinding,
) {
    androidRunnerRaceMetricsStore(context, binding).clear()
}

// Hex SHA-256 of the binding fields, used as the per-binding file name.
private fun RunnerLocationOutboxBinding.metricsScope(): String = MessageDigest
    .getInstance("SHA-256")
    .digest(
        listOf(
            accountRef,
            sessionEpoch,
            eventId,
            courseId,
            sessionRef,
            deviceId,
            startedAtMs.toString(),
        )
            .joinToString("\u0000")
            .toByteArray(Charsets.UTF_8),
    )
    .joinToString("") { "%02x".format(it) }

package com.privitec.racevibe.app

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.provider.Settings

/**
 * The platform side of RunnerLocationPermissionPolicy. The "requested before" flags are kept in
 * preferences so a prompt the system no longer shows leads to the app settings instead.
 */
class AndroidRunnerLocationPermission(context: Context) {
    private val preferences = context.applicationContext.getSharedPreferences(
        "racevibe_runner_location_permission_v1",
        Context.MODE_PRIVATE,
    )

    fun state(activity: Activity): RunnerLocationPermissionState = RunnerLocationPermissionPolicy.state(input(activity))

    /** What the policy and the permission card read. */
    fun input(activity: Activity): RunnerLocationPermissionInput {
        val notificationsGranted = Build.VERSION.SDK_INT < 33 ||
            activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
        return RunnerLocationPermissionInput(
            apiLevel = Build.VERSION.SDK_INT,
            // The service checks FINE only.
            preciseLocationGranted = activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED,
            notificationsGranted = notificationsGranted,
            locationServicesEnabled = locationServicesEnabled(activity),
            foregroundPermissionRequestedBefore = preferences.getBoolean(ForegroundRequestedKey, false),
            canShowLocationPrompt = activity.shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION),
            notificationPermissionRequestedBefore = preferences.getBoolean(NotificationsRequestedKey, false),
            canShowNotificationPrompt = Build.VERSION.SDK_INT >= 33 &&
                activity.shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS),
        )
    }

    fun requestForeground(activity: Activity, requestCode: Int) {
        preferences.edit().putBoolean(ForegroundRequestedKey, true).apply()
        activity.requestPermissions(
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
            requestCode,
        )
    }

    /** Below API 33 notifications need no runtime grant, so nothing is asked. */
    fun requestNotifications(activity: Activity, requestCode: Int) {
        if (Build.VERSION.SDK_INT < 33) return
        preferences.edit().putBoolean(NotificationsRequestedKey, true).apply()
        activity.requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), requestCode)
    }

    fun openLocationSettings(activity: Activity) {
        activity.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
    }

    fun openAppSettings(activity: Activity) {
        activity.startActivity(
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.packageName, null))
        )
    }

    private fun locationServicesEnabled(context: Context): Boolean {
        val manager = context.getSystemService(LocationManager::class.java) ?: return false
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            manager.isLocationEnabled
        } else {
            manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        }
    }

    private companion object {
        const val ForegroundRequestedKey = "foreground_requested"
        const val NotificationsRequestedKey = "notifications_requested"
    }
}

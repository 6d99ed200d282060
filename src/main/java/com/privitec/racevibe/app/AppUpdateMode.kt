package com.privitec.racevibe.app

/**
 * Update enforcement mode of the version policy. REQUIRED is the only mode
 * that can demand an update.
 */
internal enum class AppUpdateMode { NONE, RECOMMENDED, REQUIRED }

package com.privitec.racevibe.app

/**
 * Decoded version-policy payload.
 */
internal data class AppVersionPolicy(
    val etag: String,
    val minimum: AppBuildIdentity,
    val latest: AppBuildIdentity,
    val mode: AppUpdateMode,
    val storeUrl: String?,
    val message: String?,
    val updatedAtMs: Long,
) {
    /**
     * True only in REQUIRED mode for a build below the minimum, with both a
     * store URL and a message present.
     */
    fun requiresUpdate(current: AppBuildIdentity): Boolean =
        mode == AppUpdateMode.REQUIRED && current.isBelow(minimum) &&
            storeUrl != null && message != null
}

/*
 * Pairs a semantic version with a positive build number and compares them. For example, 1.2.0
 * build 9 is below 1.2.0 build 10, but not below 1.1.9 build 99.
 */
package com.privitec.racevibe.app

internal data class AppBuildIdentity(
    val version: SemanticVersion,
    val build: Long,
) {
    fun isBelow(minimum: AppBuildIdentity): Boolean =
        if (version != minimum.version) version < minimum.version else build < minimum.build

    companion object {
        fun parse(version: String, build: Long): AppBuildIdentity? {
            // Zero or negative build numbers are rejected.
            if (build <= 0) return null
            return SemanticVersion.parse(version)?.let { AppBuildIdentity(it, build) }
        }

        fun current(): AppBuildIdentity? =
            parse("1.0.0".removeSuffix("-qa"), 16L)
    }
}

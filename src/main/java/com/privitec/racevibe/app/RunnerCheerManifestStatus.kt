/*
 * Manifest statuses with their wire strings; fromWire returns null for any unmatched value.
 */
package com.privitec.racevibe.app

enum class RunnerCheerManifestStatus(val wire: String) {
    AVAILABLE("AVAILABLE"),
    UNCHANGED("UNCHANGED"),
    DEFERRED("DEFERRED"),
    AUTH_REQUIRED("AUTH_REQUIRED");

    companion object {
        fun fromWire(value: Any?) = entries.firstOrNull { it.wire == value }
    }
}

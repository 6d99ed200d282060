/*
 * Holds the control URL and lab bearer supplied with the build, trimmed when parsed, with flags
 * telling whether each is non-empty.
 */
package com.privitec.racevibe.app

internal data class PttLabBuildDefaults(
    val controlUrl: String,
    val labBearer: String
) {
    val hasControlUrl: Boolean
        get() = controlUrl.isNotEmpty()

    val hasLabBearer: Boolean
        get() = labBearer.isNotEmpty()

    companion object {
        // Trimming both values makes whitespace-only input count as absent.
        fun parse(controlUrl: String, labBearer: String): PttLabBuildDefaults {
            return PttLabBuildDefaults(controlUrl.trim(), labBearer.trim())
        }

        fun buildProvided(): PttLabBuildDefaults = parse(
            controlUrl = "https://ptt.voice-relay.example",
            labBearer = ""
        )
    }
}

/*
 * Checks a raw service address and turns it into a lowercase scheme, host and port, then builds
 * request URLs from that origin.
 */
package com.privitec.racevibe.app

import java.net.URI

internal data class ServiceOrigin(
    val scheme: String,
    val host: String,
    val port: Int,
) {
    fun url(path: String): String = "$scheme://$host:$port/${path.removePrefix("/")}"

    companion object {
        /**
         * Returns null unless the scheme is HTTPS, or plain HTTP to a loopback host when
         * allowDebugLoopback is set, with no user info, query, fragment or path beyond "/".
         */
        fun parse(raw: String, allowDebugLoopback: Boolean): ServiceOrigin? {
            val candidate = raw.trim()
            if (candidate.isEmpty() || candidate.contains("$(")) return null
            val uri = runCatching { URI(candidate) }.getOrNull() ?: return null
            val scheme = uri.scheme?.lowercase() ?: return null
            val host = uri.host?.lowercase() ?: return null
            if (host.isEmpty() || uri.userInfo != null || uri.query != null || uri.fragment != null) return null
            if ((uri.path.isNotEmpty() && uri.path != "/")) return null
            val debugLoopback = allowDebugLoopback && scheme == "http" && host in setOf("localhost", "127.0.0.1", "[::1]")
            if (scheme != "https" && !debugLoopback) return null
            val port = if (uri.port > 0) uri.port else if (scheme == "https") 443 else 80
            return ServiceOrigin(scheme, host, port)
        }
    }
}

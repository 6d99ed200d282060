/*
 * Checks URLs against a fixed allow-list of hosts. checkedUri is strict: it requires https, an
 * allowed host, no user info, no explicit port, no query, and the document's exact path and
 * fragment. allowsDocumentNavigation only checks scheme, user info and host. Input that fails to
 * parse gives null or false.
 */
package com.privitec.racevibe.app

import java.net.URI
import java.util.Locale

internal object LegalNavigationPolicy {
    private val allowedHosts = setOf("legal.example", "www.legal.example")

    fun checkedUri(document: RaceVibeLegalDocument): URI? = checkedUri(document, document.url)

    fun checkedUri(document: RaceVibeLegalDocument, rawUrl: String): URI? {
        val uri = try {
            URI(rawUrl)
        } catch (_: Exception) {
            return null
        }
        // A URI with no authority has a null host, and null is never in allowedHosts.
        val host = uri.host?.lowercase(Locale.ROOT)
        // Even an explicit ":443" fails, because the port must be absent (-1).
        if (
            uri.scheme?.lowercase(Locale.ROOT) != "https" ||
            host !in allowedHosts ||
            uri.rawUserInfo != null ||
            uri.port != -1 ||
            uri.rawPath != document.exactPath ||
            uri.rawQuery != null ||
            uri.rawFragment != document.exactFragment
        ) {
            return null
        }
        return uri
    }

    fun allowsDocumentNavigation(rawUrl: String): Boolean {
        val uri = try {
            URI(rawUrl)
        } catch (_: Exception) {
            return false
        }
        return uri.scheme?.lowercase(Locale.ROOT) == "https" &&
            uri.rawUserInfo == null &&
            uri.host?.lowercase(Locale.ROOT) in allowedHosts
    }
}

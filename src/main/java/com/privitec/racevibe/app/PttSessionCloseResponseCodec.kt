/*
 * Accepts a session-close reply only when the expected ref passes policy and the reply has exactly
 * four keys: state CLOSED, the same ref, and two booleans.
 */
package com.privitec.racevibe.app

import org.json.JSONObject

object PttSessionCloseResponseCodec {
    fun accepts(root: JSONObject, expectedSessionRef: String): Boolean {
        if (!PttOperationsPolicy.sessionRef(expectedSessionRef)) return false
        val fields = root.keys().asSequence().toSet()
        if (fields != setOf("state", "session_ref", "session_was_active", "media_listen_cut")) return false
        return root.opt("state") == "CLOSED" &&
            root.opt("session_ref") == expectedSessionRef &&
            root.opt("session_was_active") is Boolean &&
            root.opt("media_listen_cut") is Boolean
    }
}

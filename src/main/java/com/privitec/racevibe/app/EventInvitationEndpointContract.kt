/*
 * Describes the invite redemption request, a POST with a versioned JSON body, and treats only
 * status 200 as success.
 */
package com.privitec.racevibe.app

import org.json.JSONObject

internal object EventInvitationEndpointContract {
    const val Method = "POST"
    const val Path = "v1/account/event-invite-redemptions"
    const val SuccessStatus = 200

    fun body(normalizedCode: String): ByteArray? {
        // Only an already normalized code passes, since normalizing it must return it unchanged; a
        // lowercase or hyphenated code gives null.
        if (EventInvitationCodePolicy.normalized(normalizedCode) != normalizedCode) return null
        return JSONObject()
            .put("schema_version", 1)
            .put("invite_code", normalizedCode)
            .toString()
            .toByteArray(Charsets.UTF_8)
    }
}

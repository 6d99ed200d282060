/*
 * Describes the account-deletion request: DELETE on the auth account path, expecting status 204.
 */
package com.privitec.racevibe.app

import org.json.JSONObject
import kotlin.text.Charsets

object AccountDeletionContract {
    const val Method = "DELETE"
    const val Path = "v1/auth/account"
    const val SuccessStatus = 204

    /**
     * Produces the UTF-8 bytes of the JSON {"confirm":true}.
     */
    fun confirmedBody(): ByteArray =
        JSONObject().put("confirm", true).toString().toByteArray(Charsets.UTF_8)
}

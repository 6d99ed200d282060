package com.privitec.racevibe.app

import okhttp3.Request

/** Sets a header on the wrapped request builder. */
internal class RaceVibeRemoteServiceRequestHeader(
    private val builder: Request.Builder
) : (String, String) -> Unit {
    override fun invoke(name: String, value: String) {
        // OkHttp's header replaces any earlier values with the same name rather than adding
        // another.
        builder.header(name, value)
    }
}

/*
 * Signals an unexpected control-server status; the message includes the code only when it is
 * non-null.
 */
package com.privitec.racevibe.app

class PttControlResponseException(
    val status: Int,
    val code: String?
) : Exception("ptt control responded $status${code?.let { " $it" } ?: ""}")

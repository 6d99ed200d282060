/*
 * Categories that PttControlFaultPolicy.disposition maps an HTTP status and code onto.
 */
package com.privitec.racevibe.app

enum class PttControlDisposition {
    RENEW,
    CREDENTIAL_REJECTED,
    TRANSIENT,
}

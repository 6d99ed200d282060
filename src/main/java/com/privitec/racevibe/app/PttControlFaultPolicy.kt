package com.privitec.racevibe.app

object PttControlFaultPolicy {
    // 401 codes that a renewed credential cannot fix.
    private val CredentialCodes = setOf(
        "LAB_AUTH_REJECTED",
        "ACCOUNT_AUTH_REJECTED",
        "BEARER_REQUIRED",
    )

    /**
     * A 401 with a null or unlisted code renews. Every other status except that one 503 code is
     * TRANSIENT.
     */
    fun disposition(status: Int, code: String?): PttControlDisposition = when {
        // This must come before the plain 401 case, or every 401 would be renewed.
        status == 401 && code in CredentialCodes -> PttControlDisposition.CREDENTIAL_REJECTED
        status == 401 -> PttControlDisposition.RENEW
        // Treated as recoverable by renewing the credential.
        status == 503 && code == "MEDIA_PERMISSION_UNAVAILABLE" -> PttControlDisposition.RENEW
        else -> PttControlDisposition.TRANSIENT
    }
}

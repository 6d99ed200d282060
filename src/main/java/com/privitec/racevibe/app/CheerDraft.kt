package com.privitec.racevibe.app

/**
 * A cheer ready to send; clientRequestId stays the same when an uncertain send is retried.
 */
data class CheerDraft(
    val publicRef: String,
    val clientRequestId: String,
    val message: String
)

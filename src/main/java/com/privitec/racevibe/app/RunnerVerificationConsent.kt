/*
 * Constant keys and version labels for runner consent, including one retired version label.
 */
package com.privitec.racevibe.app

object RunnerVerificationConsent {
    const val Key = "event_participation_service"

    const val Version = "2026-09-05-v3"

    const val RetiredVersion = "2026-08-21-interim"
    const val PublicProgressKey = "public_progress_visibility"
}

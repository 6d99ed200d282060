/*
 * Stages that a PttRecovery can report. No transitions between them are defined here.
 */
package com.privitec.racevibe.app

enum class PttRecoveryStage {
    MEDIA_RECONNECTING,
    OPENING_SESSION,
    REATTACHING_MEDIA,
    WAITING_TO_RETRY
}

/*
 * Headline states for the persistent race bar, chosen by the presentation's make.
 */
package com.privitec.racevibe.app

enum class RacePersistentBarStatus {
    RACING,
    STORED_ON_DEVICE,
    FINISHING,
    NEEDS_ATTENTION,
}

/*
 * Severity levels for the persistent race bar's status dot, plus a muted state.
 */
package com.privitec.racevibe.app

enum class RacePersistentBarDot {
    OK,
    WARN,
    DANGER,
    MUTED,
}

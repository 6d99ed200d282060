/*
 * Outcome of AppShellOpeningPolicy.mode: play the cover motion, or show the settled shell.
 */
package com.privitec.racevibe.app

enum class AppShellOpeningMode {
    ANIMATED,
    IMMEDIATE,
}

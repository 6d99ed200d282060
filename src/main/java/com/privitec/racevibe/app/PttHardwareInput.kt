/*
 * Pressed and released states of a hardware push-to-talk key.
 */
package com.privitec.racevibe.app

enum class PttHardwareInput {
    DOWN,
    UP,
}

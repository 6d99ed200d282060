/*
 * Prefixes a label with the Microphone glyph and one space.
 */
package com.privitec.racevibe.app

object PttGlyph {
    const val Microphone = "\uD83C\uDF99\uFE0F"

    fun prefixing(label: String): String = "$Microphone $label"
}

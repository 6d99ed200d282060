package com.privitec.racevibe.app

object RaceGlyph {
    /** Runner emoji used as a label prefix. */
    const val Runner = "\uD83C\uDFC3"

    /**
     * For example, "Start" becomes the runner emoji, a space, then "Start".
     */
    fun prefixing(label: String): String = "$Runner $label"
}

/*
 * Cheer content is either a text body or a bodiless audio marker.
 */
package com.privitec.racevibe.app

sealed interface RunnerCheerContent {
    data class Text(val body: String) : RunnerCheerContent

    data object Audio : RunnerCheerContent
}

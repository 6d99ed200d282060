package com.privitec.racevibe.app

import android.content.Context

/**
 * The public-progress notice, split into a summary and a detail at a blank line.
 */
object RunnerPublicProgressNotice {
    /**
     * Splits [whole] at its [ordinal]-th blank line, dropping that line. Without such a line the
     * whole text is the summary and the detail is empty.
     */
    fun split(whole: String, ordinal: Int = 1): Pair<String, String> =
        whole
            .split("\n")
            .let { lines ->
                var separators = 0
                // The counter advances only on blank lines because of the short-circuit, so
                // ordinal 2 picks the second blank line; an ordinal of zero or less never matches.
                val index = lines.indexOfFirst { it.isBlank() && ++separators == ordinal }
                if (index < 0) {
                    whole to ""
                } else {
                    // Example: "a\n\nb" splits to ("a", "b").
                    lines.take(index).joinToString("\n") to lines.drop(index + 1).joinToString("\n")
                }
            }

    fun summary(context: Context): String = split(context).first

    fun detail(context: Context): String = split(context).second

    fun split(context: Context): Pair<String, String> =
        split(context.getString(R.string.runner_public_progress_notice))
}

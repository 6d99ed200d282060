package com.privitec.racevibe.app

import android.content.res.Resources
import android.graphics.Typeface

/**
 * The app's Pretendard faces, loaded once from R.font; a face that fails to load falls back to the
 * platform default.
 */
object RaceVibeTypography {
    @Volatile private var boldFace: Typeface? = null
    @Volatile private var regularFace: Typeface? = null

    fun bold(resources: Resources): Typeface = boldFace
        ?: load(resources, R.font.pretendard_bold, Typeface.DEFAULT_BOLD).also { boldFace = it }

    fun regular(resources: Resources): Typeface = regularFace
        ?: load(resources, R.font.pretendard_regular, Typeface.DEFAULT).also { regularFace = it }

    private fun load(resources: Resources, id: Int, fallback: Typeface): Typeface =
        runCatching { resources.getFont(id) }.getOrNull() ?: fallback
}

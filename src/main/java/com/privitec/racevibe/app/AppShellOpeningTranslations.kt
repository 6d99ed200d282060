/*
 * Start offsets for the chrome: top by its negative height, bottom by its positive height.
 */
package com.privitec.racevibe.app

internal data class AppShellOpeningTranslations(
    val top: Float,
    val bottom: Float,
)

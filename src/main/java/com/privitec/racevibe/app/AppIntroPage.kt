package com.privitec.racevibe.app

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

/** One localized introduction page. */
internal data class AppIntroPage(
    @DrawableRes val image: Int,
    @StringRes val title: Int,
    @StringRes val body: Int,
)

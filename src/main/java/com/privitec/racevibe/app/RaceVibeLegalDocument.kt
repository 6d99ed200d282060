/*
 * Lists legal and support documents, each with its full URL, an exact path and optional fragment
 * matching that URL, and a string resource for its title.
 */
package com.privitec.racevibe.app

internal enum class RaceVibeLegalDocument(
    val url: String,
    internal val exactPath: String,
    internal val exactFragment: String? = null,
    internal val titleRes: Int = 0
) {
    TERMS("https://legal.example/terms", "/terms", titleRes = R.string.settings_terms),
    PRIVACY("https://legal.example/privacy", "/privacy", titleRes = R.string.settings_privacy),
    LOCATION_TERMS(
        "https://legal.example/location-terms",
        "/location-terms",
        titleRes = R.string.settings_location_terms
    ),
    SUPPORT("https://legal.example/support", "/support", titleRes = R.string.settings_support),
    /**
     * Shares the /support path with SUPPORT, so only the account-deletion fragment tells the two
     * apart.
     */
    ACCOUNT_DELETION_GUIDE(
        "https://legal.example/support#account-deletion",
        "/support",
        "account-deletion",
        R.string.settings_account_deletion_guide
    )
}

package com.privitec.racevibe.app

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout

/** The MY tab of RaceVibeActivity: the account block, participation rows and settings. */
internal class RaceVibeAccountPart(private val activity: RaceVibeActivity) {
    private val root = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }

    fun page(): View = root

    fun restore(state: Bundle) = Unit

    fun save(state: Bundle) = Unit

    fun showLogin() = Unit

    fun dismissDialogs() = Unit

    fun openSignup() = Unit
    fun openPasswordReset() = Unit
    fun returnToLogin() = Unit
    fun requestSignupVerification() = Unit
    fun retrySignupVerificationAvailability() = Unit
    fun confirmSignupVerification() = Unit
    fun submitSignup() = Unit
    fun requestPasswordReset() = Unit
    fun confirmPasswordReset() = Unit
    fun updateDisplayName() = Unit
    fun confirmDeleteAccount() = Unit
    fun openLegalDocument(document: RaceVibeLegalDocument) = Unit
}

/*
 * Asks the user to confirm account deletion in a dialog. onConfirmed runs only from the positive
 * button, while the cancel button just dismisses the dialog.
 */
package com.privitec.racevibe.app

import android.app.Activity
import android.app.AlertDialog

object AccountDeletionConfirmation {
    fun show(activity: Activity, onConfirmed: () -> Unit) {
        AlertDialog.Builder(activity)
            .setTitle(R.string.settings_delete_confirm_title)
            .setMessage(R.string.settings_delete_confirm_message)
            .setNegativeButton(R.string.settings_delete_cancel, null)
            .setPositiveButton(R.string.settings_delete_confirm_action) { _, _ ->
                onConfirmed()
            }
            .show()
    }
}

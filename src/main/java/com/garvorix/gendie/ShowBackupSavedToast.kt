/*
 * Shows a short toast confirming that the backup was saved.
 */
package com.garvorix.gendie

import android.widget.Toast

fun showBackupSavedToast(activity: SettingsActivity) {
    Toast.makeText(
        activity,
        "Backup saved successfully!",
        Toast.LENGTH_SHORT
    ).show()
}

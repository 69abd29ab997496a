/*
 * Shows a short toast telling the user the backup file is invalid.
 */
package com.garvorix.gendie

import android.widget.Toast

fun showInvalidBackupFileToast(activity: SettingsActivity) {
    Toast.makeText(
        activity,
        "Invalid backup file.",
        Toast.LENGTH_SHORT
    ).show()
}

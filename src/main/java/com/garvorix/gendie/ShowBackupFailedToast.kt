/*
 * Shows a short failure toast for a backup save and prints the exception's stack trace.
 */
package com.garvorix.gendie

import android.widget.Toast

fun showBackupFailedToast(
    activity: SettingsActivity,
    e: Exception
) {
    Toast.makeText(
        activity,
        "Failed to save backup.",
        Toast.LENGTH_SHORT
    ).show()
    e.printStackTrace()
}

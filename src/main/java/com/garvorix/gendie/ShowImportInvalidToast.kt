/*
 * Shown by performImport when any step of the import throws.
 */
package com.garvorix.gendie

import android.widget.Toast

fun showImportInvalidToast(activity: SettingsActivity) {
    Toast.makeText(
        activity, R.string.import_error_invalid,
        Toast.LENGTH_SHORT
    ).show()
}

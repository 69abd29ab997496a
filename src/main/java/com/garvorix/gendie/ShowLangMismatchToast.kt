/*
 * Names the backup's origin language in a long toast; a missing origin is looked up as an empty
 * id.
 */
package com.garvorix.gendie

import android.widget.Toast

fun showLangMismatchToast(
    activity: SettingsActivity,
    data: SettingsActivity.BackupData
) {
    val msg = activity.getString(
        R.string.import_error_lang_mismatch,
        LanguageManager.getLanguage(data.originLang ?: "").displayName
    )
    Toast.makeText(activity, msg, Toast.LENGTH_LONG).show()
}

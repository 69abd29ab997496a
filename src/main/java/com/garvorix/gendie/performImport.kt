/*
 * Restores a JSON backup into the current language's preference stores: it parses the backup,
 * rejects one from another language, wipes the matching stores, writes the backup's maps back and
 * restarts the app. UI work is switched to the main dispatcher, so the function can be called from
 * a background one.
 */
package com.garvorix.gendie

import android.content.Context
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun performImport(activity: SettingsActivity, json: String) {
    try {
        val data = Gson().fromJson(json, SettingsActivity.BackupData::class.java)

        // On a language mismatch nothing is cleared, because the function returns before any store
        // is touched.
        if (data.originLang != activity.langId) {
            withContext(Dispatchers.Main) {
                showLangMismatchToast(activity, data)
            }
            return
        }

        val statsPrefs = activity.getSharedPreferences("${activity.langId}_stats", Context.MODE_PRIVATE)
        val progressPrefs = activity.getSharedPreferences("${activity.langId}_progress", Context.MODE_PRIVATE)
        val settingsPrefs = activity.getSharedPreferences("${activity.langId}_settings", Context.MODE_PRIVATE)
        val typesPrefs = activity.getSharedPreferences("types_progress", Context.MODE_PRIVATE)

        // commit() writes synchronously, so each store is already empty before the backup maps are
        // applied below.
        statsPrefs.edit().clear().commit()
        progressPrefs.edit().clear().commit()
        settingsPrefs.edit().clear().commit()
        // The shared types store only loses the keys belonging to the current language
        val typesEditor = typesPrefs.edit()
        typesPrefs.all.keys.filter { it.startsWith("${activity.langId}_") }
            .forEach { typesEditor.remove(it) }
        typesEditor.commit()

        activity.apply {
            applyMapToPrefs(data.stats, statsPrefs)
            applyMapToPrefs(data.progress, progressPrefs)
            applyMapToPrefs(data.settings, settingsPrefs)
            applyMapToPrefs(data.typesProgress, typesPrefs)
        }

        withContext(Dispatchers.Main) {
            restartAfterImport(activity)
        }

    } catch (e: Exception) {
        // Malformed JSON and exceptions from any later step all end here.
        withContext(Dispatchers.Main) {
            showImportInvalidToast(activity)
        }
    }
}

/*
 * Sets the process-wide night mode at startup from the current language's "<id>_settings" file,
 * following the system when unset, as MainActivity also does on each create.
 */
package com.garvorix.gendie

import android.app.Application
import androidx.appcompat.app.AppCompatDelegate

class MyApp : Application() {
    override fun onCreate() {
        super.onCreate()
        val prefs = getSharedPreferences("settings", MODE_PRIVATE)
        val currentId = prefs.getString("current_language", "pl") ?: "pl"
        val targetPrefs = getSharedPreferences("${currentId}_settings", MODE_PRIVATE)
        AppCompatDelegate.setDefaultNightMode(targetPrefs.getInt("night_mode", AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM))
    }
}

package com.garvorix.gendie

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Handles the core logic of switching the application's active language.
 *
 * This function is responsible for:
 * 1. Persisting the new language choice in SharedPreferences.
 * 2. Clearing the [WordRepository] cache.
 * 3. Loading the dataset for the new language.
 * 4. Updating the UI state to trigger a recomposition and notify the user.
 *
 * @param context The context for resources and SharedPreferences.
 * @param newConfig The configuration object for the target [LanguageConfig].
 * @param onLangChanged Callback to update the parent Composable's state.
 * @param isSwitchingLang State variable to show a loading indicator during the switch.
 */
suspend fun switchLanguage(
    context: Context,
    newConfig: LanguageConfig,
    onLangChanged: (String) -> Unit,
    isSwitchingLang: MutableState<Boolean>
) {
    // 1. Persist the new language selection as the app's default.
    context.getSharedPreferences("settings", Context.MODE_PRIVATE)
        .edit().putString("current_language", newConfig.id).apply()

    // 2. Clear the in-memory cache so words come from the new language.
    WordRepository.clearCache()

    // 3. Load the dataset for the new language ahead of use.
    WordRepository.getFullDataset(context, newConfig)

    // Runs only after the cache is cleared and the new dataset is loaded, so the toast and state
    // changes happen on the main thread once data is ready.
    withContext(Dispatchers.Main) {
        // Show a toast confirming the switch.
        Toast.makeText(context, context.getString(R.string.switch_to_lang, newConfig.displayName), Toast.LENGTH_SHORT).show()
        // The parent recomposes with the new id only after the reload, so it reads the new
        // language's words.
        onLangChanged(newConfig.id)
        // Cleared last, so the loading indicator covers the whole switch.
        isSwitchingLang.value = false
    }
}

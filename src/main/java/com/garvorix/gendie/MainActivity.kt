/*
 * Main menu screen. onCreate first settles the current language id, stored under
 * "current_language" in the shared "settings" file and possibly replaced by a TARGET_LANG_ID
 * intent extra. It then applies that language's night mode from its own "<id>_settings" file
 * before inflating the layout, themes the language strip and wires the buttons. Picking another
 * language stores the new id, preloads its dataset on a background dispatcher and recreates the
 * activity, so onCreate runs again with that id. Start routes to SessionActivity when the stored
 * deck has due cards, otherwise to StartActivity.
 */
package com.garvorix.gendie

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : AppCompatActivity() {

    private val gson: Gson = AppUtils.gson
    /**
     * Lazy, so the provider is created only when Start is first tapped.
     */
    private val timeProvider: TimeProvider by lazy { RealTimeProvider() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This file holds only the current language id; per-language values live in files named
        // after the id.
        val langPrefs = getSharedPreferences("settings", MODE_PRIVATE)

        // Only a known id is taken, as it names the language's preference files; and only on a
        // fresh start, since a rebuilt screen keeps this intent and would undo a picker switch.
        val intentLangId = intent.getStringExtra("TARGET_LANG_ID")
            ?.takeIf { id -> savedInstanceState == null && LanguageManager.ALL_LANGUAGES.any { it.id == id } }

        // Example: stored "pl" and intent "de" stores "de", clears the cache and returns "de". An
        // intent of "pl", or no usable extra, reads the stored value without writing.
        val currentLangId = if (intentLangId != null && intentLangId != langPrefs.getString(
                "current_language",
                "pl"
            )
        ) {
            langPrefs.edit().putString("current_language", intentLangId).apply()
            WordRepository.clearCache()
            intentLangId
        } else {
            langPrefs.getString("current_language", "pl")
                ?: "pl"
        }

        val targetPrefs = getSharedPreferences("${currentLangId}_settings", MODE_PRIVATE)

        // Set before setContentView so the first inflation already uses the night mode saved for
        // this language.
        AppCompatDelegate.setDefaultNightMode(
            targetPrefs.getInt("night_mode", AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        )
        enableEdgeToEdge()
        setContentView(R.layout.activity_main)

        val currentLangConfig = LanguageManager.getLanguage(currentLangId)
        val languageStrip = findViewById<View>(R.id.languageStrip)
        val langLabel = findViewById<TextView>(R.id.tvCurrentLanguage)
        val btnSwitchLang = findViewById<ImageButton>(R.id.btnSwitchLanguage)

        languageStrip.setBackgroundColor(ContextCompat.getColor(this, currentLangConfig.themeColor))
        langLabel.text = currentLangConfig.displayName
        langLabel.setOnClickListener { showLanguageSelectorDialog() }
        btnSwitchLang.setOnClickListener { showLanguageSelectorDialog() }

        val rootView = findViewById<View>(android.R.id.content)
        WordRepository.applyEdgeToEdgeFix(rootView)

        TutorialManager.showDialogIfFirstRun(this)

        findViewById<Button>(R.id.btnStart).setOnClickListener {
            // Re-reads the stored id at tap time instead of capturing currentLangId, so the deck
            // always matches what is stored then.
            val currentId = getSharedPreferences("settings", MODE_PRIVATE).getString("current_language", "pl") ?: "pl"
            val langConfig = LanguageManager.getLanguage(currentId)
            val deck = DeckStorageManager.loadDeck(this, langConfig)
            val now = timeProvider.getCurrentTimeMillis()

            // Go straight to a review session when any cards are due
            val dueCount = deck.count { it.nextReviewDate <= now }
            // A card whose nextReviewDate equals now counts as due. An empty deck gives 0, which
            // sends the user to StartActivity.
            val targetActivity = if (dueCount > 0) SessionActivity::class.java else StartActivity::class.java
            startActivity(Intent(this, targetActivity))
        }
        findViewById<Button>(R.id.btnTypes).setOnClickListener { startActivity(Intent(this, TypesListActivity::class.java)) }
        findViewById<Button>(R.id.btnSettings).setOnClickListener { startActivity(Intent(this, SettingsActivity::class.java)) }
        findViewById<Button>(R.id.btnStats).setOnClickListener { startActivity(Intent(this, StatisticsActivity::class.java)) }
    }

    private fun showLanguageSelectorDialog() {
        val allLangs = LanguageManager.ALL_LANGUAGES
        val langNames = allLangs.map { it.displayName }.toTypedArray()
        val prefs = getSharedPreferences("settings", MODE_PRIVATE)
        val currentId = prefs.getString("current_language", "pl")
        // Gives -1 when the stored id matches no config, and the dialog then opens with no row
        // checked.
        val selectedIndex = allLangs.indexOfFirst { it.id == currentId }

        AlertDialog.Builder(this)
            .setTitle(R.string.switch_language)
            .setSingleChoiceItems(langNames, selectedIndex) { dialog, which ->
                performLanguageSwitch(allLangs[which])
                // Choosing the already current language only closes the picker, because
                // performLanguageSwitch ignores it.
                dialog.dismiss()
            }
            .setNegativeButton(R.string.close, null)
            .show()
    }

    /**
     * Stores the new id and clears the repository cache before loading, so the switch is persisted
     * even while the dataset is still being prepared.
     */
    private fun performLanguageSwitch(newConfig: LanguageConfig) {
        val prefs = getSharedPreferences("settings", MODE_PRIVATE)
        val currentId = prefs.getString("current_language", "pl")

        if (newConfig.id != currentId) {
            prefs.edit().putString("current_language", newConfig.id).apply()
            WordRepository.clearCache()

            // Not cancelable, so it stays up until the main-thread block below dismisses it after
            // loading.
            val progressDialog = AlertDialog.Builder(this)
                .setTitle(getString(R.string.switch_to_lang, newConfig.displayName))
                .setMessage("Preparing dictionary, please wait...")
                .setCancelable(false)
                .setView(ProgressBar(this).apply { setPadding(0, 32, 0, 32) })
                .show()

            // Load the new dataset off the main thread, then restart the activity
            lifecycleScope.launch(Dispatchers.IO) {
                // Called for its loading work; the returned dataset is not kept here.
                WordRepository.getFullDataset(this@MainActivity, newConfig)

                withContext(Dispatchers.Main) {
                    // Reads the new language's own settings file, not the one for the language
                    // being left.
                    val targetPrefs = getSharedPreferences("${newConfig.id}_settings", MODE_PRIVATE)
                    AppCompatDelegate.setDefaultNightMode(
                        targetPrefs.getInt("night_mode", AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
                    )

                    progressDialog.dismiss()
                    Toast.makeText(this@MainActivity, getString(R.string.switch_to_lang, newConfig.displayName), Toast.LENGTH_SHORT).show()
                    // recreate() re-runs onCreate, which now reads the id stored above for the
                    // label, strip color and night mode.
                    recreate()
                }
            }
        }
    }

    /**
     * Wires the same buttons as onCreate, but Start reads the deck straight from the "review_deck"
     * JSON in "<id>_progress". The "[]" default means that with no saved deck the count is 0 and
     * Start opens StartActivity.
     */
    private fun setupMenuButtons() {
        findViewById<Button>(R.id.btnStart).setOnClickListener {
            val prefs = getSharedPreferences("settings", MODE_PRIVATE)
            val currentId = prefs.getString("current_language", "pl") ?: "pl"

            val progressPrefs = getSharedPreferences("${currentId}_progress", MODE_PRIVATE)
            val deckJson = progressPrefs.getString("review_deck", "[]")
            // The TypeToken keeps the generic List<ReviewItem> type so Gson builds ReviewItem
            // elements rather than untyped maps.
            val type = object : TypeToken<List<ReviewItem>>() {}.type
            val deck: List<ReviewItem> = Gson().fromJson(deckJson, type)
            val now = RealTimeProvider().getCurrentTimeMillis()

            val dueCount = deck.count { it.nextReviewDate <= now }
            val targetActivity = if (dueCount > 0) SessionActivity::class.java else StartActivity::class.java
            startActivity(Intent(this, targetActivity))
        }
        findViewById<Button>(R.id.btnTypes).setOnClickListener { startActivity(Intent(this, TypesListActivity::class.java)) }
        findViewById<Button>(R.id.btnSettings).setOnClickListener { startActivity(Intent(this, SettingsActivity::class.java)) }
        findViewById<Button>(R.id.btnStats).setOnClickListener { startActivity(Intent(this, StatisticsActivity::class.java)) }
    }
}

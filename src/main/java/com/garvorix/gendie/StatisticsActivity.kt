/*
 * Shows per-language statistics from StatsManager, together with completion and mastery
 * percentages. onResume first lets StatsManager reset a lapsed streak and saves, then recomputes
 * every figure, so the screen reflects practice done elsewhere. Completion divides the learned
 * count by the dataset rows. Mastery counts deck items with an interval of at least 16, and items
 * from an unfinished review session replace their stored copies.
 */
package com.garvorix.gendie

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.Locale

class StatisticsActivity : AppCompatActivity() {

    private lateinit var statsManager: StatsManager
    private lateinit var currentConfig: LanguageConfig
    /**
     * Reads the same preference as savedLang in onCreate. It is used only to colour the language
     * strip.
     */
    private val langId: String by lazy { getSharedPreferences("settings", MODE_PRIVATE).getString("current_language", "pl") ?: "pl" }
    private val tag = "StatsDebug"
    private val gson: Gson = AppUtils.gson

    private lateinit var tvStatsTotalScore: TextView
    private lateinit var tvLearned: TextView
    private lateinit var tvCompletion: TextView
    private lateinit var tvCardsPerDay: TextView
    private lateinit var tvTotalAnswers: TextView
    private lateinit var tvStreak: TextView
    private lateinit var progressCompletion: LinearProgressIndicator
    private lateinit var btnTutorialInfo: ImageButton
    private lateinit var tvMastery: TextView
    private lateinit var progressMastery: LinearProgressIndicator

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_statistics)

        val rootView = findViewById<View>(android.R.id.content)
        WordRepository.applyEdgeToEdgeFix(rootView)

        val savedLang = getSharedPreferences("settings", MODE_PRIVATE)
            .getString("current_language", "pl") ?: "pl"
        currentConfig = LanguageManager.getLanguage(savedLang)
        statsManager = StatsManager(this, savedLang)

        // Initialize Views
        tvStatsTotalScore = findViewById(R.id.tvStatsTotalScore)
        tvLearned = findViewById(R.id.tvLearned)
        tvCompletion = findViewById(R.id.tvCompletion)
        tvCardsPerDay = findViewById(R.id.tvCardsPerDay)
        tvTotalAnswers = findViewById(R.id.tvTotalAnswers)
        tvStreak = findViewById(R.id.tvStreak)
        progressCompletion = findViewById(R.id.progressCompletion)
        btnTutorialInfo = findViewById(R.id.btnTutorialInfo)
        tvMastery = findViewById(R.id.tvMastery)
        progressMastery = findViewById(R.id.progressMastery)

        btnTutorialInfo.setOnClickListener {
            UIUtils.showTutorialDialog(this, "Statistics Screen Tutorial", R.raw.tutorial_stats)
        }
    }

    override fun onResume() {
        super.onResume()
        // The streak is checked and saved before display, so a streak that has lapsed shows as
        // reset.
        statsManager.checkAndResetStreak()
        statsManager.save()
        loadAndDisplayStatistics()

        // Applies the theme color for the currently active language.
        val langConfig = LanguageManager.getLanguage(langId)
        findViewById<View?>(R.id.languageStrip)?.setBackgroundColor(ContextCompat.getColor(this, langConfig.themeColor))
    }

    private fun loadAndDisplayStatistics() {
        val totalAnswers = statsManager.getTotalAnswers()
        val learnedCount = statsManager.getLearnedCount()
        val dailyChange = statsManager.getCardsPerDay()
        val streak = statsManager.getStreakCount()

        // Dataset line count minus the header row
        val totalWords = resources.openRawResource(currentConfig.datasetRes).bufferedReader().readLines().size - 1

        // Guards against an empty dataset. For example, 250 learned of 1000 gives 25.0%, and toInt
        // truncates it to 25 for the bar.
        val completionPercent = if (totalWords > 0) (learnedCount.toFloat() / totalWords) * 100 else 0f
        val completionText = String.format(Locale.getDefault(), "%.1f", completionPercent)
        tvCompletion.text = getString(R.string.stat_completion, completionText)
        progressCompletion.setProgressCompat(completionPercent.toInt(), true)

        // Calculate and display mastery based on Review Interval >= 16
        calculateAndDisplayMastery(learnedCount)

        tvStatsTotalScore.text = statsManager.getTotalScore().toString()
        tvTotalAnswers.text = getString(R.string.stat_answers, totalAnswers)
        tvLearned.text = getString(R.string.stat_learned, learnedCount)

        val cpdText = String.format(Locale.getDefault(), "%.1f", dailyChange)
        tvCardsPerDay.text = getString(R.string.stat_cpd, cpdText)

        tvStreak.text = getString(R.string.stat_streak, streak)
    }

    private fun calculateAndDisplayMastery(learnedCount: Int) {
        var masteredCount = 0
        val prefs = getSharedPreferences("${currentConfig.id}_progress", MODE_PRIVATE)
        val type = object : TypeToken<List<ReviewItem>>() {}.type

        val fullDeck = DeckStorageManager.loadDeck(this, currentConfig)
            .associateBy { it.word.word }.toMutableMap()

        // Items from the unsaved review session override the stored deck
        val sessionJson = prefs.getString("review_reviewWordsStack", null)
        if (sessionJson != null) {
            try {
                val sessionItems: List<ReviewItem> = gson.fromJson(sessionJson, type)
                for (item in sessionItems) {
                    fullDeck[item.word.word] = item
                }
            } catch (e: Exception) {
                // On a parse failure the stored deck is used unchanged.
                Log.e(tag, "Failed to parse session JSON", e)
            }
        }

        for (item in fullDeck.values) {
            // Intervals start at 1 and double on each clean review mastery (1, 2, 4, 8, 16). A
            // word therefore needs four in a row without a session failure to count here.
            if (item.reviewInterval >= 16) {
                masteredCount++
            }
        }

        // Mastery is measured against the learned count, not the dataset size. For example, 12
        // mastered of 48 learned gives 25.0%.
        val masteryPercent = if (learnedCount > 0) (masteredCount.toFloat() / learnedCount.toFloat()) * 100 else 0f
        val masteryText = String.format(Locale.getDefault(), "%.1f", masteryPercent)
        tvMastery.text = getString(R.string.stat_mastery, masteredCount, learnedCount, masteryText)
        progressMastery.setProgressCompat(masteryPercent.toInt(), true)
    }
}

/*
 * Shows a hub for the current language, which is read from the "settings" preference
 * "current_language" with "pl" as the default. It shows how many new cards remain, how many saved
 * cards are due for review, and the total score. onCreate binds the views and wires each button to
 * open StartActivity with a session mode. onResume rebuilds StatsManager and recounts the cards,
 * so the figures refresh each time the user comes back from a session. Each start button is
 * enabled only while its count is above zero.
 */
package com.garvorix.gendie

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.google.android.material.button.MaterialButton
import com.google.gson.Gson

class SessionActivity : AppCompatActivity() {

    private lateinit var tvNewCardsCount: TextView
    private lateinit var tvReviewCardsCount: TextView
    private lateinit var btnLearnNewCards: MaterialButton
    private lateinit var btnReviewCurrentCards: MaterialButton
    private lateinit var btnTutorialInfo: ImageButton
    private lateinit var tvTotalScore: TextView
    private lateinit var statsManager: StatsManager

    private val timeProvider: TimeProvider by lazy { RealTimeProvider() }

    private val progressPrefs by lazy {
        getSharedPreferences("progress", MODE_PRIVATE)
    }

    private val gson: Gson = AppUtils.gson

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_session)
        WordRepository.applyEdgeToEdgeFix(findViewById(android.R.id.content))

        // Pads the root view by the status and navigation bar insets so that edge-to-edge content
        // is not drawn under them; the insets are returned unchanged so child views still receive
        // them.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }

        val prefs = getSharedPreferences("settings", MODE_PRIVATE)
        val currentLangCode = prefs.getString("current_language", "pl") ?: "pl"
        
        statsManager = StatsManager(this, currentLangCode)

        tvNewCardsCount = findViewById(R.id.tvNewCardsCount)
        tvReviewCardsCount = findViewById(R.id.tvReviewCardsCount)
        btnLearnNewCards = findViewById(R.id.btnLearnNewCards)
        btnReviewCurrentCards = findViewById(R.id.btnReviewCurrentCards)
        btnTutorialInfo = findViewById(R.id.btnTutorialInfo)
        tvTotalScore = findViewById(R.id.tvTotalScore)

        btnLearnNewCards.setOnClickListener {
            startSession(REVIEW_MODE_NEW)
        }

        btnReviewCurrentCards.setOnClickListener {
            startSession(REVIEW_MODE_REVIEW)
        }

        btnTutorialInfo.setOnClickListener {
            UIUtils.showTutorialDialog(this, "Session Hub Tutorial", R.raw.tutorial_session)
        }
    }

    override fun onResume() {
        super.onResume()
        val prefs = getSharedPreferences("settings", MODE_PRIVATE)
        val currentLangCode = prefs.getString("current_language", "pl") ?: "pl"
        // Rebuilt on every resume, so that a language chosen elsewhere since onCreate is picked up
        // for the score shown below.
        statsManager = StatsManager(this, currentLangCode)
        
        updateCardCounts()
        
        val lang = LanguageManager.getLanguage(currentLangCode)
        // The ?. skips the recolouring when the layout has no view with this id.
        findViewById<View>(R.id.languageStrip)?.setBackgroundColor(ContextCompat.getColor(this, lang.themeColor))
    }

    /**
     * REVIEW_MODE_NEW starts a session of new cards and REVIEW_MODE_REVIEW a review session;
     * StartActivity receives it as the "SESSION_MODE" extra.
     */
    private fun startSession(mode: Int) {
        val intent = Intent(this, StartActivity::class.java).apply {
            putExtra("SESSION_MODE", mode)
        }
        startActivity(intent)
    }

    private fun updateCardCounts() {
        val prefs = getSharedPreferences("settings", MODE_PRIVATE)
        val currentLangCode = prefs.getString("current_language", "pl") ?: "pl"
        val lang = LanguageManager.getLanguage(currentLangCode)
        
        // Count unlearned cards (New)
        val learnedCount = getSharedPreferences("${currentLangCode}_progress", MODE_PRIVATE).getInt("learnedCount", 0)
        val totalWords = loadFullNounsListSize(lang.datasetRes)
        // The dataset size minus the header line, less the words already learned; for example 1200
        // words with 1250 learned gives -50, which is clamped to 0 and disables the learn button.
        val newCardsCount = (totalWords - learnedCount).coerceAtLeast(0)

        // Count cards due for review
        val deck = DeckStorageManager.loadDeck(this, lang)
        // Goes through timeProvider rather than the system clock directly, so the due-date cut-off
        // comes from one injectable source.
        val now = timeProvider.getCurrentTimeMillis()
        // A card is due when its nextReviewDate in milliseconds is at or before now, so a card
        // stamped exactly now counts as due.
        val reviewCardsCount = deck.count { it.nextReviewDate <= now }

        tvNewCardsCount.text = getString(R.string.session_new_cards_count, newCardsCount)
        tvReviewCardsCount.text = getString(R.string.session_review_cards_count, reviewCardsCount)

        btnLearnNewCards.isEnabled = newCardsCount > 0
        btnReviewCurrentCards.isEnabled = reviewCardsCount > 0
        
        tvTotalScore.text = "Score: ${statsManager.getTotalScore()}"
    }

    private fun loadFullNounsListSize(resId: Int): Int {
        return try {
            // Counts every line of the raw resource; a file with a header and 3 rows has 4 lines
            // and yields 3.
            resources.openRawResource(resId).bufferedReader().readLines().size - 1 // first line not counted
        } catch (e: Exception) {
            Log.e("SessionActivity", "Failed to load nouns list")
            // If the dataset can't be read, DEFAULT_NOUN_COUNT is used so the new-cards count can
            // still be shown.
            DEFAULT_NOUN_COUNT // Fallback
        }
    }
}

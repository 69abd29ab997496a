/*
 * Runs a gender-guessing drill over a level's word list: it shows one word with its translation
 * and example sentences, and the user picks a gender from buttons built out of the language
 * config. Each answer goes through SessionManager. The result colours the buttons, updates a
 * per-word score map and the row streak, and saves progress. After the feedback delay, the next
 * word is shown. Words marked mastered are removed from the list until it is empty, which marks
 * the level done. Later visits to a done level run in endless mode, where nothing is removed or
 * saved. Progress lives in SharedPreferences under keys built from the language and level ids, and
 * in the instance-state Bundle across recreation.
 */
package com.garvorix.gendie

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.regex.Pattern
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class PatternPracticeActivity : AppCompatActivity() {

    /**
     * Read once on first use. It uses the same key and default as savedLangId in onCreate, so both
     * resolve to the same language.
     */
    private val langId: String by lazy {
        getSharedPreferences("settings", Context.MODE_PRIVATE).getString("current_language", "pl") ?: "pl"
    }

    private val profileSettingsPrefs: SharedPreferences by lazy { getSharedPreferences("${langId}_settings", Context.MODE_PRIVATE) }
    private val profileProgressPrefs: SharedPreferences by lazy { getSharedPreferences("${langId}_progress", Context.MODE_PRIVATE) }
    /**
     * Shared by all languages, so every key written here carries the language prefix and the level
     * id, e.g. language "pl" and level "3" give "pl_words_3".
     */
    private val progressPrefs: SharedPreferences by lazy { getSharedPreferences("types_progress", Context.MODE_PRIVATE) }

    private val gson: Gson = AppUtils.gson

    private lateinit var words: MutableList<WordItem>
    /**
     * Keyed by the word text. Its values are summed by updateProgress, so a word reset to 0 here
     * lowers the bar.
     */
    private var wordStreakMap: MutableMap<String, Int> = mutableMapOf()

    private lateinit var tvWord: TextView
    private lateinit var tvTranslation: TextView
    private lateinit var tvExamplePl: TextView
    private lateinit var tvExampleEn: TextView
    private lateinit var genderButtonContainer: LinearLayout
    private lateinit var progressIndicator: LinearProgressIndicator

    private lateinit var audioManager: AudioManager
    private lateinit var statsManager: StatsManager
    private lateinit var currentConfig: LanguageConfig
    private lateinit var sessionManager: SessionManager

    private var levelId: String = ""

    /**
     * Position in words. Every path that shrinks or reloads the list brings it back below
     * words.size, because it is used to index the list directly.
     */
    private var currentIndex = 0
    private var showTranslation = true
    private var showExamplesPl = true
    private var showExamplesEn = true

    private var obscureSentences = true
    private var feedbackDelay: Long = 500

    private var isEndlessMode = false

    private lateinit var tvStreakPopup: TextView
    private var streakPopupJob: Job? = null
    private var currentStreakInRow = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pattern_practice)
        WordRepository.applyEdgeToEdgeFix(findViewById(android.R.id.content))

        levelId = intent.getStringExtra("LEVEL_ID") ?: ""

        // Inicjalizacja zależności
        val prefs = getSharedPreferences("settings", Context.MODE_PRIVATE)
        val savedLangId = prefs.getString("current_language", "pl") ?: "pl"
        statsManager = StatsManager(this, savedLangId)
        currentConfig = LanguageManager.getLanguage(savedLangId)
        audioManager = AudioManager(this, currentConfig.locale)
        sessionManager = SessionManager(statsManager, 5)

        tvWord = findViewById(R.id.tvWord)
        tvTranslation = findViewById(R.id.tvTranslation)
        tvExamplePl = findViewById(R.id.tvExamplePl)
        tvExampleEn = findViewById(R.id.tvExampleEn)
        genderButtonContainer = findViewById(R.id.genderButtonContainer)
        progressIndicator = findViewById(R.id.sessionProgress)
        tvStreakPopup = findViewById(R.id.tvStreakPopup)

        // Taken from profile prefs rather than the session, so the row streak carries over between
        // levels and launches.
        currentStreakInRow = profileProgressPrefs.getInt("persistent_current_streak", 0)

        // On recreation, the full WordItem list is restored from the Bundle, and the word is
        // redrawn without replaying audio. On a first start, the level is rebuilt from preferences
        // and the word is shown with audio.
        if (savedInstanceState != null) {
            val wordsJson = savedInstanceState.getString("WORDS_LIST")
            words = gson.fromJson(wordsJson, object : TypeToken<MutableList<WordItem>>() {}.type)
            val streakMapJson = savedInstanceState.getString("STREAK_MAP")
            wordStreakMap = gson.fromJson(streakMapJson, object : TypeToken<MutableMap<String, Int>>() {}.type)
            currentIndex = savedInstanceState.getInt("CURRENT_INDEX")
            isEndlessMode = savedInstanceState.getBoolean("ENDLESS_MODE")
            showCurrentWord(playAudioOnShow = false)
        } else {
            loadWords()
            showCurrentWord()
        }
        setupGenderButtons(currentConfig)

        // Tapping the word replays its audio. The empty check keeps words[currentIndex] from being
        // read when the list is empty.
        tvWord.setOnClickListener { if (words.isNotEmpty()) audioManager.playWord(words[currentIndex].word) }
        tvWord.setOnLongClickListener { if (words.isNotEmpty()) UIUtils.showWordContextMenu(this, words[currentIndex].word, currentConfig.id); true }
    }

    private fun setupGenderButtons(languageConfig: LanguageConfig) {
        genderButtonContainer.removeAllViews()
        val useIndefinite = profileSettingsPrefs.getBoolean("use_indefinite_articles", false)

        // Each button's tag is the gender id, which lets getButtonById find the clicked button and
        // the correct one without keeping references.
        for (gender in languageConfig.genders) {
            val btn = Button(this).apply {
                text = if (useIndefinite) (gender.indefiniteDisplayName ?: gender.displayName) else gender.displayName
                textSize = 20f
                isAllCaps = false
                tag = gender.id
                backgroundTintList = ContextCompat.getColorStateList(context, R.color.button_default)
                setOnClickListener { checkAnswer(gender.id) }
            }
            val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            params.setMargins(0, 0, 0, UIUtils.dpToPx(8))
            genderButtonContainer.addView(btn, params)
        }
    }

    private fun getButtonById(genderId: String): Button? {
        return genderButtonContainer.findViewWithTag<Button?>(genderId)
    }

    override fun onResume() {
        super.onResume()
        // Re-read on every resume, so display options changed in another screen apply on return.
        // The redraw skips audio so that coming back does not replay the word.
        showTranslation = profileProgressPrefs.getBoolean("show_translation", true)
        showExamplesPl = profileProgressPrefs.getBoolean("show_examples_fr", true)
        showExamplesEn = profileProgressPrefs.getBoolean("show_examples_en", true)
        obscureSentences = profileProgressPrefs.getBoolean("obscure_sentences", true)
        showCurrentWord(playAudioOnShow = false)
        feedbackDelay = profileSettingsPrefs.getInt("flash_delay", 500).toLong()
    }

    private fun loadWords() {
        val prefix = "${langId}_"
        WordRepository.getFullDataset(this, currentConfig)

        isEndlessMode = progressPrefs.getBoolean("${prefix}done_$levelId", false)
        val savedWordsJson = progressPrefs.getString("${prefix}words_$levelId", null)

        // A done level ignores any saved list and always starts fresh. A parse failure anywhere in
        // the block also falls back to a fresh level.
        if (savedWordsJson != null && !isEndlessMode) {
            try {
                val savedWords: List<SavedPatternItem> = gson.fromJson(savedWordsJson, object : TypeToken<List<SavedPatternItem>>() {}.type)
                val wordsByTrueId = WordRepository.getFullDataset(this, currentConfig).associateBy { it.id }
                val wordsByLabel = WordRepository.getFullDataset(this, currentConfig).associateBy { it.word }

                val recoveredWords = mutableListOf<WordItem>()
                // Entries with a wordIndex are matched against dataset ids; the others are matched
                // by word text through wordId. Entries with no match are dropped. The saved
                // correctCount is written onto the dataset item itself.
                for (saved in savedWords) {
                    var matchedWord: WordItem? = null
                    if (saved.wordIndex != null) {
                        matchedWord = wordsByTrueId[saved.wordIndex]
                    } else {
                        matchedWord = wordsByLabel[saved.wordId]
                    }
                    if (matchedWord != null) {
                        matchedWord.correctCount = saved.correctCount
                        recoveredWords.add(matchedWord)
                    }
                }

                words = recoveredWords
                wordStreakMap = gson.fromJson(progressPrefs.getString("${prefix}streaks_$levelId", "{}"), object : TypeToken<MutableMap<String, Int>>() {}.type)
                // Dropped items shorten the list, so an index past its end starts again at 0.
                currentIndex = progressPrefs.getInt("${prefix}index_$levelId", 0).takeIf { it < words.size } ?: 0
            } catch (e: Exception) { startFreshLevel() }
        } else startFreshLevel()

        updateProgress()
    }

    private fun startFreshLevel() {
        // The suffix and exception extras from the launching intent pick the word set; missing
        // strings become empty.
        val mSuf = intent.getStringExtra("M_SUF") ?: ""
        val fSuf = intent.getStringExtra("F_SUF") ?: ""
        val nSuf = intent.getStringExtra("N_SUF") ?: ""
        val exceptionsOnly = intent.getBooleanExtra("IS_EXC", false)
        words = WordRepository.getPatternPracticeWords(this, currentConfig, mSuf, fSuf, nSuf, exceptionsOnly)
        // Clears the map in place, so scores from an abandoned saved run don't count toward the
        // new level's bar.
        wordStreakMap.clear()
        currentIndex = 0
    }

    private fun saveProgress() {
        // In endless mode the level is already finished, so nothing is written and the done flag
        // stays as it is.
        if (isEndlessMode) return
        val prefix = "${langId}_"
        val serializableList = words.map { SavedPatternItem(it.id, it.word, it.correctCount) }
        progressPrefs.edit().apply {
            putString("${prefix}words_$levelId", gson.toJson(serializableList))
            putString("${prefix}streaks_$levelId", gson.toJson(wordStreakMap))
            putInt("${prefix}index_$levelId", currentIndex)
            apply()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The whole word objects are stored, not just ids, so restoring needs no dataset lookup
        // and keeps the in-session correctCount values.
        outState.putString("WORDS_LIST", gson.toJson(words))
        outState.putString("STREAK_MAP", gson.toJson(wordStreakMap))
        outState.putInt("CURRENT_INDEX", currentIndex)
        outState.putBoolean("ENDLESS_MODE", isEndlessMode)
    }

    private fun checkAnswer(selectedGender: String) {
        // The empty check covers a level with no words and the moment after finishLevel.
        if (words.isEmpty()) return
        val question = words[currentIndex]

        // POBIERANIE WYNIKU Z MANAGERA
        val result = sessionManager.processAnswer(selectedGender, question)

        val clickedBtn = getButtonById(selectedGender)

        // Blokujemy przyciski na czas animacji
        for (i in 0 until genderButtonContainer.childCount) genderButtonContainer.getChildAt(i).isEnabled = false

        // Kolorowanie przycisków
        if (result.isCorrect) {
            clickedBtn?.let { flashButton(it, R.color.button_correct) }
            currentStreakInRow = statsManager.getActiveStreak()
            // Stores the word's correctCount as it stands after processAnswer. A wrong answer
            // resets the word's entry to 0.
            wordStreakMap[question.word] = question.correctCount
        } else {
            clickedBtn?.let { flashButton(it, R.color.button_incorrect) }
            val correctGenderBtn = getButtonById(question.gender)
            correctGenderBtn?.let { flashButton(it, R.color.button_correct) }
            currentStreakInRow = 0
            wordStreakMap[question.word] = 0
        }

        profileProgressPrefs.edit().putInt("persistent_current_streak", currentStreakInRow).apply()
        statsManager.save()
        saveProgress()
        updateProgress()

        // WYŚWIETLAMY POPUP STREAKI
        result.streakMessage?.let { showStreakPopup(it) }

        lifecycleScope.launch {
            delay(feedbackDelay)

            // If the word stays in the list, the index moves forward and wraps, e.g. size 5 at
            // index 4 goes to 0. If the word is removed, the next word slides into the same index,
            // which only wraps when the removed word was last.
            if (!result.isCorrect || !result.wordMastered || isEndlessMode) {
                // Jeśli źle lub task trwa dalej
                currentIndex = (currentIndex + 1) % words.size
            } else {
                // Sukces - usuwamy słowo ze stack'u
                words.removeAt(currentIndex)
                if (words.isEmpty()) {
                    finishLevel()
                    // Returns before the buttons are re-enabled, so they stay disabled on the
                    // completed screen.
                    return@launch
                }
                if (currentIndex >= words.size) currentIndex = 0
            }

            showCurrentWord()
            for (i in 0 until genderButtonContainer.childCount) genderButtonContainer.getChildAt(i).isEnabled = true
        }
    }

    private fun showStreakPopup(message: String) {
        // Cancelling the pending hide lets a new message get its full 2.5 seconds, instead of
        // being hidden by an older timer.
        streakPopupJob?.cancel()
        tvStreakPopup.text = message
        tvStreakPopup.visibility = View.VISIBLE
        tvStreakPopup.alpha = 0f
        tvStreakPopup.animate().alpha(1f).setDuration(300).start()

        streakPopupJob = lifecycleScope.launch {
            delay(2500) // Wyświetlaj przez 2.5 sekundy
            tvStreakPopup.animate().alpha(0f).withEndAction {
                tvStreakPopup.visibility = View.GONE
            }.start()
        }
    }

    private fun finishLevel() {
        val prefix = "${langId}_"
        // The done flag makes the next loadWords switch to endless mode. The index key is left
        // behind, but loadWords ignores saved data once the flag is set.
        progressPrefs.edit().apply {
            putBoolean("${prefix}done_$levelId", true)
            remove("${prefix}words_$levelId")
            remove("${prefix}streaks_$levelId")
            apply()
        }
        tvWord.text = getString(R.string.level_completed)
        for (i in 0 until genderButtonContainer.childCount) genderButtonContainer.getChildAt(i).isEnabled = false
    }

    private fun updateProgress() {
        // Endless mode always shows a full bar.
        if (isEndlessMode) { progressIndicator.progress = 100; return }
        val totalScore = wordStreakMap.values.sum()
        val maxScore = 300
        // Integer division against a fixed 300, e.g. scores summing to 150 give 15000 / 300 = 50,
        // and a sum of 7 gives 700 / 300 = 2.
        progressIndicator.progress = (totalScore * 100) / maxScore
    }

    // Domyślnie słowo jest od razu odtwarzane
    private fun showCurrentWord(playAudioOnShow: Boolean = true) {
        if (words.isNotEmpty()) {
            val item = words[currentIndex]
            tvWord.text = item.word
            tvTranslation.text = item.translation
            tvTranslation.visibility = if (showTranslation) View.VISIBLE else View.GONE

            val useIndefinite = profileSettingsPrefs.getBoolean("use_indefinite_articles", false)

            // With indefinite articles on, the text shown starts from the plain sentence. A
            // leading definite display name, matched literally and ignoring case, is replaced by
            // the indefinite name's first letter in upper case plus "*". For example, display name
            // "Ab" with indefinite "cd" turns "ab house" into "C* house". If the sentence does not
            // start with that name, the plain sentence is shown unchanged.
            if (obscureSentences) {
                var obscuredText = item.examplePlObscured
                if (useIndefinite) {
                    // Zastępujemy rodzajnik określony pierwszą literą nieokreślonego
                    val genderDef = currentConfig.genders.find { it.id == item.gender }
                    val indefDisplay = genderDef?.indefiniteDisplayName
                    val defDisplay = genderDef?.displayName

                    if (!indefDisplay.isNullOrBlank() && !defDisplay.isNullOrBlank()) {
                        val indefiniteCharacter = "${indefDisplay.first().uppercase()}*"
                        val regex = Regex("^${Pattern.quote(defDisplay)}", RegexOption.IGNORE_CASE)
                        obscuredText = regex.replaceFirst(item.examplePlPlain, indefiniteCharacter)
                    }
                }
                tvExamplePl.text = obscuredText
            } else {
                tvExamplePl.text = item.examplePlPlain
            }

            tvExamplePl.visibility = if (showExamplesPl) View.VISIBLE else View.GONE
            tvExampleEn.text = item.exampleEn; tvExampleEn.visibility = if (showExamplesEn) View.VISIBLE else View.GONE

            if (playAudioOnShow) {
                audioManager.playWord(item.word)
            }
        }
    }

    private fun flashButton(button: Button, colorRes: Int) {
        button.backgroundTintList = ContextCompat.getColorStateList(this, colorRes)
        // Restores the default tint after the same delay that gates the next word, so the colours
        // clear when the buttons re-enable.
        lifecycleScope.launch { delay(feedbackDelay); button.backgroundTintList = ContextCompat.getColorStateList(this@PatternPracticeActivity, R.color.button_default) }
    }

    override fun onDestroy() {
        // Audio is released before the superclass teardown.
        audioManager.shutdown()
        super.onDestroy()
    }
}

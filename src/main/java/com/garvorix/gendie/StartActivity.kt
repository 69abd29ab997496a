/*
 * Drives the gender quiz screen. It shows one word from a ring of stack slots, grades the tapped
 * gender button through SessionManager, and then keeps, replaces or empties that slot before
 * advancing. In learn mode the slots fill from the dataset in order, and each mastered word goes
 * into the stored review deck with a one-day interval. In review mode the slots are built from due
 * deck items, and mastery doubles or resets each item's interval. Session state is written to
 * per-language preferences under a "learn_" or "review_" prefix in onPause and reloaded in
 * onResume. It is removed once no non-null slot is left.
 */
package com.garvorix.gendie

import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.Calendar
import java.util.Locale
import java.util.regex.Pattern

/**
 * This set is top-level, so it outlives any activity instance for the whole process, and a word
 * added twice is kept once. It is cleared only when a review deck is loaded fresh, or replaced
 * from saved JSON.
 */
private val sessionFailedWords = mutableSetOf<String>()

class StartActivity : AppCompatActivity() {

    private val tag = "SRS_DEBUG"

    // Read once from the global "settings" file, falling back to "pl". Every per-language
    // preference file name below is built from it, so it stays fixed for the life of the activity.
    private val langId: String by lazy {
        val globalPrefs = getSharedPreferences("settings", MODE_PRIVATE)
        globalPrefs.getString("current_language", "pl") ?: "pl"
    }

    private val prefs: SharedPreferences by lazy {
        getSharedPreferences("${langId}_progress", MODE_PRIVATE)
    }

    private val settingsPrefs: SharedPreferences by lazy {
        getSharedPreferences("${langId}_settings", MODE_PRIVATE)
    }

    private val globalSettingsPrefs: SharedPreferences by lazy {
        getSharedPreferences("settings", MODE_PRIVATE)
    }

    private val gson = AppUtils.gson
    private val timeProvider: TimeProvider = RealTimeProvider()

    // TTS, Word & Data Staging
    private lateinit var currentConfig: LanguageConfig
    // The whole dataset in file order; nextWordIndex is the position of the first word not yet
    // placed in the stack.
    private var nounsList = mutableListOf<WordItem>()
    private var nextWordIndex = 0

    // Dynamic Stack
    internal var stackSize = 10
    // A null slot is empty and is skipped when advancing. The session ends when every slot is
    // null.
    internal var stack = mutableListOf<WordItem?>()
    internal var currentStackIndex = 0

    // Session State
    internal var sessionMode = REVIEW_MODE_NEW // REVIEW_MODE_NEW to learn, REVIEW_MODE_REVIEW to review
    // Holds the ReviewItem for each review-mode slot. On load, the stack holds the same WordItem
    // objects as these items, so changes made through stack, such as a reset correctCount, are
    // saved with them.
    internal var reviewWordsStack = mutableListOf<ReviewItem>()

    // Set only in onCreate. Each onPause adds the time elapsed since then to the active-time
    // statistic.
    private var lastAnswerTime: Long = 0L
    private var pausedTime: Long = 0L

    // UI & Config
    private var feedbackDelay = 500L
    private var streakUpdatedThisSession = false
    private var currentStreakInRow = 0 // Local display stat
    // Passed to SessionManager and read from progress prefs. It defaults to 3 for learning and 2
    // for review.
    private var currentSessionThreshold = 3
    // Once true, onPause stops saving session keys and buttons are not re-enabled after an answer.
    // onResume resets it.
    private var isSessionComplete = false
    private var isFreshStart = false

    // Managers
    private lateinit var statsManager: StatsManager
    private lateinit var sessionManager: SessionManager
    private lateinit var audioManager: AudioManager

    // UI Elements
    private lateinit var btnTutorialInfo: ImageButton
    private lateinit var tvWord: TextView
    private lateinit var tvTranslation: TextView
    private lateinit var tvExamplePl: TextView
    private lateinit var tvExampleEn: TextView
    private lateinit var tvStreakPopup: TextView
    private lateinit var genderButtonContainer: LinearLayout
    private var streakPopupJob: Job? = null

    private var useTTS = true
    private var useLL = true
    private var obscureSentences = true
    private var showTranslation = true
    private var showExamplesPl = true
    private var showExamplesEn = true
    private var soundEnabled = true

    // Keeps learn and review sessions in separate keys. For example, the stack is saved as
    // "review_stack" in review mode and "learn_stack" otherwise.
    private val sessionKeyPrefix: String
        get() = if (sessionMode == REVIEW_MODE_REVIEW) "review_" else "learn_"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_start)

        // currentConfig must be set first, because the audio manager's locale, the dataset and the
        // gender buttons all come from it.
        currentConfig = LanguageManager.getLanguage(langId)
        statsManager = StatsManager(this, langId)
        audioManager = AudioManager(this, currentConfig.locale)

        val rootView = findViewById<View>(android.R.id.content)
        WordRepository.applyEdgeToEdgeFix(rootView)

        tvWord = findViewById(R.id.tvWord)
        tvTranslation = findViewById(R.id.tvTranslation)
        tvExamplePl = findViewById(R.id.tvExamplePl)
        tvExampleEn = findViewById(R.id.tvExampleEn)
        tvStreakPopup = findViewById(R.id.tvStreakPopup)
        btnTutorialInfo = findViewById(R.id.btnTutorialInfo)
        genderButtonContainer = findViewById(R.id.genderButtonContainer)

        // The mode must be known before the threshold and before any session key is built from
        // sessionKeyPrefix.
        sessionMode = intent.getIntExtra("SESSION_MODE", REVIEW_MODE_NEW)
        currentSessionThreshold = if (sessionMode == REVIEW_MODE_NEW) prefs.getInt("learn_threshold", 3) else prefs.getInt("review_threshold", 2)


        sessionManager = SessionManager(statsManager, currentSessionThreshold)

        lastAnswerTime = timeProvider.getCurrentTimeMillis()

        currentStreakInRow = prefs.getInt("persistent_current_streak", 0)

        // The dataset is loaded before loadProgress, because a fresh learn stack is filled from
        // nounsList.
        loadTSV()
        setupGenderButtons(currentConfig)

        // Both branches load progress and show the current word. Only a fresh start plays its
        // audio, and a recreated activity also restores pausedTime.
        if (savedInstanceState == null) {
            isFreshStart = true
            loadProgress()
            showCurrentWord(isFreshStart)
        } else {
            isFreshStart = false
            pausedTime = savedInstanceState.getLong("PAUSED_TIME", 0L)
            loadProgress()
            showCurrentWord(isFreshStart)
        }

        btnTutorialInfo.setOnClickListener {
            UIUtils.showTutorialDialog(this, "Practice Screen Tutorial", R.raw.tutorial_start)
        }

        tvWord.setOnClickListener {
            if (soundEnabled) {
                stack.getOrNull(currentStackIndex)?.let { audioManager.playWord(it.word) }
            }
        }

        // Returning true consumes the long press, so the click listener does not also replay the
        // word.
        tvWord.setOnLongClickListener {
            stack.getOrNull(currentStackIndex)?.let { currentWord ->
                UIUtils.showWordContextMenu(this, currentWord.word, currentConfig.id)
            }
            true
        }
    }

    override fun onResume() {
        super.onResume()
        showTranslation = prefs.getBoolean("show_translation", true)
        // The "show_examples_fr" key controls the visibility of tvExamplePl.
        showExamplesPl = prefs.getBoolean("show_examples_fr", true)
        obscureSentences = prefs.getBoolean("obscure_sentences", true)
        showExamplesEn = prefs.getBoolean("show_examples_en", true)
        soundEnabled = settingsPrefs.getBoolean("enable_audio", true)

        btnTutorialInfo.visibility = if (globalSettingsPrefs.getBoolean("enable_tutorial", true)) View.VISIBLE else View.GONE

        // onResume reloads the session even right after onCreate. In review mode the saved review
        // stack and failed-word JSON are merged with the deck. Learn mode ignores both arguments
        // and reads its stack from prefs.
        isSessionComplete = false
        loadProgress(prefs.getString(sessionKeyPrefix + "reviewWordsStack", null), prefs.getString(sessionKeyPrefix + "failedWords", null))
        // The word is shown again without audio, so returning to the screen is silent.
        showCurrentWord(false)
        // This one delay times both the button flash and the advance to the next word.
        feedbackDelay = settingsPrefs.getInt("flash_delay", 500).toLong()
    }
    override fun onPause() {
        super.onPause()
        pausedTime = timeProvider.getCurrentTimeMillis()

        val now = timeProvider.getCurrentTimeMillis()
        statsManager.addActiveTime(now - lastAnswerTime)
        statsManager.save()

        // A finished session is not saved, so the keys cleared in moveToNextWord stay cleared.
        if (!isSessionComplete) {
            val editor = prefs.edit()
            editor.putString(sessionKeyPrefix + "stack", gson.toJson(stack))
            editor.putInt(sessionKeyPrefix + "stackSize", stack.size)
            editor.putInt(sessionKeyPrefix + "currentStackIndex", currentStackIndex)
            editor.putInt(sessionKeyPrefix + "nextWordIndex", nextWordIndex)
            editor.putString(sessionKeyPrefix + "failedWords", gson.toJson(sessionFailedWords))
            // The review items are stored only in review mode, because learn mode rebuilds nothing
            // from them.
            if (sessionMode == REVIEW_MODE_REVIEW) {
                editor.putString(sessionKeyPrefix + "reviewWordsStack", gson.toJson(reviewWordsStack))
            }
            editor.apply()
        }

        // Review items are merged back into the stored deck on every pause, even when the session
        // is not finished.
        if (sessionMode == REVIEW_MODE_REVIEW){
            saveReviewProgress()
        }
    }

    override fun onDestroy() {
        // Audio is shut down before the superclass tears the activity down.
        audioManager.shutdown()
        super.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putLong("PAUSED_TIME", pausedTime)
    }

    private fun loadTSV() {
        nounsList = WordRepository.getFullDataset(this, currentConfig).toMutableList()
    }

    // In learn mode a saved stack is restored as is. Otherwise the first stackSize words fill the
    // slots and the rest are null. For example, a 4-word dataset with stackSize 10 leaves slots 4
    // to 9 null, and nextWordIndex becomes 10, so every later replacement yields null.
    private fun loadProgress(reviewPrefsString: String? = null, initialFailedSetJson: String? = null) {
        if (sessionMode == REVIEW_MODE_REVIEW){
            loadReviewDeckForSession(reviewPrefsString, initialFailedSetJson)
            return
        }

        val stackJson = prefs.getString(sessionKeyPrefix + "stack", null)

        if (stackJson != null) {
            val type = object : TypeToken<MutableList<WordItem?>>() {}.type
            stack = gson.fromJson(stackJson, type)
            currentStackIndex = prefs.getInt(sessionKeyPrefix + "currentStackIndex", 0)
            nextWordIndex = prefs.getInt(sessionKeyPrefix + "nextWordIndex", stackSize)
        } else {
            stack = MutableList(stackSize) { if (it < nounsList.size) nounsList[it] else null }
            currentStackIndex = 0
            nextWordIndex = stackSize
        }
    }

    // With a null slot nothing is drawn and all gender buttons are disabled, which keeps
    // checkAnswer from being triggered on an empty slot.
    private fun showCurrentWord(playAudioOnShow: Boolean = true) {
        val currentWord = stack.getOrNull(currentStackIndex)

        if (currentWord != null) {
            tvWord.text = currentWord.word
            tvTranslation.text = currentWord.translation

            val useIndefinite = settingsPrefs.getBoolean("use_indefinite_articles", false)

            // Handle the displayed example sentence (obscured, indefinite/definite)
            if (obscureSentences) {
                var examplePlToShow = currentWord.examplePlObscured
                if (useIndefinite) {
                    val genderConfig = currentConfig.genders.find { it.id == currentWord.gender }
                    val indefiniteArticle = genderConfig?.indefiniteDisplayName
                    val definiteArticle = genderConfig?.displayName

                    if (!indefiniteArticle.isNullOrBlank() && !definiteArticle.isNullOrBlank()) {
                        val indefiniteCharacter = indefiniteArticle.first().toString().uppercase(Locale.ROOT) +"*"

                            examplePlToShow = "^${Pattern.quote(definiteArticle)}".toRegex(RegexOption.IGNORE_CASE)
                                .replaceFirst(currentWord.examplePlPlain, indefiniteCharacter)
                    }
                }
                tvExamplePl.text = examplePlToShow
            } else {
                tvExamplePl.text = currentWord.examplePlPlain
            }

            tvExampleEn.text = currentWord.exampleEn

            tvTranslation.visibility = if (showTranslation) View.VISIBLE else View.GONE
            tvExamplePl.visibility = if (showExamplesPl) View.VISIBLE else View.GONE
            tvExampleEn.visibility = if (showExamplesEn) View.VISIBLE else View.GONE

            // Buttons are re-enabled here because checkAnswer disables them while its feedback
            // runs.
            for (i in 0 until genderButtonContainer.childCount) {
                val button = genderButtonContainer.getChildAt(i)
                button.isEnabled = true
            }

            if (playAudioOnShow) {
                audioManager.playWord(currentWord.word)
            }
        } else {
            for (i in 0 until genderButtonContainer.childCount) {
                val button = genderButtonContainer.getChildAt(i)
                button.isEnabled = false
            }
        }

    }

    // --- QUIZ LOGIC ---

    private fun getButtonById(genderId: String): Button? {
        // We set the tag of the button to its gender ID in setupGenderButtons
        return genderButtonContainer.findViewWithTag(genderId)
    }

    // Tints the button, then restores the default tint after feedbackDelay. The restore runs in
    // lifecycleScope, so it is dropped if the activity is destroyed first.
    private fun flashButton(button: Button, colorResId: Int) {
        button.backgroundTintList = ContextCompat.getColorStateList(this, colorResId)
        lifecycleScope.launch {
            delay(feedbackDelay)
            button.backgroundTintList = ContextCompat.getColorStateList(this@StartActivity, R.color.button_default)
        }
    }

    // The answer is graded once, then all buttons stay disabled until the delayed advance. If a
    // correct answer masters the word, learn mode files it in the review deck and refills the
    // slot, and review mode reschedules the item and empties the slot. A wrong answer flashes both
    // the chosen button and the correct one.
    private fun checkAnswer(selectedGender: String) {
        val currentWord = stack.getOrNull(currentStackIndex) ?: return

        // --- Process Answer ---
        val result = sessionManager.processAnswer(selectedGender, currentWord)
        val feedbackButton = getButtonById(selectedGender)

        // --- Provide Immediate UI Feedback ---
        // Disable all buttons to prevent multiple clicks during the delay.
        for (i in 0 until genderButtonContainer.childCount) { genderButtonContainer.getChildAt(i).isEnabled = false }

        if (result.isCorrect) {
            currentStreakInRow = statsManager.getActiveStreak()
            feedbackButton?.let { flashButton(it, R.color.button_correct) }

            if (result.wordMastered) {
                if (sessionMode == REVIEW_MODE_NEW) {
                    // The word is filed in the review deck before its slot is overwritten with the
                    // next dataset word.
                    pushToReviewDeck(currentWord)
                    // --- REPLACE WITH NEW ---
                    replaceWordInStack(currentStackIndex) // Learn Mode: Push in a brand new word
                } else {
                    // --- RESET INTERVAL ---
                    updateReviewItemInterval(currentWord.word)
                    // --- REMOVE ---
                    stack[currentStackIndex] = null // Review Mode: Clear Slot
                }
            }
        } else {
            currentStreakInRow = 0 // Reset local streak display

            feedbackButton?.let { flashButton(it, R.color.button_incorrect) } // Flash selected as RED
            val correctButton = getButtonById(currentWord.gender)
            correctButton?.let { flashButton(it, R.color.button_correct) } // Flash correct as GREEN

            // A review failure is remembered for the session, so a later mastery of this word
            // resets its interval to 1. Resetting correctCount means the word must be earned
            // again.
            if (sessionMode == REVIEW_MODE_REVIEW) {
                sessionFailedWords.add(currentWord.word)
                currentWord.correctCount = 0 // Reset confidence
            }
        }
        // The streak is stored on every answer so it survives the activity being closed.
        prefs.edit().putInt("persistent_current_streak", currentStreakInRow).apply()

        // --- Show Streak Popup ---
        result.streakMessage?.let { message ->
            showStreakPopup(message)
        }

        statsManager.save()

        // --- Automatically move to next word after a delay ---
        lifecycleScope.launch {
            // The advance waits for the same delay as the flash. Because isSessionComplete is
            // checked after moveToNextWord, the buttons stay disabled once the set is finished.
            delay(feedbackDelay) // Time to see the flash AND read the streak message
            moveToNextWord() // Now, advance to the next word

            // Re-enable all buttons for the new word, if not finished
            if (!isSessionComplete) {
                for (i in 0 until genderButtonContainer.childCount) { genderButtonContainer.getChildAt(i).isEnabled = true }
            }
        }
    }

    // The interval doubles on a clean mastery and resets to 1 if the word failed this session. For
    // example, 4 becomes 8, 0 becomes 1, and a failed word with 8 becomes 1. The next date is
    // local midnight that many days ahead. Setting toReview to false keeps the item out of later
    // session decks, and the deck is saved at once.
    private fun updateReviewItemInterval(wordIdentifier: String) {
        val item = reviewWordsStack.find { it.word.word == wordIdentifier } ?: return

        val wasFailedInSession = sessionFailedWords.contains(wordIdentifier)

        // Apply normal interval progression or reset based on session failure
        if (wasFailedInSession) {
            // If failed in session, revert to shortest interval (1 day)
            item.reviewInterval = 1
        } else {
            item.reviewInterval = if (item.reviewInterval > 0) item.reviewInterval * 2 else 1
        }

        val calendar = Calendar.getInstance()
        calendar.add(Calendar.DAY_OF_YEAR, item.reviewInterval)
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        item.nextReviewDate = calendar.timeInMillis
        item.toReview = false

        saveReviewProgress()
    }

    private fun replaceWordInStack(index: Int) {
        // nextWordIndex only moves forward. Once it passes the end of the dataset, mastered slots
        // become null, so the stack drains until the session finishes.
        stack[index] = if (nextWordIndex < nounsList.size) {
            nounsList[nextWordIndex++] // New word from the main TSV list
        } else {
            null // If we run out of words, make it null.
        }
    }

    private fun moveToNextWord() {
        // Find the next non-null slot in the stack
        var foundNext = false
        // The scan starts after the current slot and wraps around, and i equal to stack.size
        // checks the current slot last. For example, with 3 slots and index 2, it checks 0, 1,
        // then 2. An empty stack skips the loop, so the modulo never divides by zero.
        for (i in 1..stack.size) {
            // Start search from the word *after* the one we just answered
            val nextIndex = (currentStackIndex + i) % stack.size
            if (stack[nextIndex] != null) {
                currentStackIndex = nextIndex
                foundNext = true
                showCurrentWord(false) // False to not play audio on subsequent word changes
                break
            }
        }

        // If no non-null word is found, the session is over.
        if (!foundNext) {
            tvWord.text = getString(R.string.finished_set)
            tvTranslation.visibility = View.GONE
            tvExamplePl.visibility = View.GONE
            tvExampleEn.visibility = View.GONE
            genderButtonContainer.visibility = View.GONE

            // Force final save for review mode
            if (sessionMode == REVIEW_MODE_REVIEW){
                saveReviewProgress()
            }

            // The flag is set before the keys are removed, so the following onPause does not write
            // them back.
            isSessionComplete = true
            // Clear the saved session state
            prefs.edit()
                .remove(sessionKeyPrefix + "stack")
                .remove(sessionKeyPrefix + "stackSize")
                .remove(sessionKeyPrefix + "currentStackIndex")
                .remove(sessionKeyPrefix + "nextWordIndex")
                .remove(sessionKeyPrefix + "failedWords")
                .remove(sessionKeyPrefix + "reviewWordsStack")
                .apply()
        }
    }

    // --- SRS AND REVIEW LOGIC ---

    private fun loadReviewDeckForSession(stackJson: String? = null, failedWordsSetJson: String? = null) {
        // Failed words are cleared only for a fresh deck. When resuming, they are replaced from
        // saved JSON below.
        if (stackJson == null) {
            sessionFailedWords.clear()
        }
        val todayTimeMillis = timeProvider.getCurrentTimeMillis()
        val deckMap = mutableMapOf<String, ReviewItem>()

        val savedDeck = DeckStorageManager.loadDeck(this, currentConfig)
        // An item is due when its next review time is at or before the current time.
        val itemsDue = savedDeck.filter { it.nextReviewDate <= todayTimeMillis }

        if (stackJson != null) {
            val type = object : TypeToken<List<ReviewItem>>() {}.type
            val persistentReviewList = gson.fromJson<List<ReviewItem>>(stackJson, type)
            // Saved session items go in first, so their in-progress state wins over the stored
            // copy of the same word.
            persistentReviewList.forEach { deckMap[it.word.word] = it } // Load current session state first

            // Load the secondary set (needed for final interval decision)
            if (failedWordsSetJson != null) {
                val setType = object : TypeToken<MutableSet<String>>() {}.type
                sessionFailedWords.clear()
                sessionFailedWords.addAll(gson.fromJson<MutableSet<String>>(failedWordsSetJson, setType))
            }
        }

        // Merge due items that are not already in the session deck
        itemsDue.forEach { dueItem ->
            val existingItem = deckMap[dueItem.word.word]
            // A due word not already in the session starts from zero correct answers and is marked
            // for review.
            if (existingItem == null) {
                // New items start with correctCount 0
                dueItem.word.correctCount = 0
                dueItem.failedInSession = false
                dueItem.toReview = true // Ensure it starts in the session
                deckMap[dueItem.word.word] = dueItem
            } else {
                // Preserve session state (correctCount, toReview status) and update due date
                existingItem.nextReviewDate = dueItem.nextReviewDate
                existingItem.reviewInterval = dueItem.reviewInterval
            }
        }

        // Items already mastered this session have toReview false and are left out. A resumed
        // session therefore holds only the words still pending.
        val sessionDeck = deckMap.values.filter { it.toReview }

        reviewWordsStack = sessionDeck.toMutableList()
        stack = reviewWordsStack.map { it.word }.toMutableList()
        stackSize = stack.size

        // The saved index is clamped to the new stack. For example, a saved 7 with 5 items becomes
        // 4, and an empty stack gives 0.
        currentStackIndex = prefs.getInt(sessionKeyPrefix + "currentStackIndex", 0)
            .coerceAtMost(stack.lastIndex.coerceAtLeast(0))

        nextWordIndex = stack.size

        // Only reshuffle if starting a fresh session
        if (stackJson == null) {
            // Only the word order in stack is shuffled. reviewWordsStack keeps its order, which is
            // fine because review items are always looked up by word.
            stack.shuffle()
        }
    }

    // Schedules the mastered word for local midnight tomorrow with interval 1. Any stored entry
    // for the same word is overwritten, so a re-learned word starts its schedule again.
    private fun pushToReviewDeck(masteredWord: WordItem) {
        val calendar = Calendar.getInstance()
        calendar.add(Calendar.DAY_OF_YEAR, 1)
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)

        val reviewItem = ReviewItem(
            word = masteredWord,
            nextReviewDate = calendar.timeInMillis,
            reviewInterval = 1
        )

        val currentDeck = DeckStorageManager.loadDeck(this, currentConfig)
        val updatedDeck = currentDeck.associateBy { it.word.word }.toMutableMap()
        updatedDeck[reviewItem.word.word] = reviewItem

        DeckStorageManager.saveDeck(this, langId, updatedDeck.values.toList())
        statsManager.logWordMastered()
    }

    // Session items replace stored entries with the same word, and every other stored entry is
    // kept. Nothing is written outside review mode.
    private fun saveReviewProgress() {
        if (sessionMode == REVIEW_MODE_REVIEW){
            val currentDeck = DeckStorageManager.loadDeck(this, currentConfig)
            val updatedDeck = currentDeck.associateBy { it.word.word }.toMutableMap()
            reviewWordsStack.forEach { updatedDeck[it.word.word] = it }

            DeckStorageManager.saveDeck(this, langId, updatedDeck.values.toList())
        }
    }

    private fun showStreakPopup(message: String) {
        if (!settingsPrefs.getBoolean("show_streak_popup", true)) return

        // The previous fade-out is cancelled so it cannot hide the new message early. The popup
        // slides in over 300 ms, stays for 2500 ms, then fades out and is hidden.
        streakPopupJob?.cancel() // Cancel any previous fade-out job
        tvStreakPopup.text = message
        tvStreakPopup.visibility = View.VISIBLE
        tvStreakPopup.alpha = 0f
        tvStreakPopup.translationY = -100f // Start off-screen
        tvStreakPopup.animate().alpha(1f).translationY(0f).setDuration(300).start()

        streakPopupJob = lifecycleScope.launch {
            delay(2500)
            tvStreakPopup.animate().alpha(0f).translationY(-100f).setDuration(300).withEndAction {
                tvStreakPopup.visibility = View.GONE
            }.start()
        }
    }
    // One button is built per configured gender. Its tag is the gender id, which getButtonById and
    // checkAnswer rely on. The article setting is read only here, in onCreate, so changing it
    // affects only a newly created activity.
    private fun setupGenderButtons(config: LanguageConfig) {
        genderButtonContainer.removeAllViews()
        val useIndefinite = settingsPrefs.getBoolean("use_indefinite_articles", false)

        config.genders.forEach { gender ->
            val button = Button(this).apply {
                text = if (useIndefinite && gender.indefiniteDisplayName != null) {
                    gender.indefiniteDisplayName
                } else {
                    gender.displayName
                }
                textSize = 20f
                isAllCaps = false
                tag = gender.id // CRITICAL: Set the tag for later identification
                backgroundTintList = ContextCompat.getColorStateList(context, R.color.button_default)
                setOnClickListener { checkAnswer(gender.id) }
            }

            val params = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                setMargins(0, 0, 0, UIUtils.dpToPx(8))
            }
            genderButtonContainer.addView(button, params)
        }
    }
}

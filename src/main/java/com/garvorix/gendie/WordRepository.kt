package com.garvorix.gendie

import android.content.Context
import android.view.View
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

object WordRepository {

    // Only one language is cached; the id says which, so a switch without clearCache still reloads.
    private var cachedLangId: String? = null
    private var cachedWords: List<WordItem> = emptyList()
    private var idsByWord: Map<String, Int> = emptyMap()

    /**
     * Synchronized because MainActivity loads the dataset on Dispatchers.IO while screens may read
     * it on the main thread. Callers change correctCount, so each gets its own copies of the words.
     */
    @Synchronized
    fun getFullDataset(context: Context, config: LanguageConfig): List<WordItem> {
        if (cachedLangId == config.id) return cachedWords.map { it.copy() }

        val lines = context.resources.openRawResource(config.datasetRes)
            .bufferedReader(Charsets.UTF_8).use { it.readLines() }
        // The first line is the column header. The id is the data line's position, which is also
        // the number of the word's recording in the audio pack.
        val words = lines.drop(1).filter { it.isNotBlank() }.mapIndexed { index, line ->
            val cols = line.split('\t')
            WordItem(
                id = index,
                word = cols[0],
                gender = cols.getOrElse(1) { "" },
                translation = cols.getOrElse(2) { "" },
                examplePlPlain = cols.getOrElse(3) { "" },
                examplePlObscured = cols.getOrElse(4) { "" },
                exampleEn = cols.getOrElse(5) { "" }
            )
        }

        cachedWords = words
        idsByWord = words.associate { it.word to it.id }
        cachedLangId = config.id
        return words.map { it.copy() }
    }

    @Synchronized
    fun clearCache() {
        cachedLangId = null
        cachedWords = emptyList()
        idsByWord = emptyMap()
    }

    /**
     * The number in word_<id>.ogg; null when the dataset is not loaded or lacks the word, so the
     * caller falls back to TTS.
     */
    @Synchronized
    fun getAudioIndex(word: String): Int? = idsByWord[word]

    /**
     * mSuf, fSuf and nSuf belong to config.genders[0], [1] and [2]. Each is a comma-separated list
     * of endings, where "consonant" stands for any final letter that is not one of config.vowels.
     */
    fun getPatternPracticeWords(
        context: Context,
        config: LanguageConfig,
        mSuf: String,
        fSuf: String,
        nSuf: String,
        exceptionsOnly: Boolean
    ): MutableList<WordItem> {
        val endingsByGender = listOf(mSuf, fSuf, nSuf).map { suffixes ->
            suffixes.split(',').map { it.trim().lowercase() }.filter { it.isNotEmpty() }
        }

        val matching = getFullDataset(context, config).filter { item ->
            val lowerWord = item.word.lowercase()
            config.genders.withIndex().any { (i, gender) ->
                // A normal level drills the nouns whose ending fits their own gender; an exception
                // level drills those whose ending belongs to another gender.
                val genderWanted = if (exceptionsOnly) gender.id != item.gender else gender.id == item.gender
                genderWanted && endingsByGender.getOrElse(i) { emptyList() }.any { endsWith(lowerWord, it, config.vowels) }
            }
        }

        // getFullDataset's items are already copies with no count. At most 60 words, because
        // PatternPracticeActivity's full bar is 300 = 60 words x 5 correct answers each.
        return matching.shuffled().take(60).toMutableList()
    }

    private fun endsWith(lowerWord: String, ending: String, vowels: String): Boolean {
        if (ending == "consonant") {
            val last = lowerWord.lastOrNull() ?: return false
            return last.isLetter() && last !in vowels
        }
        return lowerWord.endsWith(ending)
    }

    /**
     * With edge-to-edge the content draws under the system bars; padding by their insets keeps the
     * views clear of them.
     */
    fun applyEdgeToEdgeFix(view: View) {
        ViewCompat.setOnApplyWindowInsetsListener(view) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }
    }
}

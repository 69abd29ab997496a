/*
 * Saves a language's review deck as JSON in its "<id>_progress" preferences and rebuilds it from
 * the full word dataset. saveDeck flattens each ReviewItem into a SavedReviewItem. loadDeck parses
 * those items and attaches each one to a word from WordRepository, dropping entries that match no
 * word.
 */
package com.garvorix.gendie

import android.content.Context

object DeckStorageManager {
    fun saveDeck(context: Context,langId: String,deck: List<ReviewItem>) {
        val sp = context.getSharedPreferences("${langId}_progress",Context.MODE_PRIVATE)
        val saveList = deck.map { SavedReviewItem(
            it.word.id,
            it.word.word,
            it.nextReviewDate,
            it.reviewInterval,
            it.word.correctCount
        ) }
        val jsonStr = AppUtils.gson.toJson(saveList)

        sp.edit()
            .putString(PREF_REVIEW_DECK,jsonStr)
            .putInt("learnedCount",deck.size)
            .apply()
    }

    fun loadDeck(context: Context,config: LanguageConfig): MutableList<ReviewItem> {
        val sp = context.getSharedPreferences("${config.id}_progress",Context.MODE_PRIVATE)
        val json = sp.getString(PREF_REVIEW_DECK,"[]")
        val items = try {
            // The elvis turns a null parse result into an empty list.
            AppUtils.gson.fromJson(json,Array<SavedReviewItem>::class.java)?.toList() ?: emptyList()
        } catch (e: Exception) {
            // Malformed JSON gives an empty deck instead of throwing.
            return mutableListOf()
        }
        if (items.isEmpty()) return mutableListOf()

        val allWords = WordRepository.getFullDataset(context,config)
        val wordsById = allWords.associateBy { it.id }
        // associateBy keeps the last word for a duplicate key.
        val wordsByString = allWords.associateBy { it.word }

        val deck = mutableListOf<ReviewItem>()
        for (s in items) {
            // Try matching by ID first, then by word string
            val w = if (s.wordIndex != null) wordsById[s.wordIndex] else wordsByString[s.wordId]
            if (w != null) {
                // Writes the saved count onto the dataset word before it is wrapped.
                w.correctCount = s.correctCount
                // Every loaded item starts with failedInSession false and toReview true.
                deck.add(ReviewItem(w,s.nextReviewDate,s.reviewInterval,failedInSession = false,toReview = true))
            }
        }
        return deck
    }
}

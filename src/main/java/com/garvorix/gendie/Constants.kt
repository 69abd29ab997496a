/*
 * Holds the preference keys, the default count and the review-mode codes shared across the app.
 */
package com.garvorix.gendie

const val DEFAULT_NOUN_COUNT = 10000
/**
 * Read from the shared "settings" file, while keys such as PREF_ENABLE_AUDIO are read from the
 * per-language "<id>_settings" file.
 */
const val PREF_CURRENT_LANG = "current_language"
const val PREF_LEARN_THRESHOLD = "learn_threshold"
const val PREF_REVIEW_THRESHOLD = "review_threshold"
const val PREF_FLASH_DELAY = "flash_delay"
const val PREF_OBSCURE_SENTENCES = "obscure_sentences"
const val PREF_SHOW_EXAMPLES_PL = "show_examples_fr" // Shares its key with PREF_SHOW_EXAMPLES_FR
const val PREF_SHOW_EXAMPLES_FR = "show_examples_fr"
const val PREF_SHOW_EXAMPLES_EN = "show_examples_en"
const val PREF_SHOW_TRANSLATION = "show_translation"
/**
 * Stored in "<id>_progress" as a JSON array by DeckStorageManager.
 */
const val PREF_REVIEW_DECK = "review_deck"
const val PREF_ENABLE_AUDIO = "enable_audio"
const val PREF_AUDIO_USE_LL = "audio_use_ll"
const val PREF_AUDIO_USE_TTS = "audio_use_tts"
const val PREF_SHOW_STREAK_POPUP = "show_streak_popup"

/**
 * A review mode is one of these two codes, 0 or 1.
 */
const val REVIEW_MODE_NEW = 0
const val REVIEW_MODE_REVIEW = 1

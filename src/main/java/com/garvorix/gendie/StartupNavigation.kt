package com.garvorix.gendie

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Handles initial app launch routing based on study queue state.
 *
 * It reads the SharedPreferences for saved review progress to determine
 * if there are any "due" cards waiting for review.
 *
 * - If cards are due: Navigate to [SessionActivity] to continue the review.
 * - If deck is clear: Navigate to [StartActivity] to show the main menu.
 *
 * @param context The context for SharedPreferences access.
 * @param activeConfig The current language to determine which save slot to check.
 * @param timeProvider Used to evaluate "due" dates against the current time.
 * @param onNavigate Callback that performs the navigation on the main thread.
 */
suspend fun navigateOnStartup(
    context: Context,
    activeConfig: LanguageConfig,
    timeProvider: TimeProvider,
    onNavigate: (Class<*>) -> Unit
) {
    // 1. Load the saved study deck for the active language.
    val prefs = context.getSharedPreferences("${activeConfig.id}_progress", Context.MODE_PRIVATE)
    // getString returns a platform type, so the elvis still guarantees parseable JSON. A missing
    // key yields an empty array, which counts as a clear deck.
    val reviewDeckJson = prefs.getString("review_deck", "[]") ?: "[]"

    // Read once so every card is compared against the same instant.
    val now = timeProvider.getCurrentTimeMillis()
    
    // 2. Filter the deck to find cards whose next_review_date has already passed.
    val dueCount = try {
        val savedDeck: Array<SavedReviewItem>? = AppUtils.gson.fromJson(reviewDeckJson, Array<SavedReviewItem>::class.java)
        // Gson can return null for empty input, which counts as zero. Using <= means a card due
        // exactly now is due.
        savedDeck?.count { it.nextReviewDate <= now } ?: 0
    } catch (e: Exception) {
        // Corrupt or unreadable saved JSON routes to the start menu instead of failing startup.
        0
    }

    // 3. Direct Routing: due cards go to the session, otherwise to the start menu.
    val nextActivity = if (dueCount > 0) {
        SessionActivity::class.java // Cards due -> resume review
    } else {
        StartActivity::class.java // Clear deck -> go to menu
    }

    // onNavigate is always invoked on the main thread, whatever dispatcher the caller used.
    withContext(Dispatchers.Main) {
        onNavigate(nextActivity)
    }
}

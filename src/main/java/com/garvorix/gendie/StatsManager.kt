package com.garvorix.gendie

import android.content.Context
import java.time.Instant
import java.time.ZoneId

/**
 * Keys and types must stay as they are: backup import (SettingsActivity.applyMapToPrefs) restores
 * a number's type from its key name, so "total_score" comes back as Long and "active_minutes" as
 * Float. Values are kept in memory and only reach "<langId>_stats" through save().
 */
class StatsManager(
    private val context: Context,
    private val langId: String,
    private val timeProvider: TimeProvider = RealTimeProvider()
) {
    private val prefs = context.getSharedPreferences("${langId}_stats", Context.MODE_PRIVATE)

    private var totalAnswers = prefs.getInt("total_answers", 0)
    private var totalScore = prefs.getLong("total_score", 0L)
    // Run of correct answers, kept across sessions
    private var activeStreak = prefs.getInt("active_streak", 0)
    // Days in a row with at least one answer
    private var streakCount = prefs.getInt("streak_count", 0)
    // Local epoch day of the last answer; -1 means never
    private var lastPracticeDate = prefs.getLong("last_practice_date", -1L)
    private var activeMinutes = prefs.getFloat("active_minutes", 0f)
    private var masteredCount = prefs.getInt("mastered_count", 0)
    private val firstUseTime: Long

    init {
        // Written at once, so the cards-per-day average keeps its start even if this instance is
        // never saved.
        if (!prefs.contains("first_use_time")) {
            prefs.edit().putLong("first_use_time", timeProvider.getCurrentTimeMillis()).apply()
        }
        firstUseTime = prefs.getLong("first_use_time", timeProvider.getCurrentTimeMillis())
    }

    /**
     * Returns the points for this answer. The score uses the streak including this answer, so the
     * 10th correct answer in a row is the first one counted double.
     */
    fun addAnswerResult(isCorrect: Boolean): Int {
        totalAnswers++
        val points = if (isCorrect) {
            activeStreak++
            SessionManager.calculateScore(activeStreak)
        } else {
            activeStreak = 0
            0
        }
        totalScore += points

        val today = todayEpochDay()
        streakCount = when (lastPracticeDate) {
            today -> streakCount
            today - 1 -> streakCount + 1
            else -> 1
        }
        lastPracticeDate = today
        return points
    }

    fun getActiveStreak(): Int = activeStreak

    fun getTotalScore(): Long = totalScore

    fun getTotalAnswers(): Int = totalAnswers

    // DeckStorageManager keeps this count with the deck, in the progress file.
    fun getLearnedCount(): Int =
        context.getSharedPreferences("${langId}_progress", Context.MODE_PRIVATE).getInt("learnedCount", 0)

    /**
     * The first day counts as a whole day, so words mastered on the day of install are not divided
     * by zero.
     */
    fun getCardsPerDay(): Float {
        val days = (todayEpochDay() - toEpochDay(firstUseTime) + 1).coerceAtLeast(1)
        return masteredCount.toFloat() / days
    }

    fun getStreakCount(): Int = streakCount

    // A day with no answer between the last practice and yesterday breaks the day streak.
    fun checkAndResetStreak() {
        if (lastPracticeDate < todayEpochDay() - 1) {
            streakCount = 0
        }
    }

    fun addActiveTime(ms: Long) {
        activeMinutes += ms / 60000f
    }

    fun logWordMastered() {
        masteredCount++
    }

    fun save() {
        prefs.edit()
            .putInt("total_answers", totalAnswers)
            .putLong("total_score", totalScore)
            .putInt("active_streak", activeStreak)
            .putInt("streak_count", streakCount)
            .putLong("last_practice_date", lastPracticeDate)
            .putFloat("active_minutes", activeMinutes)
            .putInt("mastered_count", masteredCount)
            .putLong("first_use_time", firstUseTime)
            .apply()
    }

    private fun todayEpochDay(): Long = toEpochDay(timeProvider.getCurrentTimeMillis())

    // Local calendar days, so the streak turns over at the user's midnight rather than UTC's.
    private fun toEpochDay(millis: Long): Long =
        Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()).toLocalDate().toEpochDay()
}

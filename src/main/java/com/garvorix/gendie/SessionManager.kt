/*
 * Grades one answer per call by comparing the chosen gender with the word's gender. It records the
 * result in StatsManager and updates the word's correctCount in place. It then returns an
 * AnswerResult with a mastery flag and an optional streak message. The stats are updated before
 * the streak is read, so the message reflects this answer.
 */
package com.garvorix.gendie

class SessionManager(
    private val stats: StatsManager,
    private val threshold: Int
) {
    fun processAnswer(selectedGender: String, currentWord: WordItem): AnswerResult {
        val isCorrect = selectedGender == currentWord.gender

        val statsResult = stats.addAnswerResult(isCorrect)

        var mastered = false
        if (isCorrect) {
            // Mutates the caller's WordItem. With threshold 3, the third correct answer since the
            // last wrong one marks the word mastered, because a wrong answer resets the count to
            // 0.
            currentWord.correctCount++
            if (currentWord.correctCount >= threshold) {
                mastered = true
            }
        } else {
            currentWord.correctCount = 0
        }

        val streakMessage = getStreakMessage(stats.getActiveStreak())

        return AnswerResult(isCorrect, mastered, streakMessage, statsResult)
    }

    private fun getStreakMessage(streak: Int): String? {
        // Matches only exact values, so each message appears once, when the streak reaches it; a
        // streak of 11 gives null.
        return when (streak) {
            10 -> "Wow! 10 in a row! (Score x2)"
            20 -> "Amazing, 20 in a row! (Score x4)"
            50 -> "Fantastic 50 in a row! (Score x8)"
            100 -> "Incredible 100!"
            else -> null
        }
    }

    companion object {
        // StatsManager scores every answer with this rule, so it lives here beside the streak
        // messages that announce its multipliers.
        internal fun calculateScore(streak: Int): Int {
            // Each tier doubles the base of 5; for example, a streak of 25 scores 20 and a streak
            // of 9 scores 5.
            return when {
                streak >= 50 -> 5 * 8
                streak >= 20 -> 5 * 4
                streak >= 10 -> 5 * 2
                else -> 5
            }
        }
    }
}

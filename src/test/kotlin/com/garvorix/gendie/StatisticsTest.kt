/*
 * Robolectric tests for the statistics screen and the StatsManager behind it. Figures come from
 * prefs such as de_progress, fr_stats and pl_stats, from decks saved by DeckStorageManager, and
 * from a review stack kept in progress prefs. Tests either play real sessions through
 * StartActivity with the answer helper or write those values directly, then open
 * StatisticsActivity and read its labels. The streak test injects a TimeProvider so each answer
 * can be dated on a chosen epoch day.
 */
package com.garvorix.gendie

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.LocalDate
import java.time.ZoneId

@RunWith(RobolectricTestRunner::class)
class StatisticsTest {
    @After
    fun tearDown() = resetStatics()

    /**
     * The language must be stored before the activity is built, because the screen reads
     * current_language as it starts.
     */
    private fun openStats(lang: String): StatisticsActivity {
        prefs("settings").edit().putString("current_language", lang).commit()
        return Robolectric.buildActivity(StatisticsActivity::class.java).setup().get()
    }

    private fun text(a: StatisticsActivity, id: Int) = a.findViewById<TextView>(id).text.toString()

    @Test
    fun statisticsButtonShowsTheFiguresOfAnswersGiven() {
        prefs("settings").edit().putString("current_language", "de").commit()
        // Both thresholds are set to 1, so each right answer learns a word and each later right
        // answer counts as a review.
        prefs("de_progress").edit().putInt("learn_threshold", 1).putInt("review_threshold", 1).commit()
        val learn = Robolectric.buildActivity(StartActivity::class.java).setup()
        // Three right answers and one wrong one make four answers in the learn session. The review
        // adds a fifth, which gives "Total answers: 5".
        repeat(3) { answer(learn.get(), "de") }
        answer(learn.get(), "de", right = false)
        learn.pause().stop().destroy()
        // The three learned cards fall due at interval 8; one right review answer takes one to 16.
        val deck = DeckStorageManager.loadDeck(app, LanguageManager.GERMAN)
        deck.forEach { it.nextReviewDate = 0; it.reviewInterval = 8 }
        DeckStorageManager.saveDeck(app, "de", deck)
        // SESSION_MODE 1 starts a review session over the cards made due above.
        val review = Robolectric.buildActivity(StartActivity::class.java, Intent().putExtra("SESSION_MODE", 1)).setup()
        answer(review.get(), "de")
        review.pause().stop().destroy()

        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.btnStats).performClick()
        // The stats screen is built from the intent the Stats button started, so it is reached as
        // a user would reach it.
        val stats = Robolectric.buildActivity(StatisticsActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        assertEquals(listOf("20", "Words learned: 3", "Completion: 6.8%", "Cards per day: 3.0", "Total answers: 5",
            "Day streak: 1", "Mastered: 1 of 3 (33.3%)"), // 3 of 44 nouns
            listOf(R.id.tvStatsTotalScore, R.id.tvLearned, R.id.tvCompletion, R.id.tvCardsPerDay, R.id.tvTotalAnswers,
                R.id.tvStreak, R.id.tvMastery).map { text(stats, it) })
        assertEquals(ContextCompat.getColor(stats, R.color.german_black),
            (stats.findViewById<View>(R.id.languageStrip).background as ColorDrawable).color)

        stats.findViewById<View>(R.id.btnTutorialInfo).performClick()
        val tutorial = app.resources.openRawResource(R.raw.tutorial_stats).reader().use { it.readText() }
        assertEquals(tutorial, (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(android.R.id.message)!!.text.toString())
    }

    @Test
    fun dayStreakIsKeptAdvancedAndResetAcrossDays() {
        var day = 20_000L
        // Each call returns noon on epoch day `day` in the local zone, so the day changes only
        // when the test sets it.
        val clock = object : TimeProvider {
            override fun getCurrentTimeMillis() =
                LocalDate.ofEpochDay(day).atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        }
        // A new StatsManager is built for each answer, so the streak must survive through save and
        // the prefs. It is not kept in memory.
        fun answerOn(d: Long) = StatsManager(app, "pl", clock).run {
            day = d; addAnswerResult(true); save(); getStreakCount()
        }
        // The first answer starts the streak at 1, a second answer on the same day keeps it at 1,
        // and the next day raises it to 2. After a two-day gap it starts over at 1.
        assertEquals(listOf(1, 1, 2, 1), listOf(20_000L, 20_000L, 20_001L, 20_003L).map(::answerOn))
        day = 20_005
        // By day 20005 the last answer is two days old, so checkAndResetStreak drops the streak to
        // 0.
        assertEquals(0, StatsManager(app, "pl", clock).apply { checkAndResetStreak() }.getStreakCount())

        // The screen checks the stored date on resume and saves the reset before showing it.
        val today = LocalDate.now().toEpochDay()
        val stored = prefs("fr_stats")
        stored.edit().putLong("last_practice_date", today - 1).putInt("streak_count", 4).commit()
        assertEquals("Day streak: 4", text(openStats("fr"), R.id.tvStreak))
        stored.edit().putLong("last_practice_date", today - 2).commit()
        assertEquals("Day streak: 0", text(openStats("fr"), R.id.tvStreak))
        assertEquals(0, stored.getInt("streak_count", -1))
    }

    @Test
    fun cardsPerDayCountsMasteredWordsOverDaysSinceFirstUseTheFirstDayWhole() {
        // First use is set to the start of the day three days ago. The first day is counted whole,
        // so 6 mastered divided by 4 days shows 1.5.
        val firstUse = LocalDate.now().minusDays(3).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
        prefs("pl_stats").edit().putLong("first_use_time", firstUse).putInt("mastered_count", 6).commit()
        assertEquals("Cards per day: 1.5", text(openStats("pl"), R.id.tvCardsPerDay))
    }

    @Test
    fun masteryCountsTheUnsavedReviewSessionOverTheStoredDeck() {
        var stats = openStats("pl")
        // With no deck saved, both figures are 0 and the percentages are 0.0 instead of failing on
        // a zero divide.
        assertEquals(listOf("Completion: 0.0%", "Mastered: 0 of 0 (0.0%)"), listOf(R.id.tvCompletion, R.id.tvMastery).map { text(stats, it) })

        val (dom, kot) = WordRepository.getFullDataset(app, LanguageManager.POLISH).filter { it.word in setOf("dom", "kot") }
        // Of the two saved cards, only the one built with 16 counts as mastered, which gives 1 of
        // 2.
        DeckStorageManager.saveDeck(app, "pl", listOf(ReviewItem(dom, 0, 16), ReviewItem(kot, 0, 4)))
        assertEquals("Mastered: 1 of 2 (50.0%)", text(openStats("pl"), R.id.tvMastery))
        // An unsaved review stack holding kot with 16 overrides the deck's copy of kot, so both
        // cards now count as mastered.
        prefs("pl_progress").edit()
            .putString("review_reviewWordsStack", AppUtils.gson.toJson(listOf(ReviewItem(kot, 0, 16)))).commit()
        stats = openStats("pl")
        assertEquals("Mastered: 2 of 2 (100.0%)", text(stats, R.id.tvMastery))
        assertEquals(100, stats.findViewById<com.google.android.material.progressindicator.LinearProgressIndicator>(R.id.progressMastery).progress)
    }
}

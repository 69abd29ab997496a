/*
 * Follows the gender-learning session through StartActivity, SessionActivity and
 * navigateOnStartup, using Polish nouns and a review deck stored by DeckStorageManager. In
 * learning, nouns cycle until one has three right answers in a row; it then moves into the deck
 * with interval 1, due at the next midnight. In review, a mastered card's interval doubles and a
 * failed card's resets to 1. Scores grow with the streak, progress is saved on pause and cleared
 * when a set is used up, and the hub and startup routing depend on which deck cards are due.
 */
package com.garvorix.gendie

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.time.LocalDate
import java.time.ZoneId

@RunWith(RobolectricTestRunner::class)
class SessionFlowTest {
    @After
    fun tearDown() = resetStatics()

    private val pl = LanguageManager.POLISH
    /**
     * Looks the noun up in the full dataset for the config; first throws if it is absent.
     */
    private fun word(w: String, cfg: LanguageConfig = pl) = WordRepository.getFullDataset(app, cfg).first { it.word == w }
    /**
     * Start of the local day that many days from today, the form a scheduled nextReviewDate takes.
     */
    private fun midnight(days: Long) =
        LocalDate.now().plusDays(days).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
    private fun deck() = DeckStorageManager.loadDeck(app, pl).associateBy { it.word.word }
    /**
     * Replaces the Polish deck; each pair gives a word its next review time and interval, with
     * correctCount preset to 3.
     */
    private fun due(vararg items: Pair<String, Pair<Long, Int>>) = DeckStorageManager.saveDeck(app, "pl",
        items.map { (w, d) -> ReviewItem(word(w).copy(correctCount = 3), d.first, d.second) })

    private fun start(mode: Int? = null): ActivityController<StartActivity> = Robolectric.buildActivity(
        StartActivity::class.java, Intent(app, StartActivity::class.java).apply { mode?.let { putExtra("SESSION_MODE", it) } }).setup()
    private fun <T : android.app.Activity> T.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * Gender buttons are found by their tag, which is the gender id, such as "ten".
     */
    private fun StartActivity.button(g: String) = findViewById<View>(R.id.genderButtonContainer).findViewWithTag<Button>(g)
    private fun StartActivity.tint(g: String) = button(g).backgroundTintList!!.defaultColor
    private fun color(id: Int) = ContextCompat.getColor(app, id)
    /**
     * A finished set hides the gender buttons, which the loops use as their stop condition.
     */
    private fun StartActivity.finished() = findViewById<View>(R.id.genderButtonContainer).visibility == View.GONE

    /** Clicks the current word's gender (or another one) and lets the flash and the move run. */
    private fun StartActivity.answer(right: Boolean = true) = answer(this, "pl", right)

    private fun startButtonOpens(): String {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<Button>(R.id.btnStart).performClick()
        return shadowOf(main).nextStartedActivity.component!!.className
    }

    @Test
    fun startWithoutDueCardOpensLearningOnFirstNounAndFlashesAnswers() {
        assertEquals(StartActivity::class.java.name, startButtonOpens())
        val a = start().get()
        assertEquals(listOf("dom", "house", "T** dom jest duż*.", "This house is big."),
            listOf(R.id.tvWord, R.id.tvTranslation, R.id.tvExamplePl, R.id.tvExampleEn).map { a.text(it) })
        assertEquals(listOf("Ten", "Ta", "To"), pl.genders.map { a.button(it.id).text.toString() })

        a.button("ta").performClick() // dom is "ten"
        // A wrong pick turns red, the right button turns green, and the buttons are locked.
        assertEquals(color(R.color.button_incorrect), a.tint("ta"))
        assertEquals(color(R.color.button_correct), a.tint("ten"))
        assertFalse(a.button("ten").isEnabled)
        // After the 500 ms flash, the colours reset and the next noun appears.
        advance(500)
        assertEquals(color(R.color.button_default), a.tint("ten"))
        assertEquals("kobieta", a.text(R.id.tvWord))
        a.button("ta").performClick()
        assertEquals(color(R.color.button_correct), a.tint("ta"))
        // The wrong answer scored 0 and this right one scored 5.
        assertEquals(5L, prefs("pl_stats").getLong("total_score", -1))
    }

    @Test
    fun threeRightInARowMoveWordToReviewDeckWrongResetsAndStreakScoresAndPopups() {
        val a = start().get()
        val popup = a.findViewById<TextView>(R.id.tvStreakPopup)
        // Ten right answers in a row show the popup and double the score.
        repeat(10) { a.answer() }
        assertEquals(View.VISIBLE, popup.visibility)
        assertEquals("Wow! 10 in a row! (Score x2)", popup.text.toString())
        prefs("pl_settings").edit().putBoolean("show_streak_popup", false).commit()
        repeat(10) { a.answer() } // 20 in a row, popup switched off
        assertEquals(View.GONE, popup.visibility)
        // Twenty answers cover ten nouns twice each, so none has three right answers yet.
        assertTrue(deck().isEmpty())

        assertEquals("dom", a.answer()) // third right answer in a row
        // dom's third right answer moves it in with interval 1, due at the next midnight, and
        // counts it as learned.
        assertEquals(mapOf("dom" to (midnight(1) to 1)), deck().mapValues { it.value.nextReviewDate to it.value.reviewInterval })
        assertEquals(1, prefs("pl_progress").getInt("learnedCount", 0))
        // The wrong answer resets kobieta's run.
        assertEquals("kobieta", a.answer(false))
        repeat(8) { a.answer() }
        // The other eight nouns reach three, giving nine deck cards.
        assertEquals(9, deck().size)
        assertFalse("kobieta" in deck())
        // The next unseen nouns took the freed slots, then kobieta needs three more.
        assertEquals(listOf("kot", "kobieta"), listOf(a.answer(), a.answer()))
        assertFalse("kobieta" in deck())
        // 9 x 5, 10 x 10 (from 10 in a row), 2 x 20 (from 20), wrong 0, 9 x 5, 1 x 10
        val stats = prefs("pl_stats")
        assertEquals(45L + 100 + 40 + 45 + 10, stats.getLong("total_score", 0))
        // The run after the wrong answer is 9 + 1 = 10.
        assertEquals(10, stats.getInt("active_streak", 0))
        // 20 + 1 + 1 + 8 + 2 answers.
        assertEquals(32, stats.getInt("total_answers", 0))
    }

    @Test
    fun resumedDrillCountsDoNotCountInLearning() {
        // A drill has already given kobieta four right answers in pattern level pl_2.
        prefs("types_progress").edit().putString("pl_words_pl_2", """[{"uid":1,"id":"kobieta","c":4}]""").commit()
        val drill = Robolectric.buildActivity(PatternPracticeActivity::class.java,
            Intent(app, PatternPracticeActivity::class.java).putExtra("LEVEL_ID", "pl_2")).setup().get()
        assertEquals("kobieta", drill.text(R.id.tvWord))
        val a = start().get()
        repeat(20) { a.answer() } // two right answers each
        // kobieta's drill count did not carry over, or it would have reached three here.
        assertTrue(deck().isEmpty())
        a.answer()
        a.answer()
        // Third right answers move dom and then kobieta, like any other noun.
        assertEquals(setOf("dom", "kobieta"), deck().keys)
    }

    @Test
    fun learningResumesInPlaceAndUsedUpDatasetFinishesAndClearsSession() {
        // A threshold of 1 learns each noun on its first right answer.
        prefs("pl_progress").edit().putInt("learn_threshold", 1).commit()
        val first = start()
        repeat(3) { first.get().answer() }
        assertEquals("mężczyzna", first.get().text(R.id.tvWord))
        first.pause().stop().destroy()

        val a = start().get()
        // A new activity instance resumes at the same noun.
        assertEquals("mężczyzna", a.text(R.id.tvWord))
        val total = WordRepository.getFullDataset(app, pl).size
        var n = 3
        while (!a.finished()) { a.answer(); n++ }
        // With one answer per noun, the answer count equals the dataset size.
        assertEquals(total, n)
        assertEquals(app.getString(R.string.finished_set), a.text(R.id.tvWord))
        assertEquals(total, prefs("pl_progress").getInt("learnedCount", 0))
        // The learn_ session keys are removed once the set is finished; only the threshold setting
        // stays.
        assertFalse(prefs("pl_progress").all.keys.any { it.startsWith("learn_") && it != "learn_threshold" })
    }

    @Test
    fun dueCardOpensHubWithCountsEnabledButtonsAndTutorial() {
        val now = System.currentTimeMillis()
        // One card past due and one due tomorrow.
        due("dom" to (now - 1000 to 1), "kobieta" to (now + 86_400_000 to 2))
        prefs("pl_stats").edit().putLong("total_score", 70).commit()
        assertEquals(SessionActivity::class.java.name, startButtonOpens())

        val c = Robolectric.buildActivity(SessionActivity::class.java).setup()
        val hub = c.get()
        val total = WordRepository.getFullDataset(app, pl).size
        // The two deck cards are not counted as new, and only the past-due one counts for review.
        assertEquals(listOf("New cards: ${total - 2}", "Cards to review: 1", "Score: 70"),
            listOf(R.id.tvNewCardsCount, R.id.tvReviewCardsCount, R.id.tvTotalScore).map { hub.text(it) })
        val learn = hub.findViewById<Button>(R.id.btnLearnNewCards)
        val review = hub.findViewById<Button>(R.id.btnReviewCurrentCards)
        assertTrue(learn.isEnabled && review.isEnabled)
        review.performClick()
        val next = shadowOf(hub).nextStartedActivity
        assertEquals(StartActivity::class.java.name, next.component!!.className)
        // The review button opens StartActivity in mode 1, the review mode that start(1) uses
        // below.
        assertEquals(1, next.getIntExtra("SESSION_MODE", 0))

        hub.findViewById<View>(R.id.btnTutorialInfo).performClick()
        val tutorial = app.resources.openRawResource(R.raw.tutorial_session).bufferedReader().readText()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The dialog shows the raw tutorial text exactly.
        assertEquals(tutorial, dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        dialog.dismiss()

        // More learned than the dataset holds gives 0, never below; no due card disables review.
        due("kobieta" to (now + 86_400_000 to 2))
        prefs("pl_progress").edit().putInt("learnedCount", total + 5).commit()
        // Resuming refreshes the counts from the changed deck and progress.
        c.pause().resume()
        assertEquals("New cards: 0", hub.text(R.id.tvNewCardsCount))
        assertEquals("Cards to review: 0", hub.text(R.id.tvReviewCardsCount))
        assertFalse(learn.isEnabled || review.isEnabled)
    }

    @Test
    fun reviewMasteryDoublesIntervalFailureResetsToOneAndPauseResumes() {
        val now = System.currentTimeMillis()
        val later = now + 5 * 86_400_000L
        val iv = mapOf("dom" to 2, "kobieta" to 4)
        due("dom" to (now - 1000 to 2), "kobieta" to (now to 4), "dziecko" to (later to 1))
        val c = start(1)
        val a = c.get()
        // Right, wrong, then right until done: two right answers (review_threshold) master a card.
        val first = a.answer()
        val failed = a.answer(false)
        // The first card comes back after the failure, and its second right answer masters it.
        assertEquals(first, a.answer())
        var n = 3
        while (!a.finished()) {
            // Checks state after the fourth answer: the failed card has one right answer since
            // failing, one short of the two needed.
            if (n == 4) {
                c.pause()
                assertEquals(iv[failed], deck().getValue(failed).reviewInterval) // saved on pause, not yet mastered
                assertEquals(1, deck().getValue(failed).word.correctCount)
                c.resume()
                assertEquals(failed, a.text(R.id.tvWord))
            }
            a.answer(); n++
        }
        // Five answers: right, wrong, right, then two right answers for the failed card.
        assertEquals(5, n)
        val d = deck()
        // The mastered card's interval doubles, dom from 2 to 4 or kobieta from 4 to 8, and it is
        // due that many midnights ahead.
        val firstInterval = iv.getValue(first) * 2
        assertEquals(firstInterval to midnight(firstInterval.toLong()), d.getValue(first).let { it.reviewInterval to it.nextReviewDate })
        // The failed card restarts at interval 1, due at the next midnight.
        assertEquals(1 to midnight(1), d.getValue(failed).let { it.reviewInterval to it.nextReviewDate })
        // dziecko was not due, so it is left untouched.
        assertEquals(1 to later, d.getValue("dziecko").let { it.reviewInterval to it.nextReviewDate })
        assertEquals(app.getString(R.string.finished_set), a.text(R.id.tvWord))
        // Session keys other than the deck are cleared at the end.
        assertFalse(prefs("pl_progress").all.keys.any { it.startsWith("review_") && it != "review_deck" })

        // Review resumes at the saved index (review_currentStackIndex) of the restored deck.
        due("dom" to (now - 1000 to 2), "kobieta" to (now - 1000 to 4))
        val r = start(1)
        r.get().answer()
        r.pause()
        // One answer moves the index to 1, which is saved on pause.
        assertEquals(1, prefs("pl_progress").getInt("review_currentStackIndex", 0))
        r.resume()
        // Index 1 of the restored deck is kobieta, so the deck order dom, kobieta is kept.
        assertEquals("kobieta", r.get().text(R.id.tvWord))
    }

    @Test
    fun navigateOnStartupRoutesByDueCardsAndUnreadableJson() {
        val now = System.currentTimeMillis()
        fun route(): String? {
            var got: Class<*>? = null
            // Runs navigateOnStartup on the main dispatcher with a fixed clock and captures the
            // class it routes to.
            MainScope().launch { navigateOnStartup(app, pl, object : TimeProvider {
                override fun getCurrentTimeMillis() = now }) { got = it } }
            shadowOf(android.os.Looper.getMainLooper()).idle()
            return got?.simpleName
        }
        assertEquals("StartActivity", route())
        due("dom" to (now + 1 to 1))
        // A card due one millisecond later is not yet due.
        assertEquals("StartActivity", route())
        due("dom" to (now to 1))
        // A card due exactly now counts as due and routes to the hub.
        assertEquals("SessionActivity", route())
        prefs("pl_progress").edit().putString("review_deck", "{not json").commit()
        // An unreadable deck routes to learning instead of failing.
        assertEquals("StartActivity", route())
    }

    @Test
    fun frenchIndefiniteArticlesShowLetterAndStarUnlessNotObscured() {
        prefs("settings").edit().putString("current_language", "fr").commit()
        prefs("fr_settings").edit().putBoolean("use_indefinite_articles", true).commit()
        val c = start()
        val a = c.get()
        assertEquals("jour", a.text(R.id.tvWord))
        // With indefinite articles, the example hides the rest of the article but keeps its first
        // letter, so "Un" becomes "U*".
        assertEquals("U* jour se lève.", a.text(R.id.tvExamplePl))
        assertEquals(listOf("Un", "Une"), listOf("le", "la").map { a.button(it).text.toString() })
        prefs("fr_progress").edit().putBoolean("obscure_sentences", false).commit()
        // With obscuring turned off, pause and resume render the sentence in full, with the
        // definite article.
        c.pause().resume()
        assertEquals("Le jour se lève.", a.text(R.id.tvExamplePl))
    }
}

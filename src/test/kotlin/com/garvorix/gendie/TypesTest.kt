/*
 * Robolectric tests for the types feature, covering the list of ending-pattern levels and the
 * drill that practises one level. The list is reached through MainActivity's Types button, and a
 * drill is opened from the intent a list row starts. Level progress lives in types_progress under
 * keys that join the language with the level id, such as done, streaks, words and index entries.
 * The tests seed or read those keys to check the list bars, resuming and completion. Drill answers
 * go through the shared answer helper, which moves the clock past the flash.
 */
package com.garvorix.gendie

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.view.children
import com.google.android.material.progressindicator.LinearProgressIndicator
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class TypesTest {
    @After
    fun tearDown() = resetStatics()

    /**
     * A getter, so each use opens the prefs again instead of holding one instance.
     */
    private val tp get() = prefs("types_progress")

    /** MainActivity's Types button, as a user taps it. */
    private fun openList(lang: String): Activity {
        prefs("settings").edit().putString("current_language", lang).commit()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.btnTypes).performClick()
        return Robolectric.buildActivity(TypesListActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
    }

    private fun rows(list: Activity) = list.findViewById<ViewGroup>(R.id.llLevelsContainer).children.toList()

    /**
     * Tapping row i makes the list start the drill. That started intent is then built into a live
     * activity.
     */
    private fun openLevel(list: Activity, i: Int): Activity {
        rows(list)[i].performClick()
        return Robolectric.buildActivity(PatternPracticeActivity::class.java, shadowOf(list).nextStartedActivity).setup().get()
    }

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()
    private fun bar(a: Activity) = a.findViewById<LinearProgressIndicator>(R.id.sessionProgress).progress
    private fun listBars(list: Activity) = rows(list).map { it.findViewById<LinearProgressIndicator>(R.id.progressLevel).progress }

    @Test
    fun listShowsEachLevelWithItsProgressAndOpensTheDrill() {
        // Level 1 is marked done. Level 2 has two nouns at streak 5, which adds up to 10 toward
        // its bar.
        tp.edit().putBoolean("pl_done_pl_1", true).putString("pl_streaks_pl_2", """{"woda":5,"kawa":5}""").commit()
        val list = openList("pl")
        // The expected titles and descriptions come from the same raw metadata the list is built
        // from.
        val levels = app.resources.openRawResource(R.raw.types_metadata_pl).reader()
            .use { AppUtils.gson.fromJson(it, Array<PatternLevel>::class.java) }
        assertEquals(levels.map { it.title }, rows(list).map { it.findViewById<TextView>(R.id.tvLevelTitle).text.toString() })
        assertEquals(levels.map { it.description }, rows(list).map { it.findViewById<TextView>(R.id.tvLevelDesc).text.toString() })
        assertEquals(listOf(100, 3, 0, 0), listBars(list)) // done; 10 x 100 / 300

        list.findViewById<View>(R.id.btnTypesTutorial).performClick()
        val tutorial = app.resources.openRawResource(R.raw.tutorial_types).reader().use { it.readText() }
        assertEquals(tutorial, (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(android.R.id.message)!!.text.toString())

        rows(list)[3].performClick()
        val intent = shadowOf(list).nextStartedActivity
        assertEquals(PatternPracticeActivity::class.java.name, intent.component!!.className)
        // The fourth row carries its level id and the endings for each gender as extras. IS_EXC
        // marks it as the exceptions level.
        assertEquals(listOf("pl_4", "consonant", "a", "o,e,ę,um"), listOf("LEVEL_ID", "M_SUF", "F_SUF", "N_SUF").map { intent.getStringExtra(it) })
        assertTrue(intent.getBooleanExtra("IS_EXC", false))
    }

    @Test
    fun drillShowsALevelNounAndFlashesTheAnswer() {
        val drill = openLevel(openList("de"), 0) // Feminine: -ung, -heit, -keit
        val word = text(drill, R.id.tvWord)
        assertTrue(word, word.endsWith("ung") || word.endsWith("heit") || word.endsWith("keit"))
        // The drill shows the noun's translation, its obscured Polish-field example and its
        // English example.
        val item = WordRepository.getFullDataset(app, LanguageManager.GERMAN).first { it.word == word }
        assertEquals(listOf(item.translation, item.examplePlObscured, item.exampleEn),
            listOf(R.id.tvTranslation, R.id.tvExamplePl, R.id.tvExampleEn).map { text(drill, it) })
        val buttons = drill.findViewById<ViewGroup>(R.id.genderButtonContainer).children.map { it as Button }.toList()
        assertEquals(listOf("Der", "Die", "Das"), buttons.map { it.text.toString() })

        // The shown noun is from the feminine level, so "Der" is wrong. It is tinted incorrect,
        // "Die" is tinted correct, and the other button is disabled while the flash runs.
        buttons[0].performClick()
        fun tint(b: Button) = b.backgroundTintList!!.defaultColor
        fun color(res: Int) = ContextCompat.getColor(drill, res)
        assertEquals(listOf(color(R.color.button_incorrect), color(R.color.button_correct)), listOf(tint(buttons[0]), tint(buttons[1])))
        assertFalse(buttons[2].isEnabled)
        // After the 500 ms flash the tints and enabled states are reset and a new noun is shown.
        advance(500)
        assertEquals(color(R.color.button_default), tint(buttons[0]))
        assertTrue(buttons[2].isEnabled)
        assertNotEquals(word, text(drill, R.id.tvWord))
    }

    @Test
    fun levelAndExceptionsLevelPickNounsByEnding() {
        // Endings are passed as comma-separated lists. An empty list means that gender gives no
        // pattern.
        fun pick(lang: String, m: String, f: String, n: String, exc: Boolean) = WordRepository
            .getPatternPracticeWords(app, LanguageManager.getLanguage(lang), m, f, n, exc).map { it.word }.toSet()
        // A normal level returns the nouns that fit the pattern, and the exceptions level returns
        // those that break it.
        assertEquals(setOf("dom", "dzień", "samochód", "kot", "chleb", "stół", "telefon", "pies", "brat", "pokój", "kraj"),
            pick("pl", "consonant", "", "", false))
        assertEquals(setOf("noc", "rzecz", "miłość", "twarz", "sól", "mysz", "mężczyzna", "tata", "kierowca"),
            pick("pl", "consonant", "a", "o,e,ę,um", true))
        assertEquals(setOf("Ei", "Tor", "Baum", "Moment", "Papagei"),
            pick("de", "ling,ig,or,ismus", "ung,heit,keit,schaft,ion,tät,ei,ie", "chen,lein,ment,um", true))
    }

    @Test
    fun resumedDrillWhoseSavedNounLeftTheDatasetShowsARecoveredNoun() {
        // The saved queue starts with a noun not in the dataset and the saved index is 1. The
        // resumed drill must still show Zeitung.
        tp.edit().putString("de_words_de_1", """[{"id":"Gone","c":0},{"id":"Zeitung","c":2}]""").putInt("de_index_de_1", 1).commit()
        assertEquals("Zeitung", text(openLevel(openList("de"), 0), R.id.tvWord))
    }

    /**
     * German level 1 has 5 nouns. One right round, a wrong answer on the first noun, then right
     * answers: the others leave after 4 more, the first needs 5, so 21 in all.
     */
    @Test
    fun nounsLeaveAfterFiveInARowProgressIsSavedResumedAndCompletedLevelRunsEndless() {
        var drill = openLevel(openList("de"), 0)
        repeat(5) { answer(drill, "de") }
        // Five right answers add 500 points out of 300 per noun, and integer division makes that
        // bar 1.
        assertEquals(1, bar(drill)) // 5 x 100 / 300
        val first = text(drill, R.id.tvWord)
        answer(drill, "de", right = false)
        // A wrong answer sets that noun's saved streak back to 0 and moves on to another noun.
        assertTrue(tp.getString("de_streaks_de_1", null)!!.contains("\"$first\":0"))
        assertNotEquals(first, text(drill, R.id.tvWord))

        repeat(10) { answer(drill, "de") }
        // Ten right answers in a row show the score-doubling popup.
        assertEquals("Wow! 10 in a row! (Score x2)", text(drill, R.id.tvStreakPopup))
        repeat(10) { answer(drill, "de") }
        assertEquals(first, text(drill, R.id.tvWord))
        assertEquals(8, bar(drill)) // 4 x 5 + 4
        drill.finish()

        // The list reads the saved streaks, so it shows the same 8 as the drill did.
        var list = openList("de")
        assertEquals(8, listBars(list)[0])
        drill = openLevel(list, 0)
        // The resumed drill goes on with the one noun still short of five in a row.
        assertEquals(first, text(drill, R.id.tvWord))
        answer(drill, "de")
        // That noun's fifth right answer completes the level. The level is marked done and its
        // saved word queue is removed.
        assertEquals(drill.getString(R.string.level_completed), text(drill, R.id.tvWord))
        assertTrue(tp.getBoolean("de_done_de_1", false))
        assertNull(tp.getString("de_words_de_1", null))

        list = openList("de")
        assertEquals(100, listBars(list)[0])
        drill = openLevel(list, 0)
        // A completed level shows a full bar and keeps serving nouns. It saves no word queue for
        // them.
        assertEquals(100, bar(drill))
        val word = text(drill, R.id.tvWord)
        answer(drill, "de")
        assertNotEquals(word, text(drill, R.id.tvWord))
        assertNull(tp.getString("de_words_de_1", null))
    }
}

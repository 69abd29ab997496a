/*
 * Robolectric tests for the settings screen and for the screens its choices reach. Each test seeds
 * SharedPreferences, opens activities through the open helper, and drives views with clicks, key
 * events and dialog picks. It then checks the stored values and what the next screen shows.
 * Per-language values live in files named after the language code, such as fr_progress and
 * fr_settings, while the shared settings file holds current_language and tutorial_shown.
 * Main-looper time only moves when a test calls advance, so delayed flashes run exactly when
 * asserted.
 */
package com.garvorix.gendie

import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.text.Html
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import com.google.android.material.materialswitch.MaterialSwitch
import com.google.android.material.slider.Slider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @After
    fun tearDown() {
        // Each controller is wound down inside runCatching, so one that fails on pause, stop or
        // destroy does not keep the rest from closing or skip resetStatics.
        opened.forEach { runCatching { it.pause().stop().destroy() } }
        resetStatics()
    }

    /**
     * Filled by open. Every activity a test builds through it is torn down after the test,
     * including ones that were later recreated.
     */
    private val opened = mutableListOf<ActivityController<*>>()
    /**
     * setup drives the activity through create, start and resume to visible. The controller is
     * returned, so a test can later fetch a recreated instance with get.
     */
    private fun <T : Activity> open(c: Class<T>, i: Intent? = null) = Robolectric.buildActivity(c, i).also { opened += it }.setup()
    /**
     * Shadows track the most recently shown dialog, so this returns whichever AlertDialog the last
     * click opened. The cast fails if it was another dialog type.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    /**
     * Reads the plain message of the latest AlertDialog, which is where the tutorial texts appear.
     */
    private fun message() = dialog().findViewById<TextView>(android.R.id.message)!!.text.toString()
    /**
     * The raw resource is read fully as text, so it can be compared with what a dialog renders.
     */
    private fun raw(res: Int) = app.resources.openRawResource(res).bufferedReader().use { it.readText() }
    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()
    private fun Activity.sw(id: Int) = findViewById<MaterialSwitch>(id)
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Activity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    /**
     * The row view comes from the list's own adapter, and performItemClick fires the dialog's item
     * listener as a real tap on position i would.
     */
    private fun pick(d: AlertDialog, i: Int) = d.listView.let { it.performItemClick(it.adapter.getView(i, null, it), i, i.toLong()) }

    @Test
    fun settingsChangesReachTheNextLearningSession() {
        // French is made current before the settings screen opens, so every edit below goes to the
        // fr_ prefix files.
        prefs("settings").edit().putString("current_language", "fr").commit()
        prefs("fr_stats").edit().putInt("active_streak", 9).commit()
        val s = open(SettingsActivity::class.java).get()
        // These are the defaults for a fresh language: learn threshold 3, review threshold 2 and a
        // 0.5 s feedback delay.
        assertEquals(listOf("3", "2", "Feedback delay: 0.5 s"),
            listOf(s.text(R.id.etLearnThreshold), s.text(R.id.etReviewThreshold), s.text(R.id.tvFlashDelayLabel)))
        s.findViewById<EditText>(R.id.etLearnThreshold).setText("1")
        s.findViewById<EditText>(R.id.etReviewThreshold).setText("4")
        // One right-arrow key step on the slider raises the delay by 0.1 s, from 0.5 to 0.6. This
        // is stored as 600 ms in fr_settings.
        s.findViewById<Slider>(R.id.sliderFlashDelay).onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT))
        assertEquals("Feedback delay: 0.6 s", s.text(R.id.tvFlashDelayLabel))
        // Each switch is toggled once from its default. The next screen then hides the
        // translation, the English example and the tutorial button, and shows indefinite articles,
        // so the "le" button reads "Un".
        for (id in listOf(R.id.cbShowTranslation, R.id.cbShowExamplesEn, R.id.cbUseIndefinite, R.id.cbShowStreakPopup, R.id.cbEnableTutorial)) s.click(id)
        // Text changes are saved as they happen, with no save button, so the edit of 4 is already
        // in fr_progress.
        assertEquals(4, prefs("fr_progress").getInt("review_threshold", 0))
        assertEquals(600, prefs("fr_settings").getInt("flash_delay", 0))

        val st = open(StartActivity::class.java).get()
        assertEquals("jour", st.text(R.id.tvWord))
        assertFalse(st.shown(R.id.tvTranslation) || st.shown(R.id.tvExampleEn) || st.shown(R.id.btnTutorialInfo))
        assertEquals("U* jour se lève.", st.text(R.id.tvExamplePl))
        val buttons = st.findViewById<android.view.ViewGroup>(R.id.genderButtonContainer)
        assertEquals("Un", (buttons.findViewWithTag<Button>("le")).text.toString())
        buttons.findViewWithTag<Button>("le").performClick()
        // With the learn threshold set to 1, this single answer is enough to count the word as
        // learned.
        assertEquals(1, prefs("fr_progress").getInt("learnedCount", 0))
        // With the delay saved as 600 ms, the word is still shown at 599 ms and changes only at
        // 600 ms.
        advance(599)
        assertEquals("jour", st.text(R.id.tvWord))
        advance(1)
        assertEquals("maison", st.text(R.id.tvWord))
        // The streak popup switch was turned off above, so no popup is shown after the answer.
        assertFalse(st.shown(R.id.tvStreakPopup))
    }

    @Test
    fun thresholdsClampAndSwitchesFollowTheirRules() {
        // No language is set, so Polish is the default and values go to pl_progress and
        // pl_settings.
        val s = open(SettingsActivity::class.java).get()
        val learn = s.findViewById<EditText>(R.id.etLearnThreshold)
        val saved = { prefs("pl_progress").getInt("learn_threshold", -1) }
        // Thresholds are clamped to the range 1 to 50. Typing 75 rewrites the field to 50, and 0
        // becomes 1, with the clamped value saved.
        learn.setText("75"); assertEquals("50" to 50, learn.text.toString() to saved())
        learn.setText("0"); assertEquals("1" to 1, learn.text.toString() to saved())
        // Empty or non-numeric text is ignored, so the last saved value, 1, stays.
        for (t in listOf("", "abc")) learn.setText(t)
        assertEquals(1, saved())
        s.findViewById<EditText>(R.id.etReviewThreshold).setText("75")
        assertEquals("50" to 50, s.text(R.id.etReviewThreshold) to prefs("pl_progress").getInt("review_threshold", -1))

        // For Polish the obscure-sentences switch is shown and the indefinite-article switch is
        // hidden. Turning off the examples switch then hides the obscure switch as well.
        assertTrue(s.shown(R.id.cbObscureSentences))
        assertFalse(s.shown(R.id.cbUseIndefinite))
        s.click(R.id.cbShowExamplesFr)
        assertFalse(s.shown(R.id.cbObscureSentences))

        // Turning audio off hides both source switches, and turning it on again brings them back.
        s.click(R.id.cbEnableAudio)
        assertFalse(s.shown(R.id.cbAudioUseTTS) || s.shown(R.id.cbAudioUseLL))
        s.click(R.id.cbEnableAudio)
        assertTrue(s.shown(R.id.cbAudioUseTTS) && s.shown(R.id.cbAudioUseLL))
        // TTS is turned off first, so turning off LL as well would leave no source. The screen
        // keeps LL checked and shows a snackbar.
        s.click(R.id.cbAudioUseTTS)
        s.onUserInteraction()
        s.click(R.id.cbAudioUseLL)
        // Running posted work lets the switch revert to checked before it is read.
        advance(0)
        assertTrue(s.sw(R.id.cbAudioUseLL).isChecked)
        val p = prefs("pl_settings")
        // Audio stays on, TTS is saved off and LL stays on.
        assertEquals(listOf(false, true, true), listOf(p.getBoolean("audio_use_tts", true), p.getBoolean("audio_use_ll", true), p.getBoolean("enable_audio", false)))
        assertEquals("One source must be active", s.text(com.google.android.material.R.id.snackbar_text))

        prefs("settings").edit().putString("current_language", "ru").commit()
        // For Russian the examples switch is checked, and neither the obscure switch nor the
        // indefinite switch is shown.
        val ru = open(SettingsActivity::class.java).get()
        assertTrue(ru.sw(R.id.cbShowExamplesFr).isChecked)
        assertFalse(ru.shown(R.id.cbObscureSentences) || ru.shown(R.id.cbUseIndefinite))
    }

    @Test
    fun themeChoiceIsSavedForTheLanguageAndReopensSettingsAtTheSameScroll() {
        val s = open(SettingsActivity::class.java).get()
        assertTrue(s.findViewById<android.widget.RadioButton>(R.id.rbLight).isChecked)
        val sv = s.findViewById<ScrollView>(R.id.settingsScrollView)
        // The scroll is moved first so the test can show that the restarted screen comes back at
        // the same offset.
        sv.scrollTo(0, 300)
        val y = sv.scrollY
        assertTrue(y > 0)
        // A theme choice is saved per language, applied app-wide through AppCompatDelegate, and
        // the screen finishes and starts itself again.
        s.click(R.id.rbDark)
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, prefs("pl_settings").getInt("night_mode", 0))
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        assertTrue(s.isFinishing)
        val next = shadowOf(s).nextStartedActivity
        assertEquals(SettingsActivity::class.java.name, next.component!!.className)
        // The restart intent is replayed as given. Once posted work runs, the new screen must show
        // the dark choice and scroll back to the saved offset.
        val again = open(SettingsActivity::class.java, next).get()
        advance(0)
        assertTrue(again.findViewById<android.widget.RadioButton>(R.id.rbDark).isChecked)
        assertEquals(y, again.findViewById<ScrollView>(R.id.settingsScrollView).scrollY)
        // Only the Polish file got the value, so each language keeps its own theme.
        assertFalse(prefs("fr_settings").contains("night_mode"))
    }

    @Test
    fun settingsButtonsOpenTheirScreensAndDialogs() {
        val s = open(SettingsActivity::class.java).get()
        s.click(R.id.btnReminderSettings)
        assertEquals(ReminderSettingsActivity::class.java.name, shadowOf(s).nextStartedActivity.component!!.className)
        // The licenses and privacy texts are raw HTML, shown in tvLicenses as rendered by
        // Html.fromHtml in compact mode.
        for ((id, res) in listOf(R.id.btnLicenses to R.raw.licenses, R.id.btnPrivacyPolicy to R.raw.privacy_policy)) {
            s.click(id)
            assertEquals(Html.fromHtml(raw(res), Html.FROM_HTML_MODE_COMPACT).toString(),
                dialog().findViewById<TextView>(R.id.tvLicenses)!!.text.toString())
        }
        s.click(R.id.btnSocials)
        val link = dialog().findViewById<TextView>(R.id.tvDiscordLink)!!
        val url = s.getString(R.string.discord_invite_link)
        // A tap shows a loading toast and starts a view intent for the invite link. A long press
        // copies the same link to the clipboard and shows a toast.
        link.performClick()
        assertEquals(s.getString(R.string.loading_link), ShadowToast.getTextOfLatestToast())
        assertEquals(url, shadowOf(s).nextStartedActivity.dataString)
        link.performLongClick()
        assertEquals(s.getString(R.string.link_copied), ShadowToast.getTextOfLatestToast())
        assertEquals(url, (s.getSystemService(ClipboardManager::class.java)).primaryClip!!.getItemAt(0).text.toString())
        s.click(R.id.btnRewatchTutorial)
        assertEquals(s.getString(R.string.watch_the_tutorial), dialog().findViewById<TextView>(R.id.tvTutorialLink)!!.text.toString())
    }

    @Test
    fun everyInfoButtonShowsItsScreensTutorial() {
        // Each screen is paired with the raw tutorial its info button must show word for word.
        val screens = listOf(SettingsActivity::class.java to R.raw.tutorial_settings, StartActivity::class.java to R.raw.tutorial_start,
            SessionActivity::class.java to R.raw.tutorial_session, StatisticsActivity::class.java to R.raw.tutorial_stats,
            ReminderSettingsActivity::class.java to R.raw.tutorial_notifications)
        for ((c, res) in screens) {
            open(c).get().click(R.id.btnTutorialInfo)
            assertEquals(raw(res), message())
        }
        // The types list uses its own tutorial button id.
        open(TypesListActivity::class.java).get().click(R.id.btnTypesTutorial)
        assertEquals(raw(R.raw.tutorial_types), message())
    }

    @Test
    fun languagePickerSwitchesToAnotherLanguageWithItsOwnNightMode() {
        prefs("settings").edit().putBoolean("tutorial_shown", true).commit()
        prefs("fr_settings").edit().putInt("night_mode", AppCompatDelegate.MODE_NIGHT_YES).commit()
        // Opened from a Polish reminder: its extra must not undo the switch when the screen is rebuilt.
        val c = open(MainActivity::class.java, Intent(app, MainActivity::class.java).putExtra("TARGET_LANG_ID", "pl"))
        val m = c.get()
        m.click(R.id.btnSwitchLanguage)
        val lv = dialog().listView
        // The picker lists five languages in a fixed order, with the current language (Polish)
        // checked.
        assertEquals(listOf("Polish", "French", "German", "Russian", "Hebrew"), (0 until lv.adapter.count).map { lv.adapter.getItem(it).toString() })
        assertEquals(0, lv.checkedItemPosition)
        // Picking the language already in use does nothing: no toast is shown and the activity is
        // not recreated.
        pick(dialog(), 0)
        assertNull(ShadowToast.getTextOfLatestToast())
        assertTrue(c.get() === m)

        m.click(R.id.tvCurrentLanguage)
        // The switch to French finishes off the main thread, so the test waits for its toast. Then
        // it checks that current_language, the French word data and the night mode stored in
        // fr_settings are all in effect.
        pick(dialog(), 1)
        idleUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(m.getString(R.string.switch_to_lang, "French"), ShadowToast.getTextOfLatestToast())
        assertEquals("fr", prefs("settings").getString("current_language", null))
        assertEquals(1, WordRepository.getAudioIndex("maison"))
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        // The activity was recreated, so the controller now returns a new instance showing French
        // and its strip color.
        val f = c.get()
        assertEquals("French", f.text(R.id.tvCurrentLanguage))
        assertEquals(f.getColor(R.color.french_blue), (f.findViewById<View>(R.id.languageStrip).background as ColorDrawable).color)
    }

    @Test
    fun myAppAppliesTheSavedLanguagesNightModeAtStart() {
        prefs("settings").edit().putString("current_language", "de").commit()
        prefs("de_settings").edit().putInt("night_mode", AppCompatDelegate.MODE_NIGHT_NO).commit()
        // Calling the application's onCreate again reads current_language and applies the night
        // mode stored for that language.
        app.onCreate()
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode())
    }

    @Test
    fun longPressOnThePractisedWordOpensTheWordMenu() {
        val st = open(StartActivity::class.java).get()
        // A long press on the word opens a menu titled with the word. Item 0 copies it and
        // confirms with a toast.
        st.findViewById<View>(R.id.tvWord).performLongClick()
        assertEquals("dom", dialog().findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        pick(dialog(), 0)
        assertEquals("Copied: dom", ShadowToast.getTextOfLatestToast())
        // The same menu on a pattern drill works the same way. Item 1 opens an en.wiktionary.org
        // page for the word, with the language name as the fragment.
        val drill = open(PatternPracticeActivity::class.java, Intent(app, PatternPracticeActivity::class.java)
            .putExtra("LEVEL_ID", "pl_2").putExtra("F_SUF", "a")).get()
        val word = drill.text(R.id.tvWord)
        drill.findViewById<View>(R.id.tvWord).performLongClick()
        pick(dialog(), 1)
        val u = shadowOf(drill).nextStartedActivity.data!!
        assertEquals(listOf("en.wiktionary.org", word, "Polish"), listOf(u.host, u.lastPathSegment, u.fragment))
    }
}

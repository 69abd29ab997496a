/*
 * Drives the app's launch path under Robolectric: the manifest's launcher intent is built into
 * MainActivity, whose header, colour strip and menu reflect the language stored in the "settings"
 * preferences. A TARGET_LANG_ID extra can switch that language. The first launch shows a welcome
 * dialog with a tutorial link, and a second launch must add no dialog, so the first-run flag
 * persists across activity instances. resetStatics after each test keeps stored state from leaking
 * into the next test.
 */
package com.garvorix.gendie

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @After
    fun tearDown() = resetStatics()

    @Test
    fun launcherIntentStartsMainActivityWithSavedLanguageAndWelcomeOnlyOnFirstRun() {
        // commit rather than apply, so the language is already on disk when MainActivity reads it
        // during setup.
        prefs("settings").edit().putString("current_language", "de").commit()
        assertTrue(app is MyApp)
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, launch.component!!.className)

        val first = Robolectric.buildActivity(MainActivity::class.java, launch).setup()
        val activity = first.get()
        assertEquals("German", activity.findViewById<TextView>(R.id.tvCurrentLanguage).text.toString())
        // The strip's colour is read through a ColorDrawable, so the German colour must be set as
        // a plain colour background.
        val strip = activity.findViewById<View>(R.id.languageStrip).background as ColorDrawable
        assertEquals(ContextCompat.getColor(activity, R.color.german_black), strip.color)
        val buttons = listOf(R.id.btnStart, R.id.btnTypes, R.id.btnSettings, R.id.btnStats)
            .map { activity.findViewById<Button>(it) }
        assertEquals(listOf("Start", "Noun types", "Settings", "Statistics"), buttons.map { it.text.toString() })
        assertTrue(buttons.all { it.isShown })

        val welcome = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(welcome.isShowing)
        assertEquals(activity.getString(R.string.watch_the_tutorial),
            welcome.findViewById<TextView>(R.id.tvTutorialLink)!!.text.toString())
        welcome.findViewById<View>(R.id.btnCloseTutorial)!!.performClick()
        first.pause().stop().destroy()

        // Counting shown dialogs before and after a second launch proves that no welcome appears
        // again, whichever dialog happened to be shown last.
        val shown = ShadowDialog.getShownDialogs().size
        Robolectric.buildActivity(MainActivity::class.java, launch).setup()
        assertEquals(shown, ShadowDialog.getShownDialogs().size)
    }

    @Test
    fun reminderLanguageExtraSwitchesLanguageAndAnUnknownIdIsIgnored() {
        fun open(id: String) = Robolectric.buildActivity(MainActivity::class.java,
            Intent(app, MainActivity::class.java).putExtra("TARGET_LANG_ID", id)).setup().get()
            .findViewById<TextView>(R.id.tvCurrentLanguage).text.toString()
        // "../x" names no language, so the screen stays on Polish; with "pl" as the default, this
        // only shows that nothing else was stored.
        assertEquals("Polish", open("../x"))
        assertEquals("pl", prefs("settings").getString("current_language", "pl"))
        assertEquals("French", open("fr"))
        // The null default makes this pass only if "fr" was really written.
        assertEquals("fr", prefs("settings").getString("current_language", null))
    }
}

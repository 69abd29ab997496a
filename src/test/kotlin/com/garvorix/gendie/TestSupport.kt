/*
 * Shared helpers for the Robolectric tests. They give the application and its prefs, reset static
 * state between tests, move the main looper's clock, wait for background work, and answer one
 * practice card.
 */
package com.garvorix.gendie

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.os.Looper
import androidx.appcompat.app.AppCompatDelegate
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * A getter, so each use returns the application of the test now running.
 */
internal val app: Application get() = RuntimeEnvironment.getApplication()

/**
 * Every prefs file a test reads or seeds is private to the application and opened by name.
 */
internal fun prefs(name: String): SharedPreferences = app.getSharedPreferences(name, Context.MODE_PRIVATE)

/**
 * Statics outlive a test in Robolectric's sandbox: the word cache, AppCompat's night mode and its
 * list of live activities, which a later night-mode change would otherwise try to recreate.
 */
internal fun resetStatics() {
    WordRepository.clearCache()
    // The delegate list is private, so it is reached by reflection and emptied in place.
    AppCompatDelegate::class.java.getDeclaredField("sActivityDelegates")
        .apply { isAccessible = true }.let { (it.get(null) as MutableCollection<*>).clear() }
    // The default night mode is restored, so a test that never sets one starts from following the
    // system.
    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
}

/** Advances the main looper's clock, running the flashes and delays that fall due. */
internal fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/** Waits for work on other threads (Dispatchers.IO) while running the main looper. */
internal fun idleUntil(done: () -> Boolean) {
    // A 10-second wall-clock limit, so a condition that never comes true ends the test instead of
    // hanging it.
    val end = System.currentTimeMillis() + 10_000
    while (!done() && System.currentTimeMillis() < end) {
        Thread.sleep(10)
        // Idling runs main-looper tasks posted by finished background work, which the condition
        // may be waiting on.
        shadowOf(Looper.getMainLooper()).idle()
    }
    // On timeout this throws IllegalStateException with the message "timed out".
    check(done()) { "timed out" }
}

/**
 * Taps the gender button (tag = gender id) for the word on a practice screen: its own gender, or
 * another one when [right] is false; then runs the flash and the move to the next word. Returns
 * the word answered.
 */
internal fun answer(a: android.app.Activity, lang: String, right: Boolean = true): String {
    val config = LanguageManager.getLanguage(lang)
    val word = a.findViewById<android.widget.TextView>(R.id.tvWord).text.toString()
    // The dataset entry with the shown word gives its right gender id. The first match is used if
    // a word appears twice.
    val gender = WordRepository.getFullDataset(app, config).first { it.word == word }.gender
    // A wrong answer takes the first gender of the language that differs from the right one.
    val tag = if (right) gender else config.genders.first { it.id != gender }.id
    a.findViewById<android.view.View>(R.id.genderButtonContainer).findViewWithTag<android.view.View>(tag).performClick()
    // 500 ms covers the default feedback delay of 0.5 s, so the next word is shown when this
    // returns.
    advance(500)
    return word
}

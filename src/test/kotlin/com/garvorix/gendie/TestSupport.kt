package com.garvorix.gendie

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.os.Looper
import androidx.appcompat.app.AppCompatDelegate
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

internal val app: Application get() = RuntimeEnvironment.getApplication()

internal fun prefs(name: String): SharedPreferences = app.getSharedPreferences(name, Context.MODE_PRIVATE)

/** Statics outlive a test in Robolectric's sandbox: the word cache and AppCompat's night mode. */
internal fun resetStatics() {
    WordRepository.clearCache()
    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
}

/** Advances the main looper's clock, running the flashes and delays that fall due. */
internal fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/** Waits for work on other threads (Dispatchers.IO) while running the main looper. */
internal fun idleUntil(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!done() && System.currentTimeMillis() < end) {
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idle()
    }
    check(done()) { "timed out" }
}

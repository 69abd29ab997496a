/*
 * Starts the app as the system would, resolving the launcher activity from the manifest, and
 * prints the resulting view tree with each view's class, id entry name and text.
 */
package com.garvorix.gendie

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The app's start under Robolectric (README: `mvn -q test -Dtest=LaunchApp`): MyApp, then the
 * manifest's launcher activity, as Android starts them; prints the screen's views. Its name keeps
 * it out of the normal test run.
 */
@RunWith(RobolectricTestRunner::class)
class LaunchApp {
    @Test
    fun launch() {
        val app = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(intent.component!!.className) as Class<out Activity>
        val activity = Robolectric.buildActivity(launcher, intent).setup().get()
        println("${app.javaClass.simpleName} started ${activity.javaClass.simpleName}")
        printViews(activity.window.decorView, "")
    }

    private fun printViews(view: View, indent: String) {
        // Views without an id have a non-positive id; runCatching covers ids that have no resource
        // entry.
        val id = if (view.id > 0) runCatching { view.resources.getResourceEntryName(view.id) }.getOrNull() else null
        val text = (view as? TextView)?.text?.let { " \"$it\"" } ?: ""
        // Views with neither an id name nor text are not printed, but their children are still
        // visited.
        if (id != null || text.isNotEmpty()) println("$indent${view.javaClass.simpleName}${id?.let { " #$it" } ?: ""}$text")
        // Each level is indented two spaces more than its parent.
        if (view is ViewGroup) for (i in 0 until view.childCount) printViews(view.getChildAt(i), "$indent  ")
    }
}

package com.garvorix.gendie

import android.app.Activity
import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog

object TutorialManager {

    /**
     * MainActivity calls this in every onCreate; the flag is set before the dialog shows, so a
     * recreated MainActivity (rotation, language switch) does not show the welcome again.
     */
    fun showDialogIfFirstRun(activity: Activity) {
        val prefs = activity.getSharedPreferences("settings", Context.MODE_PRIVATE)
        if (!prefs.getBoolean("tutorial_shown", false)) {
            prefs.edit().putBoolean("tutorial_shown", true).apply()
            showTutorialDialog(activity)
        }
    }

    fun showTutorialDialog(activity: Activity) {
        val view = activity.layoutInflater.inflate(R.layout.dialog_tutorial_popup, null)
        // The link lives in a raw file so it can change without touching the code.
        val link = activity.resources.openRawResource(R.raw.tutorial_link)
            .bufferedReader().use { it.readLine() ?: "" }.trim()
        UIUtils.setupLinkAction(activity, view.findViewById<TextView>(R.id.tvTutorialLink), link)

        val dialog = AlertDialog.Builder(activity)
            .setTitle(R.string.welcome)
            .setView(view)
            .create()
        view.findViewById<View>(R.id.btnCloseTutorial).setOnClickListener { dialog.dismiss() }
        dialog.show()
    }
}

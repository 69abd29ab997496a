/*
 * Confirms a successful import, then relaunches the main screen in a fresh task and ends the
 * process.
 */
package com.garvorix.gendie

import android.widget.Toast

suspend fun restartAfterImport(activity: SettingsActivity) {
    Toast.makeText(
        activity,
        R.string.import_success,
        Toast.LENGTH_SHORT
    ).show()

    // The one-second pause keeps the toast on screen before the task is torn down.
    kotlinx.coroutines.delay(1000)
    val restartIntent = android.content.Intent(
        activity.applicationContext,
        MainActivity::class.java
    )
    // NEW_TASK together with CLEAR_TASK drops the existing back stack, this settings screen
    // included.
    restartIntent.addFlags(
        android.content.Intent.FLAG_ACTIVITY_NEW_TASK or
                android.content.Intent.FLAG_ACTIVITY_CLEAR_TASK
    )
    activity.startActivity(restartIntent)
    // Kill the current process so the restored preferences are reloaded from scratch
    android.os.Process.killProcess(android.os.Process.myPid())
}

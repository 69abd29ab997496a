/*
 * Reschedules reminders for every language when the device finishes booting or the clock or time
 * zone changes. Other actions are only logged.
 */
package com.garvorix.gendie

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        Log.d("BootReceiver","Received system event: $action")
        
        if (action == Intent.ACTION_BOOT_COMPLETED || 
            action == "android.intent.action.QUICKBOOT_POWERON" ||
            action == Intent.ACTION_TIMEZONE_CHANGED ||
            action == Intent.ACTION_TIME_CHANGED) {
            
            Log.d("BootReceiver","Rescheduling reminders for all languages due to: $action")
            
            val languages = LanguageManager.ALL_LANGUAGES
            // Makes one scheduleReminder call for each entry in ALL_LANGUAGES, passing its id.
            for (lang in languages) {
                ReminderScheduler.scheduleReminder(context,lang.id)
            }
        }
    }
}

package com.garvorix.gendie

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import java.util.Calendar

/**
 * One alarm per language: the request code is the language's index in ALL_LANGUAGES, so each
 * language's alarm replaces only its own. ReminderReceiver schedules the next one when it fires.
 */
object ReminderScheduler {

    fun scheduleReminder(context: Context, langId: String) {
        val prefs = context.getSharedPreferences("${langId}_reminder_prefs", Context.MODE_PRIVATE)
        // day_0 is Monday and day_6 is Sunday, as ReminderSettingsActivity writes them.
        val days = BooleanArray(7) { prefs.getBoolean("day_$it", false) }
        val trigger = nextTriggerTime(
            prefs.getBoolean("enabled", false),
            days,
            prefs.getInt("hour", 9),
            prefs.getInt("minute", 0),
            Calendar.getInstance()
        )
        if (trigger == null) {
            cancelReminder(context, langId)
            return
        }

        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val pendingIntent = reminderIntent(context, langId)
        // From Android 12 exact alarms need a permission the user can revoke; an inexact alarm
        // still reminds, just a little late.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()) {
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, trigger, pendingIntent)
        } else {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, trigger, pendingIntent)
        }
    }

    fun cancelReminder(context: Context, langId: String) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarmManager.cancel(reminderIntent(context, langId))
    }

    /**
     * The first chosen weekday at hour:minute that is strictly after now, looking from today up to
     * the same weekday next week; null when reminders are off or no day is chosen.
     */
    internal fun nextTriggerTime(enabled: Boolean, days: BooleanArray, hour: Int, minute: Int, now: Calendar): Long? {
        if (!enabled || days.none { it }) return null

        for (offset in 0..7) {
            val candidate = (now.clone() as Calendar).apply {
                add(Calendar.DAY_OF_YEAR, offset)
                set(Calendar.HOUR_OF_DAY, hour)
                set(Calendar.MINUTE, minute)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
            }
            // Calendar counts Sunday as 1 and Monday as 2; this maps Monday to 0 and Sunday to 6.
            val dayIndex = (candidate.get(Calendar.DAY_OF_WEEK) + 5) % 7
            if (days[dayIndex] && candidate.after(now)) return candidate.timeInMillis
        }
        return null
    }

    internal fun requestCode(langId: String): Int =
        LanguageManager.ALL_LANGUAGES.indexOfFirst { it.id == langId }

    private fun reminderIntent(context: Context, langId: String): PendingIntent {
        val intent = Intent(context, ReminderReceiver::class.java).putExtra("LANG_ID", langId)
        return PendingIntent.getBroadcast(
            context,
            requestCode(langId),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }
}

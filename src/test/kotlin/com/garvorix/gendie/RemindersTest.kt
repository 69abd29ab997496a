/*
 * Covers per-language study reminders. ReminderSettingsActivity stores its choices in
 * "<lang>_reminder_prefs" and schedules through AlarmManager only once notifications are permitted
 * and a day is chosen. A fired alarm posts a notification and sets the next alarm, system
 * broadcasts reschedule every enabled language, and nextTriggerTime picks the next moment from a
 * given clock. Day flags use index 0 for Monday through 6 for Sunday, as the Sunday button writing
 * day_6 and the trigger table show.
 */
package com.garvorix.gendie

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.NotificationManager
import android.app.TimePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.widget.Button
import android.widget.TextView
import com.google.android.material.materialswitch.MaterialSwitch
import java.util.Calendar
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
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class RemindersTest {
    private val alarms get() = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @After
    fun tearDown() = resetStatics()

    /**
     * Enables reminders at 07:05 on the given day indices for one language.
     */
    private fun remind(lang: String, vararg days: Int) = prefs("${lang}_reminder_prefs").edit().apply {
        putBoolean("enabled", true).putInt("hour", 7).putInt("minute", 5)
        days.forEach { putBoolean("day_$it", true) }
    }.commit()

    @Test
    fun screenFromSettingsSavesChoicesAndSchedulesAfterPermission() {
        prefs("settings").edit().putString("current_language", "de").commit()
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        settings.findViewById<Button>(R.id.btnReminderSettings).performClick()
        // The intent SettingsActivity started is replayed to build the reminder screen, so it
        // opens for German, the current language.
        val a = Robolectric.buildActivity(ReminderSettingsActivity::class.java, shadowOf(settings).nextStartedActivity).setup().get()
        val p = prefs("de_reminder_prefs")
        assertEquals("German Reminders", a.findViewById<TextView>(R.id.tvTitle).text.toString())
        // Half alpha marks the time button as inactive while reminders are off.
        assertEquals(0.5f, a.findViewById<Button>(R.id.btnPickTime).alpha)

        val switch = a.findViewById<MaterialSwitch>(R.id.switchEnableReminders)
        // The permission request travels as an activity-for-result intent carrying the permission
        // names; the reply is built with the same names and one result per name.
        fun answer(result: Int) {
            val req = shadowOf(a).nextStartedActivityForResult.intent
            val names = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"
            assertEquals(Manifest.permission.POST_NOTIFICATIONS, req.getStringArrayExtra(names)!!.single())
            shadowOf(a).receiveResult(req, Activity.RESULT_OK, Intent().putExtra(names, req.getStringArrayExtra(names))
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", intArrayOf(result)))
            idle()
        }
        switch.performClick()
        answer(PackageManager.PERMISSION_DENIED)
        // A refusal leaves the switch off and stores enabled as false.
        assertFalse(switch.isChecked || p.getBoolean("enabled", true))
        assertTrue(alarms.scheduledAlarms.isEmpty())

        switch.performClick()
        answer(PackageManager.PERMISSION_GRANTED)
        assertEquals(1f, a.findViewById<Button>(R.id.btnPickTime).alpha)
        val snack = a.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)
        assertEquals("Permission granted. Reminders scheduled!", snack.text.toString())
        // Permission is granted, but no day is chosen, so nothing is scheduled yet.
        assertTrue(alarms.scheduledAlarms.isEmpty())

        a.findViewById<Button>(R.id.tbSun).performClick()
        // Choosing Sunday schedules the single alarm at once.
        assertEquals(1, alarms.scheduledAlarms.size)
        a.findViewById<Button>(R.id.btnPickTime).performClick()
        (ShadowDialog.getLatestDialog() as TimePickerDialog).apply {
            updateTime(7, 5)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        idle()
        assertTrue(p.getBoolean("day_6", false))
        assertEquals(listOf(7, 5), listOf(p.getInt("hour", 0), p.getInt("minute", 0)))
        assertEquals("Reminder time: 07:05", a.findViewById<TextView>(R.id.tvSelectedTime).text.toString())
        val at = Calendar.getInstance().apply { timeInMillis = alarms.scheduledAlarms.single().triggerAtTime }
        // With 07:05 picked, the alarm lands on the next Sunday at that time.
        assertEquals(listOf(Calendar.SUNDAY, 7, 5), listOf(at.get(Calendar.DAY_OF_WEEK), at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE)))

        switch.performClick()
        // Switching off cancels the alarm.
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }

    @Test
    fun firedAlarmPostsLanguageNotificationAndSetsTheNext() {
        // All seven days are set, so a next occurrence always exists.
        remind("fr", 0, 1, 2, 3, 4, 5, 6)
        ReminderScheduler.scheduleReminder(app, "fr")
        val first = alarms.scheduledAlarms.single()
        alarms.fireAlarm(first)
        idle()

        val nm = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        val n = nm.allNotifications.single()
        assertEquals(R.drawable.ic_stat_name, n.smallIcon.resId)
        assertTrue(shadowOf(n).contentText.contains("French"))
        // Opening the notification starts MainActivity with TARGET_LANG_ID, the extra that
        // switches the shown language at launch.
        val target = shadowOf(n.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, target.component!!.className)
        assertEquals("fr", target.getStringExtra("TARGET_LANG_ID"))
        // Firing sets a new alarm rather than leaving none; it is computed from the same moment,
        // so it gets the same trigger time.
        assertEquals(first.triggerAtTime, alarms.scheduledAlarms.single().triggerAtTime)
    }

    @Test
    fun bootAndClockChangesRescheduleEveryLanguage() {
        remind("pl", 0)
        remind("he", 3)
        // German has a day but no enabled flag, so it must not be scheduled.
        prefs("de_reminder_prefs").edit().putBoolean("day_2", true).commit()
        for (action in listOf(Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_TIME_CHANGED, Intent.ACTION_TIMEZONE_CHANGED)) {
            app.sendBroadcast(Intent(action))
            idle()
            // Each language's alarm is identified by the LANG_ID extra of its PendingIntent.
            assertEquals(setOf("pl", "he"), alarms.scheduledAlarms.map { shadowOf(it.operation).savedIntent.getStringExtra("LANG_ID") }.toSet())
            // Exactly two alarms after every broadcast: scheduling again replaces a language's
            // alarm instead of adding one.
            assertEquals(2, alarms.scheduledAlarms.size)
        }
    }

    @Test
    fun nextTriggerIsTheFirstChosenDayAndTimeStillAhead() {
        // Wednesday 10 January 2024, 10:00
        val now = Calendar.getInstance().apply { clear(); set(2024, Calendar.JANUARY, 10, 10, 0) }
        fun next(hour: Int, vararg days: Int, enabled: Boolean = true): String? {
            // Index d is set when d is among days; a null trigger is passed through as null.
            val t = ReminderScheduler.nextTriggerTime(enabled, BooleanArray(7) { it in days }, hour, 0, now) ?: return null
            val c = Calendar.getInstance().apply { timeInMillis = t }
            return "${c.get(Calendar.DAY_OF_MONTH)} ${c.get(Calendar.HOUR_OF_DAY)}"
        }
        // Wednesday (index 2) at 11:00 is still ahead of 10:00, so the trigger falls on the same
        // day.
        assertEquals("10 11", next(11, 2))
        // Wednesday is not chosen, and Friday (4) comes before Sunday (6), giving the 12th at
        // 9:00.
        assertEquals("12 9", next(9, 4, 6))
        assertEquals("14 9", next(9, 6))
        assertEquals("15 9", next(9, 0, 2))
        // 10:00 on Wednesday equals now, which does not count as ahead, so the trigger moves a
        // week on to the 17th.
        assertEquals("17 10", next(10, 2))
        // With no day chosen, or with reminders disabled, there is no trigger.
        assertNull(next(11))
        assertNull(next(11, 2, enabled = false))
    }
}

package com.garvorix.gendie

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat

/**
 * Fired by ReminderScheduler's alarm for one language: posts that language's reminder and sets
 * the alarm for the next chosen day, since each alarm fires only once.
 */
class ReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val langId = intent.getStringExtra("LANG_ID") ?: return
        val config = LanguageManager.getLanguage(langId)
        val requestCode = ReminderScheduler.requestCode(langId)

        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Creating an existing channel again is a no-op, so this is safe on every reminder.
        notificationManager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Reminders", NotificationManager.IMPORTANCE_DEFAULT)
        )

        // MainActivity reads TARGET_LANG_ID and switches to this language before opening.
        val openIntent = Intent(context, MainActivity::class.java)
            .putExtra("TARGET_LANG_ID", langId)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        val contentIntent = PendingIntent.getActivity(
            context,
            requestCode,
            openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(config.notificationIconRes)
            .setContentTitle("Gendie")
            .setContentText("Time to practise your ${config.displayName} genders!")
            .setAutoCancel(true)
            .setContentIntent(contentIntent)
            .build()
        // One notification id per language, so two languages' reminders do not replace each other.
        notificationManager.notify(requestCode, notification)

        ReminderScheduler.scheduleReminder(context, langId)
    }

    private companion object {
        const val CHANNEL_ID = "gendie_reminders"
    }
}

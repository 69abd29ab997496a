/*
 * Screen for setting up reminder notifications for the current language, with a master switch, a
 * 24-hour time picker and seven weekday toggles. Settings come from a SharedPreferences file named
 * after the language code and are cached in dayStates, selectedHour and selectedMinute, and every
 * change is written back at once. While the switch is on, a change to the time or a day calls
 * ReminderScheduler.scheduleReminder again, and turning the switch off cancels the reminder.
 * Turning it on goes through checkAndSchedule, which on Android 13 and later asks for notification
 * permission first and switches reminders off again if the permission is refused.
 */
package com.garvorix.gendie

import android.Manifest
import android.app.TimePickerDialog
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import com.google.android.material.button.MaterialButton
import com.google.android.material.materialswitch.MaterialSwitch
import com.google.android.material.snackbar.Snackbar
import java.util.Locale

class ReminderSettingsActivity : AppCompatActivity() {

    private lateinit var switchEnable: MaterialSwitch
    private lateinit var btnPickTime: Button
    private lateinit var tvSelectedTime: TextView
    /**
     * Ordered Monday to Sunday, and the list index is also the index into dayStates and the N in
     * the day_N preference key.
     */
    private lateinit var dayButtons: List<MaterialButton>
    private lateinit var btnTutorialInfo: ImageButton

    private lateinit var prefs: SharedPreferences

    // We cache our internal states here for quick write-out to SharedPreferences
    private val dayStates = BooleanArray(7)
    /**
     * These defaults of 09:00 match the fallback values that loadPreferences uses when no time is
     * stored.
     */
    private var selectedHour = 9
    private var selectedMinute = 0

    // ACTIVITY RESULT LAUNCHER FOR NOTIFICATIONS
    private val requestPermissionLauncher: ActivityResultLauncher<String> = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted: Boolean ->
        if (isGranted) {
            // Scheduling on grant happens here rather than in checkAndSchedule, because that
            // method only launched the permission request.
            showSnack("Permission granted. Reminders scheduled!")
            ReminderScheduler.scheduleReminder(this, langId)
        } else {
            showSnack("Notifications permission denied. Reminders disabled.")
            // The switch was on to reach this point, so unchecking it also fires its change
            // listener, which saves enabled=false, dims the controls and cancels the reminder.
            switchEnable.isChecked = false
            prefs.edit { putBoolean("enabled", false) }
            updateUIState(false)
        }
    }

    /**
     * Lazy, so the settings file is read on first use only, and falls back to "pl" when no
     * language is stored; this value also names the reminder preferences file, for example
     * pl_reminder_prefs.
     */
    private val langId: String by lazy {
        getSharedPreferences("settings", MODE_PRIVATE)
            .getString("current_language", "pl") ?: "pl"
    }

    private fun showSnack(msg: String) {
        Snackbar.make(
            findViewById(android.R.id.content),
            msg,
            Snackbar.LENGTH_SHORT
        ).show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        setContentView(R.layout.activity_reminder_settings)

        // Apply system window insets
        val rootView = findViewById<View>(android.R.id.content)
        WordRepository.applyEdgeToEdgeFix(rootView)

        // Use a language-specific SharedPreferences file so each language stores its own schedule independently.
        prefs = getSharedPreferences("${langId}_reminder_prefs", MODE_PRIVATE)

        val language = LanguageManager.getLanguage(langId)
        findViewById<TextView>(R.id.tvTitle).text = "${language.displayName} Reminders"

        switchEnable = findViewById(R.id.switchEnableReminders)
        btnPickTime = findViewById(R.id.btnPickTime)
        tvSelectedTime = findViewById(R.id.tvSelectedTime)
        btnTutorialInfo = findViewById(R.id.btnTutorialInfo)

        dayButtons = listOf(
            findViewById(R.id.tbMon),
            findViewById(R.id.tbTue),
            findViewById(R.id.tbWed),
            findViewById(R.id.tbThu),
            findViewById(R.id.tbFri),
            findViewById(R.id.tbSat),
            findViewById(R.id.tbSun)
        )

        // Preferences are loaded before the listeners are attached, so restoring the switch and
        // day buttons neither writes back to prefs nor reschedules.
        loadPreferences()
        setupListeners()
        // Needed because setting the switch during loading fired no listener, so the enabled or
        // dimmed state has to be applied once here.
        updateUIState(switchEnable.isChecked)

        // Tutorial button logic
        btnTutorialInfo.setOnClickListener {
            UIUtils.showTutorialDialog(
                this,
                "Reminder Notifications Tutorial",
                R.raw.tutorial_notifications
            )
        }
    }

    // --- LANGUAGE STRIP COLOR LOGIC ---
    override fun onResume() {
        super.onResume()
        // Runs again on each resume so the strip keeps the current language's theme colour; the
        // safe call skips it when the layout has no view with that id.
        val language = LanguageManager.getLanguage(langId)
        findViewById<View>(R.id.languageStrip)?.setBackgroundColor(
            ContextCompat.getColor(this, language.themeColor)
        )
    }

    private fun setupListeners() {

        // Master Toggle
        switchEnable.setOnCheckedChangeListener { _, isChecked ->
            prefs.edit { putBoolean("enabled", isChecked) }
            updateUIState(isChecked)

            if (isChecked) {
                // Goes through checkAndSchedule so the permission check comes before any
                // scheduling.
                checkAndSchedule()
            } else {
                ReminderScheduler.cancelReminder(this, langId)
            }
        }

        // Time Picker
        btnPickTime.setOnClickListener {
            // The final true selects 24-hour mode, and the dialog opens at the cached hour and
            // minute.
            val picker = TimePickerDialog(
                this,
                { _, hourOfDay, minute ->
                    selectedHour = hourOfDay
                    selectedMinute = minute

                    updateTimeDisplay()

                    // The time is stored even while reminders are off, so it is kept for when they
                    // are next enabled.
                    prefs.edit {
                        putInt("hour", hourOfDay)
                        putInt("minute", minute)
                    }

                    if (switchEnable.isChecked) {
                        ReminderScheduler.scheduleReminder(this, langId)
                    }
                },
                selectedHour,
                selectedMinute,
                true
            )
            picker.show()
        }

        // Toggles
        dayButtons.forEachIndexed { index, button ->
            button.addOnCheckedChangeListener { _, isChecked ->
                dayStates[index] = isChecked
                // Each day has its own key, from day_0 for Monday to day_6 for Sunday.
                prefs.edit { putBoolean("day_$index", isChecked) }
                refreshButtonVisuals(button, isChecked)

                if (switchEnable.isChecked) {
                    ReminderScheduler.scheduleReminder(this, langId)
                }
            }
        }
    }

    /**
     * A checked button is filled with the theme primary colour and has background-coloured text;
     * an unchecked one is transparent with primary-coloured text and outline.
     */
    private fun refreshButtonVisuals(button: MaterialButton, isChecked: Boolean) {
        val typedValue = TypedValue()

        // Theme Colors
        theme.resolveAttribute(android.R.attr.colorPrimary, typedValue, true)
        // typedValue is reused, so each colour is copied out of data before the next
        // resolveAttribute call overwrites it.
        val colorPrimary = typedValue.data
        theme.resolveAttribute(android.R.attr.colorBackground, typedValue, true)
        val colorBackground = typedValue.data

        if (isChecked) {
            // --- ACTIVE STATE ---
            button.backgroundTintList = ColorStateList.valueOf(colorPrimary)
            button.setTextColor(colorBackground)
            // Removes the outline for the filled state; the unchecked branch sets it back to 3
            // pixels.
            button.strokeWidth = 0
        } else {
            // --- INACTIVE STATE ---
            button.backgroundTintList = ColorStateList.valueOf(Color.TRANSPARENT)
            button.setTextColor(colorPrimary)
            button.strokeColor = ColorStateList.valueOf(colorPrimary)
            button.strokeWidth = 3
        }
    }

    private fun updateUIState(isEnabled: Boolean) {
        val alpha = if (isEnabled) 1.0f else 0.5f
        btnPickTime.alpha = alpha
        tvSelectedTime.alpha = alpha
        findViewById<View>(R.id.dayToggleGroup).alpha = alpha

        dayButtons.forEachIndexed { index, button ->
            button.isEnabled = isEnabled

            // On re-enable, each button's checked state comes back from dayStates. On disable,
            // buttons are only drawn as unchecked, so dayStates and the saved day_N values keep
            // the selection.
            if (isEnabled) {
                button.isChecked = dayStates[index]
                refreshButtonVisuals(button, dayStates[index])
            } else {
                refreshButtonVisuals(button, false)
            }
        }
    }

    private fun loadPreferences() {
        // With no saved values, reminders start disabled at 09:00 with no days selected.
        switchEnable.isChecked = prefs.getBoolean("enabled", false)
        selectedHour = prefs.getInt("hour", 9)
        selectedMinute = prefs.getInt("minute", 0)

        for (i in 0 until dayButtons.size) {
            val isDayActive = prefs.getBoolean("day_$i", false)
            dayStates[i] = isDayActive

            dayButtons[i].isChecked = isDayActive
            refreshButtonVisuals(dayButtons[i], isDayActive)
        }

        updateTimeDisplay()
    }

    private fun updateTimeDisplay() {
        // Both fields are zero-padded, so hour 9 and minute 5 give 09:05, which is then placed
        // into reminder_time_format.
        val timeString = String.format(Locale.getDefault(), "%02d:%02d", selectedHour, selectedMinute)
        tvSelectedTime.text = getString(R.string.reminder_time_format, timeString)
    }

    /**
     * Logic to verify and request the POST_NOTIFICATIONS permission.
     */
    private fun checkAndSchedule() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU), so older
        // versions schedule straight away.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            when {
                ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) ==
                        PackageManager.PERMISSION_GRANTED -> {
                    ReminderScheduler.scheduleReminder(this, langId)
                }
                else -> {
                    // The result arrives in requestPermissionLauncher, which schedules on grant or
                    // switches reminders off on denial.
                    requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                }
            }
        } else {
            ReminderScheduler.scheduleReminder(this, langId)
            showSnack("Reminders enabled and scheduled!")
        }
    }
}

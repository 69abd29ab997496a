/*
 * Lets the user view and change the study settings of the language currently chosen in the global
 * "settings" preferences, and saves each change as soon as a control changes. onCreate first
 * applies the saved night mode and restores any scroll position, then runs initViews, loadSettings
 * and setupListeners in that order, so the values loaded into the controls are never written back
 * or turned into restarts. Each control writes to one of three preference files: per-language
 * progress, per-language settings, or global settings. The activity also runs an audio-pack dialog
 * through AudioDownloadManager, and it backs up or restores one language's data as a JSON document
 * chosen through the system file picker.
 */
package com.garvorix.gendie

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import androidx.lifecycle.lifecycleScope
import com.google.android.material.materialswitch.MaterialSwitch
import com.google.android.material.slider.Slider
import com.google.android.material.snackbar.Snackbar
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * All lateinit view fields are assigned in initViews, which must run before loadSettings or
 * setupListeners touch them.
 */
class SettingsActivity : AppCompatActivity() {

    /**
     * The two threshold fields are stored in the per-language progress preferences and accept
     * whole numbers from 1 to 50.
     */
    private lateinit var etLearnThreshold: EditText
    private lateinit var etReviewThreshold: EditText
    /**
     * The slider works in seconds, while the preference stores milliseconds; loadSettings and the
     * slider listener convert between the two.
     */
    private lateinit var sliderFlashDelay: Slider
    private lateinit var tvFlashDelayLabel: TextView
    /**
     * The "cb" fields are MaterialSwitch controls, not checkboxes; each one maps to a single
     * boolean preference key.
     */
    private lateinit var cbShowTranslation: MaterialSwitch
    private lateinit var cbShowExamplesFr: MaterialSwitch
    private lateinit var cbObscureSentences: MaterialSwitch
    private lateinit var cbShowExamplesEn: MaterialSwitch
    private lateinit var cbUseIndefinite: MaterialSwitch
    private lateinit var cbEnableAudio: MaterialSwitch
    private lateinit var cbAudioUseTTS: MaterialSwitch
    private lateinit var cbAudioUseLL: MaterialSwitch
    private lateinit var cbShowStreakPopup: MaterialSwitch
    private lateinit var cbEnableTutorial: MaterialSwitch
    private lateinit var rgTheme: RadioGroup
    private lateinit var rbLight: RadioButton
    private lateinit var rbDark: RadioButton
    private lateinit var btnReminderSettings: Button
    private lateinit var btnLicenses: Button
    private lateinit var btnPrivacyPolicy: Button
    private lateinit var btnSocials: Button
    private lateinit var btnTutorialInfo: ImageButton
    private lateinit var btnRewatchTutorial: Button
    private lateinit var scrollView: ScrollView
    /**
     * Only the latest download coroutine is kept here, so the dialog's Stop button can cancel it.
     */
    private var downloadJob: kotlinx.coroutines.Job? = null

    /**
     * The language is read once, on first access; if current_language changes while this activity
     * is alive, the activity keeps using the old language until it is recreated.
     */
    val langId: String by lazy { getSharedPreferences("settings", MODE_PRIVATE).getString("current_language", "pl") ?: "pl" }
    /**
     * Holds the thresholds and the translation and example toggles, under the name
     * "<lang>_progress", for example "pl_progress".
     */
    private val profileProgressPrefs by lazy { getSharedPreferences("${langId}_progress", MODE_PRIVATE) }
    /**
     * Holds the flash delay, audio, article, streak and night-mode values, under the name
     * "<lang>_settings".
     */
    private val profileSettingsPrefs by lazy { getSharedPreferences("${langId}_settings", MODE_PRIVATE) }
    /**
     * The tutorial switch writes here, so its value is shared by all languages.
     */
    private val globalSettingsPrefs by lazy { getSharedPreferences("settings", MODE_PRIVATE) }

    /**
     * These three fields throttle showSnack: at most one snackbar at a time, at least 1500 ms
     * apart, and only after real user input.
     */
    private var currentSnackbar: Snackbar? = null
    private var lastSnackTime: Long = 0
    private var userInteracting = false

    /**
     * Registering the launcher in a property initializer meets the rule that launchers be
     * registered before the activity starts. A null uri means the user cancelled the picker, and
     * then nothing is written.
     */
    private val exportLauncher = registerForActivityResult(
        ActivityResultContracts.CreateDocument("application/json")
    ) { uri ->
        uri?.let { performExportToFile(it) }
    }

    /**
     * A null uri, meaning the picker was cancelled, skips the import entirely.
     */
    private val importLauncher = registerForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri ->
        uri?.let { performImportFromFile(it) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_settings)
        val contentView = findViewById<View>(android.R.id.content)
        WordRepository.applyEdgeToEdgeFix(contentView)

        // The night mode is read straight from the preference files instead of the lazy
        // properties, using the same keys and the same "pl" default. Because it is stored per
        // language, switching language can switch the theme.
        val sharedGlobalPrefs = getSharedPreferences("settings", MODE_PRIVATE)
        val lang = sharedGlobalPrefs.getString("current_language", "pl") ?: "pl"
        val profilePrefs = getSharedPreferences("${lang}_settings", MODE_PRIVATE)
        val savedMode = profilePrefs.getInt("night_mode", AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        // The default mode is set only when it differs, which avoids needless activity recreation
        // when the theme already matches.
        if (AppCompatDelegate.getDefaultNightMode() != savedMode) {
            AppCompatDelegate.setDefaultNightMode(savedMode)
        }

        // Initialiser scrollView
        scrollView = findViewById(R.id.settingsScrollView)

        // Restaurer la position de scroll si fournie (après recréation d'activité)
        intent.getIntExtra("SCROLL_Y", 0).let { scrollY ->
            if (scrollY != 0) scrollView.post { scrollView.scrollTo(0, scrollY) }
        }

        // This keeps the threshold fields from opening the keyboard when the screen opens.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)

        // loadSettings must run before setupListeners. If the order were reversed, checking a
        // theme radio button during loading would fire the restart listener and loop forever, and
        // setText on the thresholds would write to preferences and show snackbars.
        initViews()
        loadSettings()
        setupListeners()
        clearFocusAndHideKeyboard()
    }

    private fun initViews() {
        etLearnThreshold = findViewById(R.id.etLearnThreshold)
        etReviewThreshold = findViewById(R.id.etReviewThreshold)
        sliderFlashDelay = findViewById(R.id.sliderFlashDelay)
        tvFlashDelayLabel = findViewById(R.id.tvFlashDelayLabel)
        cbShowTranslation = findViewById(R.id.cbShowTranslation)
        cbShowExamplesFr = findViewById(R.id.cbShowExamplesFr)
        cbObscureSentences = findViewById(R.id.cbObscureSentences)
        cbShowExamplesEn = findViewById(R.id.cbShowExamplesEn)
        cbUseIndefinite = findViewById(R.id.cbUseIndefinite)
        cbEnableAudio = findViewById(R.id.cbEnableAudio)
        cbAudioUseTTS = findViewById(R.id.cbAudioUseTTS)
        cbAudioUseLL = findViewById(R.id.cbAudioUseLL)
        cbShowStreakPopup = findViewById(R.id.cbShowStreakPopup)
        cbEnableTutorial = findViewById(R.id.cbEnableTutorial)
        rgTheme = findViewById(R.id.rgTheme)
        rbLight = findViewById(R.id.rbLight)
        rbDark = findViewById(R.id.rbDark)
        btnReminderSettings = findViewById(R.id.btnReminderSettings)
        btnLicenses = findViewById(R.id.btnLicenses)
        btnPrivacyPolicy = findViewById(R.id.btnPrivacyPolicy)
        btnSocials = findViewById(R.id.btnSocials)
        btnTutorialInfo = findViewById(R.id.btnTutorialInfo)
        btnRewatchTutorial = findViewById(R.id.btnRewatchTutorial)
    }

    /**
     * The strip colour is taken from the language's config on every resume, not only at creation.
     */
    override fun onResume() {
        super.onResume()
        val config = LanguageManager.getLanguage(langId)
        findViewById<View>(R.id.languageStrip)?.setBackgroundColor(ContextCompat.getColor(this, config.themeColor))
    }

    /**
     * The flag is set by any touch or key event. showSnack clears it, so each snackbar needs fresh
     * input.
     */
    override fun onUserInteraction() {
        userInteracting = true
    }

    /**
     * Each gate drops the message silently. For example, a call 1000 ms after the previous
     * snackbar returns early even if the user has interacted since.
     */
    private fun showSnack(msg: String) {
        val now = System.currentTimeMillis()
        if (!userInteracting) return
        if (currentSnackbar?.isShown == true) return
        if (now - lastSnackTime < 1500) return

        // rootLayout is preferred, with the content view as the fallback when it is absent.
        val rootView = findViewById<View>(R.id.rootLayout) ?: findViewById(android.R.id.content)
        val snack = Snackbar.make(rootView, msg, Snackbar.LENGTH_SHORT)
        val view = snack.view
        // The snackbar is stretched to full width with no margins so it spans the whole screen
        // edge.
        val params = view.layoutParams as? ViewGroup.MarginLayoutParams
        params?.width = ViewGroup.LayoutParams.MATCH_PARENT
        params?.setMargins(0, 0, 0, 0)
        view.layoutParams = params
        currentSnackbar = snack
        snack.show()
        lastSnackTime = now
        userInteracting = false
    }

    private fun setupListeners() {
        // Empty or non-numeric text is ignored and saves nothing. For an out-of-range value such
        // as 75, the field is rewritten to "50", which re-enters this watcher with 50, and that
        // second pass does the saving. Negative input such as -3 becomes 1.
        etLearnThreshold.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                s?.toString()?.takeIf { it.isNotEmpty() }?.toIntOrNull()?.let { value ->
                    val clamped = value.coerceIn(1, 50)
                    // The cursor is moved to the end because setText would otherwise leave it at
                    // the start.
                    if (clamped != value) etLearnThreshold.setText(clamped.toString()).also { etLearnThreshold.setSelection(etLearnThreshold.text.length) }
                    else profileProgressPrefs.edit { putInt("learn_threshold", clamped) }.also { showSnack("Updated for current language") }
                }
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        // Follows the same rules as the learn threshold, with the same 1 to 50 range, but saves
        // under review_threshold.
        etReviewThreshold.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                s?.toString()?.takeIf { it.isNotEmpty() }?.toIntOrNull()?.let { value ->
                    val clamped = value.coerceIn(1, 50)
                    if (clamped != value) etReviewThreshold.setText(clamped.toString()).also { etReviewThreshold.setSelection(etReviewThreshold.text.length) }
                    else profileProgressPrefs.edit { putInt("review_threshold", clamped) }.also { showSnack("Updated for current language") }
                }
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        // Only drags by the user persist. For example, 1.5 s is stored as 1500 and labelled "1.5".
        sliderFlashDelay.addOnChangeListener { _, value: Float, fromUser: Boolean ->
            if (fromUser) {
                profileSettingsPrefs.edit { putInt("flash_delay", (value * 1000).toInt()) }
                tvFlashDelayLabel.text = getString(R.string.settings_feedback_delay, "%.1f".format(value))
            }
        }

        cbShowTranslation.setOnCheckedChangeListener { _, isChecked -> profileProgressPrefs.edit { putBoolean("show_translation", isChecked) } }

        // The language config is read once and captured by the example listener below.
        val config = LanguageManager.getLanguage(langId)
        cbShowExamplesFr.setOnCheckedChangeListener { _, isChecked ->
            profileProgressPrefs.edit { putBoolean("show_examples_fr", isChecked) }
            // The obscure switch is shown only while the native-language examples are on and the
            // language supports obscuration. The same rule appears in loadSettings, and the two
            // must stay alike.
            cbObscureSentences.visibility = if (isChecked && config.supportsObscuration) View.VISIBLE else View.GONE
        }

        cbObscureSentences.setOnCheckedChangeListener { _, isChecked -> profileProgressPrefs.edit { putBoolean("obscure_sentences", isChecked) } }
        cbShowExamplesEn.setOnCheckedChangeListener { _, isChecked -> profileProgressPrefs.edit { putBoolean("show_examples_en", isChecked) } }

        // After the article choice is saved, WordRepository's cache is cleared so that later word
        // lookups are rebuilt for the new setting.
        cbUseIndefinite.setOnCheckedChangeListener { _, isChecked ->
            profileSettingsPrefs.edit { putBoolean("use_indefinite_articles", isChecked) }
            WordRepository.clearCache()
        }

        // The TTS and LL switches are hidden while audio is off, but their saved values remain.
        cbEnableAudio.setOnCheckedChangeListener { _, isChecked ->
            profileSettingsPrefs.edit { putBoolean("enable_audio", isChecked) }
            updateAudioSubvisibility(isChecked)
        }

        // At least one audio source must stay on. Turning off TTS while LL is already off sets
        // this switch back to checked. That re-enters this listener with true, which then saves
        // true, so the preference is never left false for both.
        cbAudioUseTTS.setOnCheckedChangeListener { button, isChecked ->
            if (!isChecked && !cbAudioUseLL.isChecked) {
                button.isChecked = true
                showSnack("One source must be active")
                return@setOnCheckedChangeListener
            }
            profileSettingsPrefs.edit { putBoolean("audio_use_tts", isChecked) }
        }

        // Mirrors the TTS rule from the LL side.
        cbAudioUseLL.setOnCheckedChangeListener { button, isChecked ->
            if (!isChecked && !cbAudioUseTTS.isChecked) {
                button.isChecked = true
                showSnack("One source must be active")
                return@setOnCheckedChangeListener
            }
            profileSettingsPrefs.edit { putBoolean("audio_use_ll", isChecked) }
        }

        cbShowStreakPopup.setOnCheckedChangeListener { _, isChecked -> profileSettingsPrefs.edit { putBoolean("show_streak_popup", isChecked) } }

        // Unlike the other switches, this one writes to the global preferences and so affects
        // every language.
        cbEnableTutorial.setOnCheckedChangeListener { _, isChecked -> globalSettingsPrefs.edit { putBoolean("enable_tutorial", isChecked) } }

        btnSocials.setOnClickListener { showSocialsDialog() }
        btnRewatchTutorial.setOnClickListener { TutorialManager.showTutorialDialog(this) }
        btnTutorialInfo.setOnClickListener { UIUtils.showTutorialDialog(this, "Settings Tutorial", R.raw.tutorial_settings) }

        findViewById<Button>(R.id.btnDownloadAudio).setOnClickListener {
            showAudioDownloadDialog()
        }

        // Any checked id other than rbLight counts as dark. No button leads to follow-system; that
        // mode only exists as the stored default.
        rgTheme.setOnCheckedChangeListener { _, checkedId ->
            val newMode = if (checkedId == R.id.rbLight) {
                AppCompatDelegate.MODE_NIGHT_NO
            } else {
                AppCompatDelegate.MODE_NIGHT_YES
            }

            // 1. Save the new mode immediately
            profileSettingsPrefs.edit { putInt("night_mode", newMode) }
            AppCompatDelegate.setDefaultNightMode(newMode)

            // 2. Prepare the Intent to restart this same Activity with current scroll
            val intent = this.intent.putExtra("SCROLL_Y", scrollView.scrollY)

            // 3. Close this activity
            finish()

            // 4. Start it again with the new theme and the saved scroll
            startActivity(intent)

            // 5. Disable exit/enter animations
            overridePendingTransition(0, 0)
        }

        btnReminderSettings.setOnClickListener { startActivity(Intent(this, ReminderSettingsActivity::class.java)) }
        btnLicenses.setOnClickListener { showLicensesDialog() }
        btnPrivacyPolicy.setOnClickListener { showPrivacyPolicyDialog() }

        findViewById<Button>(R.id.btnBackupData).setOnClickListener {
            // The file name suggested to the picker has the form
            // gendie_backup_<lang>_<yyyyMMdd>.json, with the current date formatted in US locale.
            val dateStr = java.text.SimpleDateFormat("yyyyMMdd", java.util.Locale.US).format(java.util.Date())
            val fileName = "gendie_backup_${langId}_$dateStr.json"
            exportLauncher.launch(fileName)
        }

        findViewById<Button>(R.id.btnImportData).setOnClickListener {
            importLauncher.launch(arrayOf("application/json", "text/plain", "*/*"))
        }
    }

    /**
     * The defaults used here (3, 2, 500 ms, mostly true) apply only when a key is absent; nothing
     * is written back during loading.
     */
    private fun loadSettings() {
        etLearnThreshold.setText(profileProgressPrefs.getInt("learn_threshold", 3).toString())
        etReviewThreshold.setText(profileProgressPrefs.getInt("review_threshold", 2).toString())

        // The milliseconds are rounded to one decimal of a second. For example, 1234 becomes 12.34
        // tenths, rounds to 12, and gives 1.2.
        val flashDelay = profileSettingsPrefs.getInt("flash_delay", 500).let {
            ((it / 1000f) * 10).roundToInt() / 10f
        }
        // The slider value is held to 0.1 to 2.0 seconds; the label on the next line is formatted
        // from the unclamped value.
        sliderFlashDelay.value = flashDelay.coerceIn(0.1f, 2.0f)
        tvFlashDelayLabel.text = getString(R.string.settings_feedback_delay, "%.1f".format(flashDelay))

        cbShowTranslation.isChecked = profileProgressPrefs.getBoolean("show_translation", true)
        val config = LanguageManager.getLanguage(langId)
        val examplesFr = profileProgressPrefs.getBoolean("show_examples_fr", true)
        cbShowExamplesFr.isChecked = examplesFr
        cbObscureSentences.visibility = if (examplesFr && config.supportsObscuration) View.VISIBLE else View.GONE
        // The obscure switch is restored even while it is hidden, so its value shows again when
        // examples are turned back on.
        cbObscureSentences.isChecked = profileProgressPrefs.getBoolean("obscure_sentences", true)
        cbShowExamplesEn.isChecked = profileProgressPrefs.getBoolean("show_examples_en", true)

        // For languages without indefinite articles the switch is hidden, and its stored value is
        // neither read nor changed.
        if (config.hasIndefiniteArticles) {
            cbUseIndefinite.visibility = View.VISIBLE
            cbUseIndefinite.isChecked = profileSettingsPrefs.getBoolean("use_indefinite_articles", false)
        } else cbUseIndefinite.visibility = View.GONE

        val audioEnabled = profileSettingsPrefs.getBoolean("enable_audio", true)
        cbEnableAudio.isChecked = audioEnabled
        cbAudioUseTTS.isChecked = profileSettingsPrefs.getBoolean("audio_use_tts", true)
        cbAudioUseLL.isChecked = profileSettingsPrefs.getBoolean("audio_use_ll", true)
        updateAudioSubvisibility(audioEnabled)

        cbShowStreakPopup.isChecked = profileSettingsPrefs.getBoolean("show_streak_popup", true)
        cbEnableTutorial.isChecked = globalSettingsPrefs.getBoolean("enable_tutorial", true)

        // For follow-system, or any other stored value, the radio button that matches the current
        // configuration is checked.
        when (profileSettingsPrefs.getInt("night_mode", AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)) {
            AppCompatDelegate.MODE_NIGHT_NO -> rbLight.isChecked = true
            AppCompatDelegate.MODE_NIGHT_YES -> rbDark.isChecked = true
            else -> {
                val isNight = (resources.configuration.uiMode and android.content.res.Configuration.UI_MODE_NIGHT_MASK) == android.content.res.Configuration.UI_MODE_NIGHT_YES
                if (isNight) rbDark.isChecked = true else rbLight.isChecked = true
            }
        }
    }

    /**
     * The action button cycles through three cases. During a download it cancels the job and
     * closes the dialog. When the pack is installed and has no update, it only shows a toast.
     * Otherwise it starts a download, or an update if the pack is already installed.
     */
    private fun showAudioDownloadDialog() {
        val config = LanguageManager.getLanguage(langId)
        val dialogView = layoutInflater.inflate(R.layout.dialog_audio_download, null)
        val progressBar = dialogView.findViewById<com.google.android.material.progressindicator.LinearProgressIndicator>(R.id.progressBar)
        val tvPercent = dialogView.findViewById<TextView>(R.id.tvProgressPercent)
        val btnAction = dialogView.findViewById<Button>(R.id.btnDownloadAction)
        val btnDelete = dialogView.findViewById<Button>(R.id.btnDelete)
        val tvDesc = dialogView.findViewById<TextView>(R.id.tvDescription)

        val dialog = AlertDialog.Builder(this).setView(dialogView).create()

        btnAction.setOnClickListener {
            // If already downloading, this click stops it
            if (AudioDownloadManager.isDownloading) {
                downloadJob?.cancel()
                dialog.dismiss()
                Toast.makeText(this, "Download cancelled", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // installed is passed on to downloadAudio, which receives all the dialog views it
            // needs.
            val installed = AudioDownloadManager.isAudioInstalled(this, config)
            val hasUpdate = AudioDownloadManager.isUpdateAvailable(this, config)

            if (installed && !hasUpdate) {
                Toast.makeText(this, "You already have the newest version!", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // Start the download
            btnAction.text = "Stop"
            progressBar.visibility = View.VISIBLE
            tvPercent.visibility = View.VISIBLE
            btnDelete.visibility = View.GONE

            // Because the job runs in lifecycleScope, it is also cancelled when the activity is
            // destroyed, for example by a theme restart.
            downloadJob = lifecycleScope.launch {
                downloadAudio(this@SettingsActivity, config, installed, dialog, progressBar, tvPercent, tvDesc, btnDelete, btnAction)
            }
        }

        // When audio is not installed, updateUiState labels this button Close, so a click just
        // dismisses the dialog. Deleting is guarded by a second confirmation dialog.
        btnDelete.setOnClickListener {
            if (!AudioDownloadManager.isAudioInstalled(this, config)) {
                dialog.dismiss()
                return@setOnClickListener
            }
            AlertDialog.Builder(this).setTitle("Delete Audio?").setMessage("Remove recordings for ${config.displayName}?")
                .setPositiveButton("Delete") { _, _ ->
                    AudioDownloadManager.deleteAudio(this, config)
                    updateUiState(this, config, btnDelete, progressBar, tvPercent, btnAction, tvDesc)
                    Toast.makeText(this, "Audio deleted", Toast.LENGTH_SHORT).show()
                }.setNegativeButton("Cancel", null).show()
        }

        updateUiState(this, config, btnDelete, progressBar, tvPercent, btnAction, tvDesc)
        dialog.show()
    }

    /**
     * The cases are checked in order: downloading, then not installed, then update available, then
     * up to date. For example, an installed pack with an update and no download running shows
     * "Update Now" with a visible Delete button. The activity is passed in explicitly, so other
     * code in the module can refresh the same dialog.
     */
    internal fun updateUiState(activity: SettingsActivity, config: LanguageConfig, btnDelete: Button, progressBar: com.google.android.material.progressindicator.LinearProgressIndicator, tvPercent: TextView, btnAction: Button, tvDesc: TextView) {
        val installed = AudioDownloadManager.isAudioInstalled(activity, config)
        val hasUpdate = AudioDownloadManager.isUpdateAvailable(activity, config)
        val downloading = AudioDownloadManager.isDownloading

        // Delete should be GONE while downloading
        if (downloading) {
            btnDelete.visibility = View.GONE
        } else if (!installed) {
            btnDelete.visibility = View.VISIBLE
            btnDelete.text = activity.getString(R.string.close)
        } else {
            btnDelete.visibility = View.VISIBLE
            btnDelete.text = activity.getString(R.string.delete)
        }

        progressBar.visibility = if (downloading) View.VISIBLE else View.GONE
        tvPercent.visibility = if (downloading) View.VISIBLE else View.GONE

        when {
            downloading -> {
                btnAction.text = "Stop"
                tvDesc.text = "Downloading audio recordings for ${config.displayName}..."
            }
            !installed -> {
                btnAction.text = "Download"
                tvDesc.text = "High-quality audio recordings are not installed for ${config.displayName}.\n\nPlease Note: Clicking on Download connects you to GitHub servers for download purposes.\n\nYou can keep using the app with just TTS if you don't wish to connect."
            }
            hasUpdate -> {
                btnAction.text = "Update Now"
                tvDesc.text = "A new version of the ${config.displayName} audio pack is available!"
            }
            else -> {
                btnAction.text = "Check for Updates"
                tvDesc.text = "Audio for ${config.displayName} is installed and up to date."
            }
        }
    }

    /**
     * The licence text is an HTML raw resource. If reading it fails, the dialog shows empty text
     * rather than crashing. LinkMovementMethod makes the links in the HTML clickable.
     */
    private fun showLicensesDialog() {
        val dialogView = layoutInflater.inflate(R.layout.dialog_licenses, null)
        val tvLicenses = dialogView.findViewById<TextView>(R.id.tvLicenses)
        val fullContent = try { resources.openRawResource(R.raw.licenses).bufferedReader().use { it.readText() } } catch (_: Exception) { "" }
        tvLicenses.text = android.text.Html.fromHtml(fullContent, android.text.Html.FROM_HTML_MODE_COMPACT)
        tvLicenses.movementMethod = android.text.method.LinkMovementMethod.getInstance()
        AlertDialog.Builder(this).setTitle("Licenses").setView(dialogView).setPositiveButton("OK", null).show()
    }

    /**
     * Reuses the licences layout and its tvLicenses view to show the privacy policy HTML.
     */
    private fun showPrivacyPolicyDialog() {
        val dialogView = layoutInflater.inflate(R.layout.dialog_licenses, null)
        val tvPolicy = dialogView.findViewById<TextView>(R.id.tvLicenses)
        val fullContent = try { resources.openRawResource(R.raw.privacy_policy).bufferedReader().use { it.readText() } } catch (_: Exception) { "" }
        tvPolicy.text = android.text.Html.fromHtml(fullContent, android.text.Html.FROM_HTML_MODE_COMPACT)
        tvPolicy.movementMethod = android.text.method.LinkMovementMethod.getInstance()
        AlertDialog.Builder(this).setTitle("Privacy Policy").setView(dialogView).setPositiveButton("OK", null).show()
    }

    /**
     * The dialog has its own close button instead of dialog buttons, so the click handler keeps a
     * reference to the created dialog.
     */
    private fun showSocialsDialog() {
        val dialogView = layoutInflater.inflate(R.layout.dialog_socials, null)
        val tvDiscordLink = dialogView.findViewById<TextView>(R.id.tvDiscordLink)
        val btnCloseSocials = dialogView.findViewById<Button>(R.id.btnCloseSocials)
        UIUtils.setupLinkAction(this, tvDiscordLink, getString(R.string.discord_invite_link))
        val dialog = AlertDialog.Builder(this).setView(dialogView).create()
        btnCloseSocials.setOnClickListener { dialog.dismiss() }
        dialog.show()
    }

    /**
     * Focus moves to the content view so that no EditText keeps focus and reopens the keyboard.
     */
    private fun clearFocusAndHideKeyboard() {
        etLearnThreshold.clearFocus()
        currentFocus?.let { view ->
            val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }
        findViewById<View>(android.R.id.content).requestFocus()
    }

    private fun updateAudioSubvisibility(enabled: Boolean) {
        cbAudioUseTTS.visibility = if (enabled) View.VISIBLE else View.GONE
        cbAudioUseLL.visibility = if (enabled) View.VISIBLE else View.GONE
    }

    /**
     * Builds the same payload as performExportToFile but serialises it with a new Gson instance
     * and puts the JSON on the clipboard instead of in a file.
     */
    private fun backupProgressToClipboard() {
        val stats = getSharedPreferences("${langId}_stats", MODE_PRIVATE).all
        val progress = getSharedPreferences("${langId}_progress", MODE_PRIVATE).all
        val settings = getSharedPreferences("${langId}_settings", MODE_PRIVATE).all
        // The types_progress file is shared by all languages, so only keys with this language's
        // prefix are kept. For example, with "pl", "pl_x" is kept and "de_x" is dropped.
        val typesProgress = getSharedPreferences("types_progress", MODE_PRIVATE).all.filterKeys { it.startsWith("${langId}_") }

        val backupData = BackupData(
            appVersionCode = 16,
            originLang = langId,
            stats = stats,
            progress = progress,
            settings = settings,
            typesProgress = typesProgress
        )

        val json = com.google.gson.Gson().toJson(backupData)

        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText("Gendie Backup", json)
        clipboard.setPrimaryClip(clip)

        Toast.makeText(this, "Code copied! Save it in a safe place.", Toast.LENGTH_LONG).show()
    }

    /**
     * All reads and the write run on the IO dispatcher. Any exception is reported by a failure
     * toast, which is switched back to the main thread.
     */
    private fun performExportToFile(uri: Uri) {
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val stats = getSharedPreferences("${langId}_stats", MODE_PRIVATE).all
                val progress = getSharedPreferences("${langId}_progress", MODE_PRIVATE).all
                val settings = getSharedPreferences("${langId}_settings", MODE_PRIVATE).all
                val typesProgress = getSharedPreferences("types_progress", MODE_PRIVATE).all.filterKeys { it.startsWith("${langId}_") }

                val backupData = BackupData(
                    appVersionCode = 16,
                    originLang = langId,
                    stats = stats,
                    progress = progress,
                    settings = settings,
                    typesProgress = typesProgress
                )

                // The JSON is written as UTF-8 bytes; use closes the stream even if the write
                // throws.
                val jsonString = AppUtils.gson.toJson(backupData)
                contentResolver.openOutputStream(uri)?.use { output ->
                    output.write(jsonString.toByteArray(Charsets.UTF_8))
                }

                withContext(Dispatchers.Main) { showBackupSavedToast(this@SettingsActivity) }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) { showBackupFailedToast(this@SettingsActivity, e) }
            }
        }
    }

    /**
     * A null stream or a blank file returns without any message. Parsing into a map acts as the
     * validity check: malformed JSON, or a top-level array, throws and shows the invalid-file
     * toast.
     */
    private fun performImportFromFile(uri: Uri) {
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val jsonString = contentResolver.openInputStream(uri)?.use { input ->
                    input.bufferedReader().use { it.readText() }
                } ?: return@launch
                if (jsonString.isBlank()) return@launch

                // --- VALIDATION EN TÂCHE D'ARRIÈRE-PLAN ---
                // On vérifie ici si le fichier est valide avant de continuer
                val type = object : com.google.gson.reflect.TypeToken<Map<String, Any>>() {}.type
                val map: Map<String, Any> = AppUtils.gson.fromJson(jsonString, type)

                withContext(Dispatchers.Main) {
                    validateAndRestore(map, jsonString)
                }
            } catch (_: Exception) {
                withContext(Dispatchers.Main) { showInvalidBackupFileToast(this@SettingsActivity) }
            }
        }
    }

    /**
     * The checks run in order: required fields, version, language, and then a confirmation dialog.
     * Only confirming the dialog leads to performImport; any failed check returns after showing a
     * message.
     */
    fun validateAndRestore(map: Map<String, Any>, jsonString: String) {
        // The cast requires a Double. A version of any other type, or a missing one, becomes null,
        // and the file is rejected below.
        val fileVersion = (map["appVersionCode"] as? Double)?.toInt()
        val originLang = map["originLang"] as? String

        if (fileVersion == null || originLang == null) {
            Toast.makeText(this, "Invalid backup data.", Toast.LENGTH_SHORT).show()
            return
        }

        // Vérification de version
        if (fileVersion > 16) {
            AlertDialog.Builder(this)
                .setTitle("Update Required")
                .setMessage("This backup is from a newer version of Gendie (v$fileVersion). " +
                        "You are using v16. Please update the app to restore this backup.")
                .setPositiveButton("OK", null)
                .show()
            return
        }

        // Vérification de langue
        if (originLang != langId) {
            val displayName = LanguageManager.getLanguage(originLang).displayName
            Toast.makeText(this, getString(R.string.import_error_lang_mismatch, displayName), Toast.LENGTH_LONG).show()
            return
        }

        // Tout est bon, demande de confirmation avant d'écraser !
        AlertDialog.Builder(this)
            .setTitle(R.string.import_confirm_title)
            .setMessage(getString(R.string.import_confirm_msg,
                LanguageManager.getLanguage(originLang).displayName,
                LanguageManager.getLanguage(langId).displayName))
            .setPositiveButton(R.string.import_data) { _, _ -> performImport(jsonString) }
            .setNegativeButton(R.string.close, null)
            .show()
    }

    /**
     * The toast is shown first on the main thread. The package-level performImport, not this
     * method, then runs the actual restore on the Default dispatcher.
     */
    private fun performImport(jsonString: String) {
        Toast.makeText(this, R.string.import_process, Toast.LENGTH_SHORT).show()
        lifecycleScope.launch(Dispatchers.Default) {
            com.garvorix.gendie.performImport(this@SettingsActivity, jsonString)
        }
    }

    /**
     * A null map does nothing. The edit uses commit = true, so the values are written
     * synchronously before the call returns. Keys missing from the map keep their current values,
     * and null, list or map values are skipped.
     */
    fun applyMapToPrefs(map: Map<String, Any?>?, prefs: SharedPreferences) {
        if (map == null) return
        prefs.edit(commit = true) {
            map.forEach { (key, value) ->
                when (value) {
                    is Boolean -> putBoolean(key, value)
                    is String -> putString(key, value)
                    is Number -> {
                        // JSON numbers lose their original type, so it is chosen from the key name
                        val lowerKey = key.lowercase()
                        // The substring tests are tried in order. For example, "night_mode" and
                        // "daily_count" both become Int because the Int branch matches before
                        // "day" is tried, "last_day" becomes Float, and "learned_at" becomes Long,
                        // with any fraction cut off.
                        when {
                            lowerKey.contains("answers") || lowerKey.contains("count") || lowerKey.contains("index") ||
                                    lowerKey.contains("threshold") || lowerKey.contains("size") || lowerKey.contains("streak") ||
                                    lowerKey.contains("mode") || lowerKey.contains("stack") || lowerKey.contains("delay") -> putInt(key, value.toInt())
                            lowerKey.contains("minute") || lowerKey.contains("day") -> putFloat(key, value.toFloat())
                            else -> putLong(key, value.toLong())
                        }
                    }
                }
            }
        }
    }

    /**
     * The property names become the JSON keys. validateAndRestore reads "appVersionCode" and
     * "originLang" by name, so renaming them would make every backup look invalid.
     */
    data class BackupData(

        val appVersionCode: Int,

        val originLang: String,

        val stats: Map<String, Any?>,

        val progress: Map<String, Any?>,

        val settings: Map<String, Any?>,

        val typesProgress: Map<String, Any?>

    )
}

/*
 * Plays a word's audio from one of three sources, in this order: a downloaded file, then a bundled
 * raw resource, then text-to-speech. Which sources are allowed is read from that language's
 * "<id>_settings" preferences. The current language comes from the shared "settings" file. File
 * and raw playback share one MediaPlayer, which is reset and prepared asynchronously for each
 * word. Text-to-speech requests made before onInit succeeds are held in pendingTts and spoken once
 * the engine is ready.
 */
package com.garvorix.gendie

import android.content.Context
import android.content.SharedPreferences
import android.media.MediaPlayer
import android.speech.tts.TextToSpeech
import android.util.Log
import java.io.File
import java.util.Locale

/**
 * Plays word audio from downloaded files, bundled raw resources or TTS.
 */
class AudioManager(context: Context,
    private val locale: Locale)
    : TextToSpeech.OnInitListener {
    private val tag: String = "GendieAudio"
    private val appContext: Context = context.applicationContext
    /**
     * Passing this as the listener means onInit arrives later, so isTtsReady stays false until
     * then.
     */
    private var tts: TextToSpeech? = TextToSpeech(appContext,this)
    private var mediaPlayer: MediaPlayer? = MediaPlayer()
    private val settings: SharedPreferences =
        appContext.getSharedPreferences("settings", Context.MODE_PRIVATE)
    private var isTtsReady = false
    /**
     * Holds only the latest text, so a second request before initialisation replaces the first.
     */
    private var pendingTts: String? = null

    fun playWord(word: String) {
        // For example, langId "pl" selects the preferences file "pl_settings".
        val langId = settings.getString(PREF_CURRENT_LANG, "pl") ?: "pl"
        val prefs = appContext.getSharedPreferences("${langId}_settings", Context.MODE_PRIVATE)

        val enableAudio = prefs.getBoolean(PREF_ENABLE_AUDIO, true)
        if (!enableAudio) return

        val useLL = prefs.getBoolean(PREF_AUDIO_USE_LL, true)
        val useTTS = prefs.getBoolean(PREF_AUDIO_USE_TTS, true)

        // A null index skips both local sources and goes straight to the text-to-speech check.
        val audioIndex = WordRepository.getAudioIndex(word)

        // Try Local Audio from Storage first
        if (useLL && audioIndex != null) {
            val file = AudioDownloadManager.getLocalAudioFile(appContext,langId,audioIndex)
            if (file != null && file.exists()) {
                playFromFile(file)
                return
            }

            // Fallback to bundled raw resources
            val resId = appContext.resources.getIdentifier("word_$audioIndex",
                "raw",appContext.packageName)
            // getIdentifier returns 0 when no raw resource named word_<index> exists, for example
            // raw/word_42 for index 42.
            if (resId != 0) {
                playFromRaw(resId)
                return
            }
        }

        // Text-to-speech is also reached when local audio is enabled but neither a file nor a
        // resource was found.
        if (useTTS) {
            speakTTS(word)
        }
    }

    private fun speakTTS(text: String) {
        if (isTtsReady && tts != null) {
            Log.d(tag,"Speaking TTS: $text")
            // QUEUE_FLUSH drops speech that is still playing or queued, so only the newest word is
            // heard.
            tts?.speak(text,TextToSpeech.QUEUE_FLUSH,null,"WordID")
        } else {
            Log.d(tag,"TTS not ready, queuing: $text")
            pendingTts = text
        }
    }

    override fun onInit(status: Int) {
        if (status == TextToSpeech.SUCCESS) {
            // Try setting the locale, fallback to just the primary language if specific country fails
            val result = tts?.setLanguage(locale)
            if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                Log.e(tag,"Locale $locale not supported, trying fallback ${locale.language}")
                tts?.setLanguage(Locale(locale.language))
            }
            // Setting this before draining pendingTts makes the speakTTS call below take the
            // speaking branch instead of queuing again.
            isTtsReady = true
            Log.d(tag,"TTS Initialized Successfully for $locale")
            pendingTts?.let {
                speakTTS(it)
                pendingTts = null
            }
        } else {
            // isTtsReady stays false here, so every later word is only stored in pendingTts.
            Log.e(tag,"TTS Initialization Failed with status $status")
        }
    }

    fun shutdown() {
        Log.d(tag,"Shutting down audio engine")
        mediaPlayer?.release()
        mediaPlayer = null
        tts?.stop()
        tts?.shutdown()
        // With tts null, later speakTTS calls only queue text, and the null-safe MediaPlayer calls
        // do nothing.
        tts = null
    }

    private fun playFromFile(file: File) {
        try {
            // reset puts the shared player back to idle, so a new data source can be set even
            // while the previous word plays.
            mediaPlayer?.reset()
            mediaPlayer?.setDataSource(file.absolutePath)
            mediaPlayer?.prepareAsync()
            mediaPlayer?.setOnPreparedListener { it.start() }
        } catch (e: Exception) {
            Log.e(tag,"File play failed",e)
        }
    }

    private fun playFromRaw(resId: Int) {
        try {
            mediaPlayer?.reset()
            val afd = appContext.resources.openRawResourceFd(resId)
            mediaPlayer?.setDataSource(afd.fileDescriptor,afd.startOffset,afd.length)
            afd.close()
            mediaPlayer?.prepareAsync()
            mediaPlayer?.setOnPreparedListener { it.start() }
        } catch (e: Exception) {
            Log.e(tag,"Raw play failed",e)
        }
    }
}

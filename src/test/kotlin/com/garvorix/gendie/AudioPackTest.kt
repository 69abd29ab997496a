/*
 * Exercises the downloadable Polish audio pack end to end against a loopback HttpServer. serve
 * builds the response, publishes it on a free port and returns a copy of the Polish config that
 * points at it. download runs downloadAudio in SettingsActivity's lifecycleScope with the dialog's
 * own views, so progress, status text and buttons can be read back. Installed state is judged by
 * the files under filesDir/audio_pl and by the installed_audio_sha preference, which also decide
 * the dialog's buttons. The last test checks what a tap on a word does when a recording exists,
 * when only text to speech is available, and when audio is off.
 */
package com.garvorix.gendie

import android.content.DialogInterface
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.widget.doAfterTextChanged
import androidx.lifecycle.lifecycleScope
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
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
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class AudioPackTest {
    private var server: HttpServer? = null
    /**
     * Lets a stalled response finish. It is also counted down in tearDown, so a handler blocked on
     * it does not hold the server for up to ten seconds when stop is called.
     */
    private val release = CountDownLatch(1)
    /**
     * Getters, so each read sees the current directory and preference rather than a value captured
     * at construction.
     */
    private val dir get() = File(app.filesDir, "audio_pl")
    private val sha get() = prefs("pl_settings").getString("installed_audio_sha", null)

    @After
    fun tearDown() {
        release.countDown()
        server?.stop(0)
        resetStatics()
    }

    /**
     * Each entry's content is its own name, so an extracted file can be checked by reading it
     * back: word_1.ogg contains "word_1.ogg".
     */
    private fun zip(vararg names: String) = ByteArrayOutputStream().also { b ->
        ZipOutputStream(b).use { z -> names.forEach { z.putNextEntry(ZipEntry(it)); z.write(it.toByteArray()) } }
    }.toByteArray()

    /**
     * Lower-case hex of SHA-256, two digits per byte and 64 characters in all, the same form as
     * the config's audioSha256.
     */
    private fun hex(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }

    /** Serves [body] from 127.0.0.1; with [stall], sends half and waits for [release]. */
    private fun serve(body: ByteArray, hash: String = hex(body), stall: Boolean = false): LanguageConfig {
        // Port 0 lets the system pick a free port, which is read back from address.port when the
        // URL is built.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/p.zip") { ex ->
                ex.sendResponseHeaders(200, body.size.toLong())
                ex.responseBody.use {
                    // With stall, the full length is still announced, so after the first half the
                    // client can report exactly 50%, for example 100000 of 200000 bytes.
                    val half = if (stall) body.size / 2 else body.size
                    // flush pushes the first half out before the wait, so the client sees progress
                    // while the rest is held back.
                    it.write(body, 0, half); it.flush()
                    if (stall) release.await(10, TimeUnit.SECONDS)
                    it.write(body, half, body.size - half)
                }
            }
            start()
        }
        // Only the URL and the expected hash differ from the stock Polish config; a caller can
        // pass a wrong hash to force a mismatch.
        return LanguageManager.POLISH.copy(audioZipUrl = "http://127.0.0.1:${server!!.address.port}/p.zip", audioSha256 = hash)
    }

    private fun settings() = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()

    private fun openDialog(s: SettingsActivity): AlertDialog {
        s.findViewById<Button>(R.id.btnDownloadAudio).performClick()
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    private fun AlertDialog.text(id: Int) = findViewById<TextView>(id)!!.text.toString()
    private fun AlertDialog.buttons() = listOf(text(R.id.btnDownloadAction), text(R.id.btnDelete))

    /**
     * Returns the Job, so tests can wait for it to complete or hand it to the activity for
     * cancelling.
     */
    private fun download(s: SettingsActivity, d: AlertDialog, cfg: LanguageConfig) = s.lifecycleScope.launch {
        downloadAudio(s, cfg, false, d, d.findViewById(R.id.progressBar)!!, d.findViewById(R.id.tvProgressPercent)!!,
            d.findViewById(R.id.tvDescription)!!, d.findViewById(R.id.btnDelete)!!, d.findViewById(R.id.btnDownloadAction)!!)
    }

    @Test
    fun packFromLocalServerIsDownloadedVerifiedAndInstalled() {
        val cfg = serve(zip("word_0.ogg", "word_1.ogg"))
        val s = settings()
        val d = openDialog(s)
        val seen = mutableListOf<String>()
        // Records every status text the download sets, keeping intermediate stages that a final
        // read would miss.
        d.findViewById<TextView>(R.id.tvDescription)!!.doAfterTextChanged { seen += it.toString() }
        val job = download(s, d, cfg)
        idleUntil { job.isCompleted }

        // distinct drops repeats, since a stage may set the same text more than once; the order of
        // stages is still checked.
        assertEquals(listOf("Downloading...", "Verifying...", "Extracting..."), seen.distinct())
        assertEquals("100%", d.text(R.id.tvProgressPercent))
        assertEquals("word_1.ogg", File(dir, "word_1.ogg").readText())
        assertEquals(cfg.audioSha256, sha)
        assertEquals("Audio installed successfully!", ShadowToast.getTextOfLatestToast())
        assertFalse(d.isShowing)
    }

    @Test
    fun stopCancelsTheRunningDownload() {
        // A zero-filled payload; its content does not matter because the download is stopped
        // halfway.
        val cfg = serve(ByteArray(200_000), stall = true)
        val s = settings()
        val d = openDialog(s)
        val job = download(s, d, cfg)
        // Stores the job in the activity's private downloadJob, so the dialog's action button has
        // a running job to cancel.
        SettingsActivity::class.java.getDeclaredField("downloadJob").apply { isAccessible = true }.set(s, job)
        idleUntil { d.text(R.id.tvProgressPercent) == "50%" }
        assertTrue(AudioDownloadManager.isDownloading)

        // Pressed while the server is still stalled; counting down release afterwards lets the
        // server thread finish its write instead of blocking.
        d.findViewById<Button>(R.id.btnDownloadAction)!!.performClick()
        release.countDown()
        idleUntil { !AudioDownloadManager.isDownloading && job.isCompleted }
        assertTrue(job.isCancelled)
        assertFalse(d.isShowing)
        assertEquals("Download cancelled", ShadowToast.getTextOfLatestToast())
        // Cancelling leaves neither a partial install directory nor the temporary zip in the
        // cache.
        assertFalse(dir.exists() || File(app.cacheDir, "temp_pl_audio.zip").exists())
    }

    @Test
    fun dialogOffersDownloadUpdateCheckAndDeleteByInstalledState() {
        val s = settings()
        var d = openDialog(s)
        // With no files and no stored hash, the dialog offers Download, and its second button only
        // closes it.
        assertEquals(listOf("Download", "Close"), d.buttons())
        d.findViewById<Button>(R.id.btnDelete)!!.performClick()
        assertFalse(d.isShowing)

        dir.mkdirs(); File(dir, "word_0.ogg").writeText("x")
        // Files are present, but the stored hash differs from the config's audioSha256, which
        // marks the pack as outdated.
        prefs("pl_settings").edit().putString("installed_audio_sha", "older").commit()
        assertEquals("Update Now", openDialog(s).text(R.id.btnDownloadAction))

        prefs("pl_settings").edit().putString("installed_audio_sha", LanguageManager.POLISH.audioSha256).commit()
        d = openDialog(s)
        assertEquals(listOf("Check for Updates", "Delete"), d.buttons())
        // With the matching hash, this button only reports that nothing newer exists.
        d.findViewById<Button>(R.id.btnDownloadAction)!!.performClick()
        assertEquals("You already have the newest version!", ShadowToast.getTextOfLatestToast())

        d.findViewById<Button>(R.id.btnDelete)!!.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Deletion is confirmed in a second dialog and finishes through posted work, so the main
        // looper is idled before the checks.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(dir.exists())
        assertNull(sha)
        assertEquals("Audio deleted", ShadowToast.getTextOfLatestToast())
        // The same dialog updates in place to the not-installed buttons.
        assertEquals(listOf("Download", "Close"), d.buttons())
    }

    @Test
    fun hashMismatchAndEscapingEntryInstallNothing() {
        val s = settings()
        val d = openDialog(s)
        val seen = mutableListOf<String>()
        d.findViewById<TextView>(R.id.tvDescription)!!.doAfterTextChanged { seen += it.toString() }
        // A 64-digit hash that does not match the served zip, so verification fails after a
        // complete download.
        val job = download(s, d, serve(zip("word_0.ogg"), hash = "0".repeat(64)))
        idleUntil { job.isCompleted }
        assertTrue("Error: Hash mismatch" in seen)
        assertEquals("Download failed.", ShadowToast.getTextOfLatestToast())
        // On failure the dialog stays open and offers Download again.
        assertTrue(d.isShowing)
        assertEquals("Download", d.text(R.id.btnDownloadAction))
        assertFalse(File(dir, "word_0.ogg").exists())
        assertNull(sha)

        server!!.stop(0)
        // "../evil.ogg" resolves out of filesDir/audio_pl to filesDir/evil.ogg. The whole pack
        // must be refused, even though its other entry is an ordinary name.
        val bad = serve(zip("word_0.ogg", "../evil.ogg"))
        // downloadAndExtract is called directly, and its false result is the refusal.
        assertFalse(runBlocking { AudioDownloadManager.downloadAndExtract(app, bad) { _, _ -> } })
        assertFalse(File(app.filesDir, "evil.ogg").exists())
        assertNull(sha)
    }

    @Test
    fun tapOnWordPlaysRecordingElseSpeaksElseNothing() {
        var player: ShadowMediaPlayer? = null
        // The create listener captures the shadow of whatever MediaPlayer the activity creates, so
        // its source and state can be checked.
        ShadowMediaPlayer.setCreateListener { _, shadow -> player = shadow }
        val start = Robolectric.buildActivity(StartActivity::class.java).setup()
        val tvWord = start.get().findViewById<TextView>(R.id.tvWord)
        val word = tvWord.text.toString()
        // The recording's name comes from the word's audio index, in the same word_<n>.ogg form
        // the pack contains.
        val file = File(dir, "word_${WordRepository.getAudioIndex(word)}.ogg")
        dir.mkdirs(); file.writeText("ogg")
        // Robolectric's MediaPlayer only prepares sources it has media info for; this one has a
        // 100 ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.absolutePath), ShadowMediaPlayer.MediaInfo(100, 0))
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // Reports the engine as ready, then clears anything spoken during setup, so only speech
        // from taps is seen.
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        tts.clearLastSpokenText()

        tvWord.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // A present recording is played, and text to speech stays silent.
        assertEquals(DataSource.toDataSource(file.absolutePath), player!!.dataSource)
        assertEquals(ShadowMediaPlayer.State.STARTED, player!!.state)
        assertNull(tts.lastSpokenText)

        file.delete()
        tvWord.performClick()
        // Without the file, the word is spoken instead.
        assertEquals(word, tts.lastSpokenText)

        tts.clearLastSpokenText()
        prefs("pl_settings").edit().putBoolean("enable_audio", false).commit()
        // The activity is paused and resumed after enable_audio is turned off; a tap then produces
        // no speech.
        start.pause().resume()
        tvWord.performClick()
        assertNull(tts.lastSpokenText)
        start.pause().stop().destroy()
    }
}

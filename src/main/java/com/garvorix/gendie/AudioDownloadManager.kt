/*
 * Downloads a language's audio zip, checks its SHA-256 against the config and unpacks it into a
 * per-language folder under filesDir. downloadAndExtract runs on the IO dispatcher: it streams the
 * zip to a cache file, hashes it, wipes the old folder, extracts, and then records the installed
 * hash in the "<id>_settings" preferences. isUpdateAvailable compares that recorded hash with the
 * config's hash. isAudioInstalled and getLocalAudioFile only inspect files on disk. isDownloading
 * is shared state that stays true while a download is in progress.
 */
package com.garvorix.gendie

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.zip.ZipInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

object AudioDownloadManager {
    // True while downloadAndExtract is running
    var isDownloading = false
        private set

    /**
     * Preference key holding the hash of the zip that was last fully extracted; deleteAudio
     * removes it.
     */
    private const val PREF_INSTALLED_SHA = "installed_audio_sha"
    private const val AUDIO_DIR_PREFIX = "audio_"

    /**
     * Returns true only when the zip downloaded, matched config.audioSha256 and extracted
     * completely; a hash mismatch, cancellation or any exception yields false. onProgress gets a
     * percent and a status text and is called on the IO thread.
     */
    suspend fun downloadAndExtract(context: Context, config: LanguageConfig, onProgress: (Int, String) -> Unit): Boolean = withContext(Dispatchers.IO) {
        isDownloading = true
        // The name includes the language id, so different languages use different temp paths.
        val tempZipFile = File(context.cacheDir, "temp_${config.id}_audio.zip")
        try {
            val url = URL(config.audioZipUrl)
            var connection = url.openConnection() as HttpURLConnection

            // Follow a single redirect
            connection.connect()
            // Only 302 and 301 lead to the Location header being opened; any other status reads
            // the body of the first connection.
            if (connection.responseCode == HttpURLConnection.HTTP_MOVED_TEMP || connection.responseCode == HttpURLConnection.HTTP_MOVED_PERM) {
                val newUrl = connection.getHeaderField("Location")
                connection = URL(newUrl).openConnection() as HttpURLConnection
            }

            // Is -1 when the server sends no length, and then no progress is reported while
            // downloading.
            val fileLength = connection.contentLength
            connection.inputStream.use { input ->
                FileOutputStream(tempZipFile).use { output ->
                    val data = ByteArray(8192)
                    var total: Long = 0
                    var count: Int

                    while (input.read(data).also { count = it } != -1) {
                        // Stop if the coroutine was cancelled
                        if (!isActive) return@withContext false

                        total += count
                        output.write(data, 0, count)
                        if (fileLength > 0) {
                            // total is a Long, so total * 100 cannot overflow on large files; for
                            // example, 4,096,000 of 8,192,000 bytes gives 409,600,000 / 8,192,000
                            // = 50.
                            onProgress(((total * 100) / fileLength).toInt(), "Downloading...")
                        }
                    }
                }
            }

            // Check after download completes
            if (!isActive) return@withContext false

            onProgress(100, "Verifying...")
            val calculatedHash = calculateSHA256(tempZipFile)
            // calculateSHA256 produces lowercase hex and this is an exact string comparison, so
            // the configured hash must also be lowercase hex.
            if (calculatedHash != config.audioSha256) {
                onProgress(0, "Error: Hash mismatch")
                return@withContext false
            }

            // Check before extracting
            if (!isActive) return@withContext false

            onProgress(100, "Extracting...")
            val outDir = File(context.filesDir, "$AUDIO_DIR_PREFIX${config.id}")
            // Wiping first keeps files from an older version out of the new install; the recorded
            // version goes with them, so a failed reinstall does not pass as installed and current.
            deleteAudio(context, config)
            outDir.mkdirs()

            ZipInputStream(tempZipFile.inputStream()).use { zipIn ->
                var entry = zipIn.nextEntry
                while (entry != null) {
                    // Check during long extraction loops
                    if (!isActive) return@withContext false

                    val newFile = File(outDir, entry.name)
                    // Canonical paths resolve ".." segments, so an entry like "../x.ogg" lands
                    // outside outDir and throws, which the catch turns into false. The appended
                    // separator keeps a sibling such as "audio_de2" from passing as inside
                    // "audio_de".
                    if (!newFile.canonicalPath.startsWith(outDir.canonicalPath + File.separator)) {
                        throw SecurityException("Zip entry is outside of the target dir: ${entry.name}")
                    }
                    if (entry.isDirectory) newFile.mkdirs()
                    else {
                        newFile.parentFile?.mkdirs()
                        newFile.outputStream().use { out -> zipIn.copyTo(out) }
                    }
                    entry = zipIn.nextEntry
                }
            }

            // This is written only after every entry has been extracted, so an interrupted install
            // still reports an update as available.
            context.getSharedPreferences("${config.id}_settings", Context.MODE_PRIVATE).edit()
                .putString(PREF_INSTALLED_SHA, config.audioSha256).apply()

            true
        } catch (e: Exception) {
            // CancellationException is a subclass of Exception,
            // so cancellation also ends up here.
            false
        } finally {
            // Runs on every exit, including the early cancellation returns, so no temporary zip
            // is left behind.
            tempZipFile.delete()
            // Clearing the flag in finally resets it after errors and cancellation as well.
            isDownloading = false
        }
    }

    fun isUpdateAvailable(context: Context, config: LanguageConfig): Boolean {
        // A missing or empty folder counts as needing a download, whatever hash is recorded.
        if (!isAudioInstalled(context, config)) return true
        val prefs = context.getSharedPreferences("${config.id}_settings", Context.MODE_PRIVATE)
        val installedSha = prefs.getString(PREF_INSTALLED_SHA, "")
        return installedSha != config.audioSha256
    }

    fun isAudioInstalled(context: Context, config: LanguageConfig): Boolean {
        val dir = File(context.filesDir, "$AUDIO_DIR_PREFIX${config.id}")
        // list() returns null when the path is not a readable directory, so a plain file there
        // counts as not installed.
        return dir.exists() && dir.list()?.isNotEmpty() == true
    }

    fun deleteAudio(context: Context, config: LanguageConfig) {
        val dir = File(context.filesDir, "$AUDIO_DIR_PREFIX${config.id}")
        if (dir.exists()) dir.deleteRecursively()
        context.getSharedPreferences("${config.id}_settings", Context.MODE_PRIVATE).edit()
            .remove(PREF_INSTALLED_SHA).apply()
    }

    fun getLocalAudioFile(context: Context, langId: String, wordIndex: Int): File? {
        // Expects files named word_<index>.ogg at the top of the zip; for example, langId "de"
        // with index 12 resolves to audio_de/word_12.ogg, and null means that clip is absent.
        val file = File(context.filesDir, "$AUDIO_DIR_PREFIX$langId/word_${wordIndex}.ogg")
        return if (file.exists()) file else null
    }

    private fun calculateSHA256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { fis ->
            val buffer = ByteArray(8192)
            var n: Int
            while (fis.read(buffer).also { n = it } != -1) {
                digest.update(buffer, 0, n)
            }
        }
        // Each byte becomes two hex digits, with negative bytes formatted as unsigned, so the
        // 32-byte digest yields 64 characters.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }
}

/*
 * Round-trips one language's progress through the JSON backup in SettingsActivity. pick presses a
 * button and answers the document picker with a file URI. Exports are parsed with Gson, and
 * imports are fed by writing text to the same cache file. snapshot copies the four Polish and type
 * preference files, so the restored state can be compared key for key. The second test walks
 * through malformed, mismatched and too-new files and the toast or dialog each one produces.
 */
package com.garvorix.gendie

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Process
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import com.google.gson.JsonParser
import kotlinx.coroutines.job
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowProcess
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.FileOutputStream

@RunWith(RobolectricTestRunner::class)
class BackupTest {
    /**
     * Every opened activity is kept, so tearDown can destroy it even if an assert failed early;
     * runCatching skips activities already destroyed.
     */
    private val opened = mutableListOf<ActivityController<*>>()
    private val file get() = File(app.cacheDir, "backup.json")
    private val files = listOf("pl_stats", "pl_progress", "pl_settings", "types_progress")

    @After
    fun tearDown() {
        opened.forEach { runCatching { it.pause().stop().destroy() } }
        resetStatics()
    }

    private fun <T : Activity> open(c: Class<T>, i: Intent? = null) = Robolectric.buildActivity(c, i).also { opened += it }.setup().get()
    private fun toast() = ShadowToast.getTextOfLatestToast()
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog?
    private fun snapshot() = files.associateWith { HashMap(prefs(it).all) }

    /** Presses the button and hands the document picker's answer back to the activity. */
    private fun SettingsActivity.pick(button: Int, f: File = file) {
        findViewById<Button>(button).performClick()
        // The picker is launched for a result, and its recorded request is answered as if the user
        // chose f.
        val request = shadowOf(this).nextStartedActivityForResult
        shadowOf(this).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(f)))
    }

    private fun SettingsActivity.importText(text: String) {
        file.writeText(text)
        pick(R.id.btnImportData)
        // The import runs in lifecycleScope, so it is done once that scope has no child jobs left.
        idleUntil { lifecycleScope.coroutineContext.job.children.none() }
    }

    @Test
    fun exportedFileRestoresThisLanguagesProgressWithItsTypes() {
        prefs("pl_progress").edit().putInt("learn_threshold", 1).commit()
        prefs("pl_settings").edit().putInt("flash_delay", 500).putBoolean("enable_audio", false).commit()
        prefs("types_progress").edit().putBoolean("fr_done_fr_1", true).commit()
        // Real answers in a lesson and a drill fill the stats, progress and types files, rather
        // than hand-written values.
        answer(open(StartActivity::class.java), "pl")
        answer(open(PatternPracticeActivity::class.java, Intent(app, PatternPracticeActivity::class.java)
            .putExtra("LEVEL_ID", "pl_2").putExtra("F_SUF", "a")), "pl")
        // The activities are destroyed before the snapshot, so anything they write on pause or
        // stop is included.
        opened.forEach { it.pause().stop().destroy() }
        opened.clear()
        val before = snapshot()
        // Guards the test itself: every file has content, and active time was recorded.
        assertTrue(before.values.all { it.isNotEmpty() } && before.getValue("pl_stats").containsKey("active_minutes"))

        val s = open(SettingsActivity::class.java)
        // Java 17 refuses ParcelFileDescriptor's reflection on FileDescriptor.fd, so the write is handed to the same file.
        shadowOf(s.contentResolver).registerOutputStreamSupplier(Uri.fromFile(file)) { FileOutputStream(file) }
        s.pick(R.id.btnBackupData)
        idleUntil { toast() != null }
        assertEquals("Backup saved successfully!", toast())
        val json = JsonParser.parseString(file.readText()).asJsonObject
        // Version code 16 and the origin language are the header fields that an import checks
        // first.
        assertEquals(16 to "pl", json["appVersionCode"].asInt to json["originLang"].asString)
        // Only this language's type keys are exported; the French one is left out.
        assertEquals(before.getValue("types_progress").keys - "fr_done_fr_1", json["typesProgress"].asJsonObject.keySet())

        // Changes made after the backup: a new score, a wiped progress file with a new key, and a
        // new Polish type key.
        prefs("pl_stats").edit().putLong("total_score", 999L).commit()
        prefs("pl_progress").edit().clear().putString("later", "x").commit()
        prefs("types_progress").edit().putBoolean("pl_done_pl_9", true).commit()
        s.pick(R.id.btnImportData)
        idleUntil { dialog()?.isShowing == true }
        dialog()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil { toast() == s.getString(R.string.import_success) }
        // Equality with the earlier snapshot shows that the import replaces rather than merges:
        // "later" and pl_done_pl_9 vanish, while fr_done_fr_1 survives.
        assertEquals(before, snapshot())
        // After a one-second delay, the app restarts into MainActivity in a fresh task and kills
        // its own process.
        advance(1000)
        val restart = shadowOf(s).nextStartedActivity
        assertEquals(MainActivity::class.java.name, restart.component!!.className)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.flags)
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
    }

    @Test
    fun badFilesAreRefusedWithTheirMessages() {
        prefs("pl_progress").edit().putInt("learn_threshold", 7).commit()
        val s = open(SettingsActivity::class.java)
        // The parent directory does not exist, so opening the output fails.
        s.pick(R.id.btnBackupData, File(app.cacheDir, "missing/backup.json"))
        idleUntil { toast() != null }
        assertEquals("Failed to save backup.", toast())

        ShadowToast.reset()
        // Blank content is dropped without a toast or a dialog.
        s.importText(" \n")
        assertNull(toast())
        assertNull(dialog())
        // Each case fails before any confirmation dialog: a JSON array instead of an object, a
        // missing version or language, or a backup from another language, whose message names that
        // language.
        for ((text, msg) in listOf("[1, 2]" to "Invalid backup file.",
                """{"originLang": "pl"}""" to "Invalid backup data.",
                """{"appVersionCode": 16}""" to "Invalid backup data.",
                """{"appVersionCode": 16, "originLang": "fr"}""" to s.getString(R.string.import_error_lang_mismatch, "French"))) {
            ShadowToast.reset()
            s.importText(text)
            assertEquals(text, msg, toast())
        }
        assertNull(dialog())

        // A version code above 16 asks for an app update instead of importing.
        s.importText("""{"appVersionCode": 17, "originLang": "pl"}""")
        assertEquals("Update Required", dialog()!!.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        // A "stats" value of the wrong type passes the header checks and reaches confirmation; it
        // fails only while the data is applied.
        s.importText("""{"appVersionCode": 16, "originLang": "pl", "stats": 5}""")
        ShadowToast.reset()
        dialog()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil { toast() == s.getString(R.string.import_error_invalid) }
        // The failed apply left the existing progress untouched.
        assertEquals(7, prefs("pl_progress").getInt("learn_threshold", 0))
    }
}

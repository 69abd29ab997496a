/*
 * Runs an audio download through AudioDownloadManager.downloadAndExtract and mirrors its progress
 * into a dialog's bar and labels. On success it shows a toast that depends on whether audio was
 * already installed, then dismisses the dialog. On failure it reports and refreshes the buttons
 * only while the calling coroutine is still active, so a cancelled download ends silently.
 */
package com.garvorix.gendie

import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.google.android.material.progressindicator.LinearProgressIndicator
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.isActive

/**
 * Handles the coroutine logic for downloading audio
 */
internal suspend fun downloadAudio(
    activity: SettingsActivity,
    currentConfig: LanguageConfig,
    wasAlreadyInstalled: Boolean,
    dialog: AlertDialog,
    progressBar: LinearProgressIndicator,
    tvPercent: TextView,
    tvDesc: TextView,
    btnDelete: Button,
    btnAction: Button
) {
    // Each progress callback is posted through runOnUiThread before it touches the views.
    val success = AudioDownloadManager.downloadAndExtract(activity, currentConfig) { percent, desc ->
        activity.runOnUiThread {
            progressBar.progress = percent
            tvPercent.text = "$percent%"
            tvDesc.text = desc
        }
    }

    if (success) {
        val msg = if (wasAlreadyInstalled) "Audio updated successfully!" else "Audio installed successfully!"
        Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show()
        dialog.dismiss()
    } else if (coroutineContext.isActive) {
        Toast.makeText(activity, "Download failed.", Toast.LENGTH_SHORT).show()
        activity.updateUiState(
            activity,
            currentConfig,
            btnDelete,
            progressBar,
            tvPercent,
            btnAction,
            tvDesc
        )
    }
}

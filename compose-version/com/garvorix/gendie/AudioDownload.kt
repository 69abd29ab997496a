package com.garvorix.gendie

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * Handles the actual download and installation of audio packs.
 *
 * This function uses [AudioDownloadManager] to perform the heavy lifting
 * and updates the UI state through the provided callback.
 *
 * @param context The context.
 * @param config The language configuration for the language whose audio is being downloaded.
 * @param progress [MutableIntState] to track the current download progress.
 * @param statusText [MutableState] for a human-readable status message.
 * @param isDownloading [MutableState] indicating if a download is currently active.
 * @param isInstalled [MutableState] reflecting whether the pack is fully installed.
 * @param isUpdateAvailable [MutableState] indicating if a newer version exists.
 * @param showAudioDialog [MutableState] to control the visibility of the audio management dialog.
 */
suspend fun downloadAudio(
    context: Context,
    config: LanguageConfig,
    progress: MutableIntState,
    statusText: MutableState<String>,
    isDownloading: MutableState<Boolean>,
    isInstalled: MutableState<Boolean>,
    isUpdateAvailable: MutableState<Boolean>,
    showAudioDialog: MutableState<Boolean>
) {
    // Perform the download and extraction.
    // After the process finishes (or fails), we update the state variables
    // so the UI on screen reflects the new reality (e.g., showing "Update Available" or "Installed").
    val success = AudioDownloadManager.downloadAndExtract(context, config) { progressPercent, status ->
        progress.intValue = progressPercent
        // The last status reported stays on screen after the run, because statusText is not reset
        // here.
        statusText.value = status
    }
    // Reset on both success and failure.
    isDownloading.value = false
    // Installed and update flags are queried again after the run rather than derived from success,
    // so both outcomes show the manager's current state.
    isInstalled.value = AudioDownloadManager.isAudioInstalled(context, config)
    isUpdateAvailable.value = AudioDownloadManager.isUpdateAvailable(context, config)
    if (success) {
        Toast.makeText(context, "Audio updated successfully!", Toast.LENGTH_SHORT).show()
        showAudioDialog.value = false
    } else {
        // The dialog stays open on failure, keeping the final status text visible.
        Toast.makeText(context, "Download failed.", Toast.LENGTH_SHORT).show()
    }
}

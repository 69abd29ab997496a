/*
 * Top-level composable lambdas hold fixed pieces of settings-screen UI: a title, an info icon and
 * text labels. Because each is a value rather than a function, it can be passed straight into a
 * composable slot parameter. The RowScope-receiver ones match slots typed RowScope.() -> Unit,
 * such as a Material3 Button's content. Strings resolve through stringResource during composition,
 * so they follow the current locale. No state is shared, and no call order is required.
 */
package com.garvorix.gendie

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Sizes are in sp, so the 24sp title scales with the user's font-size setting.
 */
val mainSettingsTitle: @Composable () -> Unit = {
    Text(
        text = stringResource(R.string.main_settings),
        fontSize = 24.sp,
        fontWeight = FontWeight.Bold
    )
}

/**
 * The "Info" content description is a literal, so screen readers hear it untranslated in every
 * locale.
 */
val infoIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(id = R.drawable.ic_info),
        contentDescription = "Info"
    )
}

val remindersButtonText: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.settings_reminders))
}

val licensesButtonText: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.settings_licenses))
}

val privacyPolicyButtonText: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.privacy_policy))
}

val downloadAudioPackButtonText: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.download_audio_pack))
}

val socialsButtonText: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.socials))
}

val reWatchTutorialButtonText: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.re_watch_tutorial))
}

val exportDataButtonText: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.export_data))
}

val importDataButtonText: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.import_data))
}

/**
 * "OK" is hard-coded, unlike the other labels, so it is never localized.
 */
val okButtonText: @Composable RowScope.() -> Unit = {
    Text(text = "OK")
}

val closeButtonText: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.close))
}

/**
 * Shows the same string as socialsButtonText, but bold and without a RowScope receiver.
 */
val socialsBoldTitle: @Composable () -> Unit = {
    Text(
        text = stringResource(R.string.socials),
        fontWeight = FontWeight.Bold
    )
}

val audioDownloadTitle: @Composable () -> Unit = {
    Text(text = stringResource(R.string.audio_download))
}

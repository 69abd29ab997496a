package com.garvorix.gendie

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource

/**
 * Composable lambdas used by the reminder settings screen: the info icon and
 * the label of the pick-time button.
 */
object ComposableSingletonsReminderSettingsActivity {

    internal val infoIcon: @Composable () -> Unit = {
        Icon(painterResource(id = R.drawable.ic_info), contentDescription = "Info")
    }

    /**
     * The RowScope receiver lets this go straight into a button's content slot, which lays out its
     * children in a row.
     */
    internal val pickTimeLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(id = R.string.reminder_pick_time))
    }
}

/*
 * Provides an info-icon slot with the same drawable and untranslated "Info" description as the
 * settings version.
 */
package com.garvorix.gendie

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource

val startInfoIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(id = R.drawable.ic_info),
        contentDescription = "Info"
    )
}

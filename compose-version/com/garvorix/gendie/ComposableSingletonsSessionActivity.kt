/*
 * Provides the session screen's reusable UI pieces: a theme-tinted info icon and two 16sp text
 * labels whose RowScope receiver lets them fill row-shaped content slots.
 */
package com.garvorix.gendie

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp

/**
 * Composable lambdas of the session screen, held as singletons so each one is created only once.
 */
@Suppress("unused")
object ComposableSingletonsSessionActivity {
    /**
     * The tint follows the theme's onSurface color, while the accessibility description is a fixed
     * literal rather than a string resource.
     */
    val tutorialInfoIcon: @Composable () -> Unit = { Icon(painter = painterResource(id = R.drawable.ic_info), contentDescription = "Tutorial Info", tint = MaterialTheme.colorScheme.onSurface) }

    /**
     * No color is set, so the text inherits the surrounding content color.
     */
    val reviewCurrentCardsLabel: @Composable RowScope.() -> Unit = { Text(text = stringResource(id = R.string.session_review_current_cards), fontSize = 16.sp) }

    /**
     * Unlike the review label, the color is fixed to white whatever the theme.
     */
    val learnNewCardsLabel: @Composable RowScope.() -> Unit = { Text(text = stringResource(id = R.string.session_learn_new_cards), color = Color.White, fontSize = 16.sp) }
}

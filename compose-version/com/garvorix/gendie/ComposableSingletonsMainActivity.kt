/*
 * Each UI piece is held in a top-level val, so every use shares one lambda instance instead of
 * building a new one. The labels read their text through stringResource, so it follows the current
 * resource configuration. preparingCard shows the preparingCardContent lambda inside a Card.
 */
package com.garvorix.gendie

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Composable lambdas used by the main activity's UI: the language switch icon and label,
 * the labels of the start, types, settings and statistics buttons, the close button label
 * and the card shown while the dictionary is being prepared.
 */
internal val globeIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(id = R.drawable.ic_globe),
        contentDescription = stringResource(id = R.string.switch_language)
    )
}

/**
 * Only this label sets its color to white. The other labels take their color from the slot that
 * hosts them.
 */
internal val startButtonLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(id = R.string.main_start),
        color = Color.White,
        fontSize = 16.sp
    )
}

internal val typesButtonLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(id = R.string.main_types),
        fontSize = 16.sp
    )
}

internal val settingsButtonLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(id = R.string.main_settings),
        fontSize = 16.sp
    )
}

internal val statisticsButtonLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(id = R.string.main_statistics),
        fontSize = 16.sp
    )
}

/**
 * The ColumnScope receiver matches the content parameter of Card, which is what lets preparingCard
 * pass this lambda straight in.
 */
internal val preparingCardContent: @Composable ColumnScope.() -> Unit = {
    Column(
        modifier = Modifier.padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // No progress value is given, so the spinner is indeterminate. The bottom padding keeps it
        // apart from the message below.
        CircularProgressIndicator(
            modifier = Modifier.padding(bottom = 16.dp)
        )
        // This message is a literal string, unlike the other labels, which come from string
        // resources.
        Text(
            text = "Preparing dictionary, please wait...",
            style = MaterialTheme.typography.bodyLarge
        )
    }
}

internal val preparingCard: @Composable () -> Unit = {
    Card(
        modifier = Modifier.padding(16.dp),
        shape = RoundedCornerShape(16.dp),
        content = preparingCardContent
    )
}

internal val closeButtonLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(id = R.string.close))
}

/**
 * This lambda has no RowScope receiver, so it fits slots typed as a plain () -> Unit.
 */
internal val switchLanguageLabel: @Composable () -> Unit = {
    Text(stringResource(id = R.string.switch_language))
}

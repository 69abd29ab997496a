package com.garvorix.gendie

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Manages composable singletons for the TypesListActivity.
 */
internal object ComposableSingletonsTypesListActivity {
    /**
     * Title composable displaying the noun types string in bold.
     */
    val nounTypesTitleLambda = @Composable {
        // stringResource is resolved during composition, so the title follows the current locale
        // each time it recomposes.
        Text(
            text = stringResource(R.string.noun_types),
            fontWeight = FontWeight.Bold,
            fontSize = 24.sp
        )
    }

    /**
     * Tutorial Icon composable showing info icon.
     */
    val tutorialInfoIconLambda = @Composable {
        // Screen readers announce this fixed literal; it is not taken from string resources, so it
        // reads the same in every locale.
        Icon(
            painter = painterResource(R.drawable.ic_info),
            contentDescription = "Tutorial Info"
        )
    }

    /**
     * Spacing composable for adding vertical space in lists.
     */
    val spacerItemLambda: @Composable (LazyItemScope.() -> Unit) = {
        Spacer(modifier = Modifier.height(16.dp))
    }
}

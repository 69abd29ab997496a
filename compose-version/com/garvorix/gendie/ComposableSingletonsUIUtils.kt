package com.garvorix.gendie

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Contains composable singletons for the UI utilities.
 */
internal object ComposableSingletonsUIUtils {
    /**
     * Label composable showing the "OK" text inside a text button.
     */
    val textButtonLabelLambda: @Composable (RowScope.() -> Unit) = {
        Text("OK")
    }
}

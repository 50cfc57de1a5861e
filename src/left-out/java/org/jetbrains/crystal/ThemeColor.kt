/*
 * Holds a light and a dark color, with dark defaulting to light, and picks one while composing
 * from MaterialTheme.colors.isLight.
 */
package org.jetbrains.crystal

import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

data class ThemeColor(val light: Color, val dark: Color = light) {
    val current: Color @Composable get() =
        if (MaterialTheme.colors.isLight)
            light
        else
            dark
}

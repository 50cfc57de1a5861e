/*
 * Keeps the app card's logo as a composable lambda taking one size, which the card calls to draw
 * the logo; screen readers skip the logo.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

import com.jetbrains.toolbox.ui.AppImages

import org.jetbrains.crystal.Image

internal object AppCardLambdas {
    /**
     * The logo is square: passing 32.dp draws it 32 by 32.
     */
    @JvmField
    internal val appLogo: @Composable (Dp) -> Unit = { it: Dp ->
        Image(image = AppImages.appLogo, contentDescription = null, modifier = Modifier.size(it))
    }
}

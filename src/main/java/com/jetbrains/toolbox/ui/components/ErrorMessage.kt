/*
 * Composable that fades an error icon in and out with visible and attaches message to it as a
 * tooltip.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.animations.FastFadeInOut
import com.jetbrains.app.desktop.compose.getUnit
import org.jetbrains.crystal.Icon
import com.jetbrains.toolbox.platform.images.GenericImageKeys

@Composable
fun ErrorMessage(
    visible: Boolean,
    message: String,
    modifier: Modifier = Modifier,
    iconSize: Dp = getUnit(2),
    boxSize: Dp = Dp.Unspecified
) {
    FastFadeInOut(visible) {
        // Tooltip text takes the theme's onError color, while the icon is tinted with the error
        // color.
        TooltipArea(
            text = message,
            textStyle = MaterialTheme.typography.body1.copy(
                color = MaterialTheme.colors.onError
            )
        ) {
            // The caller's modifier goes to the icon rather than to the fade or tooltip wrappers.
            Icon(
                key = GenericImageKeys.error,
                size = iconSize,
                containerSize = boxSize,
                modifier = modifier,
                tint = MaterialTheme.colors.error
            )
        }
    }
}

/*
 * Shows the add icon as a button that calls onClick. A tooltip wraps it and offers its hint only
 * while the button is enabled.
 */
package com.jetbrains.toolbox.ai.chat.ui.components.message.controlPanel

import androidx.compose.foundation.TooltipPlacement
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.jetbrains.toolbox.platform.images.GenericImageKeys

import org.jetbrains.crystal.IconButton
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.theme.LocalTooltipStyle

@Composable
internal fun AttachContentButton(
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    tooltipPlacement: TooltipPlacement? = LocalTooltipStyle.current.placement,
    onClick: () -> Unit
) {
    TooltipArea(
        text = if (enabled) {
            "Attach content"
        } else {
            // A null text means a disabled button shows no hint.
            null
        },
        tooltipPlacement = tooltipPlacement ?: LocalTooltipStyle.current.placement
    ) {
        IconButton(
            icon = GenericImageKeys.add,
            onClick = onClick,
            enabled = enabled,
            modifier = modifier
        )
    }
}

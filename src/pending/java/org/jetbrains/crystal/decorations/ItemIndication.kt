package org.jetbrains.crystal.decorations

import androidx.compose.foundation.Indication
import androidx.compose.foundation.IndicationInstance
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.Dp
import org.jetbrains.crystal.theme.ThemeColor

public class ItemIndication(
    private val cornerRadius: Dp = DefaultIndicationCornerRadius,
    private val backgroundColor: ThemeColor = DefaultBackgroundColor
) : Indication {
    @Composable
    override fun rememberUpdatedInstance(interactionSource: InteractionSource): IndicationInstance {
        val isPressed = interactionSource.collectIsPressedAsState()
        val isHovered = interactionSource.collectIsHoveredAsState()
        val isFocused = interactionSource.collectIsFocusedAsState()
        // The theme color is resolved during composition. It is a remember key, so a theme change
        // builds a new instance with the new color.
        val backgroundColor = backgroundColor.current
        // cornerRadius is not a key because it is fixed for this ItemIndication. The states are
        // read at draw time, so they redraw without a new instance.
        val instance = remember(interactionSource, backgroundColor) {
            DefaultItemIndicationInstance(
                isPressed,
                isHovered,
                isFocused,
                cornerRadius,
                backgroundColor
            )
        }
        return instance
    }

}

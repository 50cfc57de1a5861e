/*
 * Draws a tab's background as a rounded rectangle behind its content through Compose's Indication
 * API. rememberTabIndication reads the palette colours and keeps one TabIndicationFactory per
 * selection and colour set. The factory creates a TabIndicationNode for each interaction source,
 * and that node picks a colour on every draw from its base class's pressed, hovered and focused
 * flags.
 */
package com.jetbrains.toolbox.ui.components.tabstrip

import androidx.compose.foundation.Indication
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.node.DelegatableNode
import androidx.compose.ui.unit.Dp

import org.jetbrains.crystal.decorations.AbstractIndicationFactory
import org.jetbrains.crystal.decorations.AbstractIndicationNode
import org.jetbrains.crystal.theme.CrystalPalette

private class TabIndicationFactory(
    private val selected: Boolean,
    private val selectedColor: Color,
    private val hoverColor: Color,
    private val cornerRadius: Dp,
    private val externalFocused: State<Boolean>?
) : AbstractIndicationFactory() {

    /**
     * Each node copies the factory's values into vals, so new values need a new factory.
     */
    override fun create(interactionSource: InteractionSource): DelegatableNode =
        TabIndicationNode(
            interactionSource = interactionSource,
            selected = selected,
            selectedColor = selectedColor,
            hoverColor = hoverColor,
            cornerRadius = cornerRadius,
            externalFocused = externalFocused,
        )

    // externalFocused takes no part in equality
    override fun equals(other: Any?): Boolean =
        other is TabIndicationFactory &&
            selected == other.selected &&
            selectedColor == other.selectedColor &&
            hoverColor == other.hoverColor &&
            cornerRadius == other.cornerRadius

    /**
     * Hashes the same four fields that equals compares, so equal factories get equal hashes.
     */
    override fun hashCode(): Int {
        var result = selected.hashCode()
        result = 31 * result + selectedColor.hashCode()
        result = 31 * result + hoverColor.hashCode()
        result = 31 * result + cornerRadius.hashCode()
        return result
    }
}

private class TabIndicationNode(
    interactionSource: InteractionSource,
    private val selected: Boolean,
    private val selectedColor: Color,
    private val hoverColor: Color,
    private val cornerRadius: Dp,
    private val externalFocused: State<Boolean>?,
) : AbstractIndicationNode(interactionSource) {

    override fun ContentDrawScope.draw() {
        // Focus passed in from outside counts the same as the node's own focus; when it is null,
        // only the node's own focus matters.
        val isAnyFocused = isFocused || externalFocused?.value == true
        // If none of these hold, no background is drawn, so an idle, unselected tab shows only its
        // content.
        if (isPressed || isHovered || isAnyFocused || selected) {
            val tabColor =
                when {
                    // A selected tab with its own focus gets the colour halfway between
                    // selectedColor and hoverColor. External focus alone leaves a selected tab at
                    // selectedColor, because this branch checks isFocused, not isAnyFocused.
                    selected && isFocused -> lerp(selectedColor, hoverColor, 0.5f)
                    selected -> selectedColor
                    isAnyFocused -> hoverColor
                    else -> hoverColor
                }
            drawRoundRect(
                color = tabColor,
                size = size,
                cornerRadius = CornerRadius(cornerRadius.toPx(), cornerRadius.toPx()),
            )
        }
        // Content is drawn last so it sits on top of the background rectangle.
        drawContent()
    }
}

/**
 * The background of a tab: the selected colour when [selected], the hover colour while hovered, pressed or focused.
 */
@Composable
fun rememberTabIndication(selected: Boolean): Indication {
    val selectedColor = CrystalPalette.General.primaryBackground.current
    val hoverColor = CrystalPalette.General.hover.current
    // The factory is rebuilt only when selection or a palette colour changes; the corner radius is
    // always the fixed TabCornerRadius.
    return remember(selected, selectedColor, hoverColor) {
        TabIndicationFactory(selected, selectedColor, hoverColor, TabCornerRadius, externalFocused = null)
    }
}

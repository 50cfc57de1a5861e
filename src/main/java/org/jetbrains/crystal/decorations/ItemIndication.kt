/*
 * Supplies an Indication that highlights interactive items with a rounded, theme-aware background.
 * ItemIndication is a factory whose create builds one ItemIndicationNode per interaction source.
 * That node reads the pressed, hovered and focused flags from its base class on each draw. It then
 * picks the light or dark ThemeColor variant from the current content color.
 * rememberItemIndication keeps one instance per radius and color pair across recompositions.
 */
package org.jetbrains.crystal.decorations

import androidx.compose.foundation.Indication
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.material.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.node.CompositionLocalConsumerModifierNode
import androidx.compose.ui.node.DelegatableNode
import androidx.compose.ui.node.currentValueOf
import androidx.compose.ui.unit.Dp
import com.jetbrains.app.desktop.compose.getUnit
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.ThemeColor

public class ItemIndication(
    private val cornerRadius: Dp = DefaultIndicationCornerRadius,
    private val backgroundColor: ThemeColor = DefaultBackgroundColor
) : AbstractIndicationFactory() {
    override fun create(interactionSource: InteractionSource): DelegatableNode =
        ItemIndicationNode(interactionSource, cornerRadius, backgroundColor)

    /**
     * Equality is by value, so two factories with the same radius and color count as the same
     * indication.
     */
    override fun equals(other: Any?): Boolean =
        other is ItemIndication && cornerRadius == other.cornerRadius && backgroundColor == other.backgroundColor

    /**
     * Built from the same two fields as equals, so equal instances always hash equally.
     */
    override fun hashCode(): Int = 31 * cornerRadius.hashCode() + backgroundColor.hashCode()
}

/**
 * Draws the rounded background behind the content while it is pressed, hovered or focused. Light
 * content color means the dark theme, so the dark variant of the color is used.
 */
private class ItemIndicationNode(
    interactionSource: InteractionSource,
    private val cornerRadius: Dp,
    private val backgroundColor: ThemeColor,
) : AbstractIndicationNode(interactionSource), CompositionLocalConsumerModifierNode {
    override fun ContentDrawScope.draw() {
        if (isPressed || isHovered || isFocused) {
            // For example, white content has luminance 1.0, which is above 0.5, so the dark
            // variant is chosen.
            val dark = currentValueOf(LocalContentColor).luminance() > 0.5f
            drawRoundRect(
                color = if (dark) backgroundColor.dark else backgroundColor.light,
                size = size,
                cornerRadius = CornerRadius(cornerRadius.toPx())
            )
        }
        // Drawn after the highlight so the content stays visible above it.
        drawContent()
    }
}

public val DefaultBackgroundColor: ThemeColor = CrystalPalette.General.hover

@Composable
public fun rememberItemIndication(
    cornerRadius: Dp = DefaultIndicationCornerRadius,
    backgroundColor: ThemeColor = DefaultBackgroundColor,
): Indication = remember(cornerRadius, backgroundColor) {
    // A new instance is built only when cornerRadius or backgroundColor changes. Otherwise the
    // remembered one is returned.
    ItemIndication(cornerRadius, backgroundColor)
}

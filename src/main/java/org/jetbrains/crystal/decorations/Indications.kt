/*
 * Provides indications that paint a rounded fill under an element according to how it is being
 * interacted with. A factory creates one node per interaction source. In onAttach the node
 * collects that source's interactions and counts the active presses, hovers and focuses, and it
 * invalidates drawing after each event so that draw picks the color afresh. Factories define
 * equality over their drawing parameters, which lets Compose keep existing nodes when an equal
 * factory is passed again. rememberFilledIndication resolves theme colors during composition and
 * rebuilds its factory only when a color or the radius changes.
 */
package org.jetbrains.crystal.decorations

import androidx.compose.foundation.IndicationNodeFactory
import androidx.compose.foundation.interaction.FocusInteraction
import androidx.compose.foundation.interaction.HoverInteraction
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.node.DelegatableNode
import androidx.compose.ui.node.DrawModifierNode
import androidx.compose.ui.node.invalidateDraw
import androidx.compose.ui.unit.Dp
import kotlinx.coroutines.launch
import org.jetbrains.crystal.theme.ThemeColor

/**
 * An indication built from nodes that draw by the pressed, hovered and focused state of their
 * interaction source. Subclasses compare equal when they draw the same.
 */
abstract class AbstractIndicationFactory : IndicationNodeFactory {
    abstract override fun create(interactionSource: InteractionSource): DelegatableNode
    abstract override fun equals(other: Any?): Boolean
    abstract override fun hashCode(): Int
}

/**
 * Follows [interactionSource] and redraws whenever its state changes.
 */
abstract class AbstractIndicationNode(private val interactionSource: InteractionSource) : Modifier.Node(), DrawModifierNode {
    /**
     * These are counters rather than flags, so overlapping interactions of one kind, such as two
     * presses before one release, keep the state active until each of them has ended.
     */
    private var pressCount = 0
    private var hoverCount = 0
    private var focusCount = 0

    protected val isPressed: Boolean get() = pressCount > 0
    protected val isHovered: Boolean get() = hoverCount > 0
    protected val isFocused: Boolean get() = focusCount > 0

    override fun onAttach() {
        // The collection runs in the node's coroutine scope, which is cancelled when the node
        // detaches, so nothing stops it explicitly.
        coroutineScope.launch {
            // End events are clamped at zero, so a release or exit without a matching start cannot
            // make a count negative.
            interactionSource.interactions.collect { interaction ->
                when (interaction) {
                    is PressInteraction.Press -> pressCount++
                    is PressInteraction.Release, is PressInteraction.Cancel -> pressCount = (pressCount - 1).coerceAtLeast(0)
                    is HoverInteraction.Enter -> hoverCount++
                    is HoverInteraction.Exit -> hoverCount = (hoverCount - 1).coerceAtLeast(0)
                    is FocusInteraction.Focus -> focusCount++
                    is FocusInteraction.Unfocus -> focusCount = (focusCount - 1).coerceAtLeast(0)
                }
                // This runs for every interaction, including kinds that are not counted. Nothing
                // else marks the node for redraw after its counts change.
                invalidateDraw()
            }
        }
    }

    abstract override fun ContentDrawScope.draw()
}

/**
 * Draws a rounded [backgroundColor] under the content while it is pressed, hovered or focused.
 */
class DefaultIndicationFactory(val backgroundColor: Color, val cornerRadius: Dp) : AbstractIndicationFactory() {
    /**
     * The resting color is transparent, so nothing is filled until the element becomes active.
     */
    override fun create(interactionSource: InteractionSource): DelegatableNode =
        FilledIndicationNode(interactionSource, Color.Transparent, backgroundColor, cornerRadius)

    override fun equals(other: Any?): Boolean =
        other is DefaultIndicationFactory && backgroundColor == other.backgroundColor && cornerRadius == other.cornerRadius

    /**
     * The hash mixes the same fields that equals compares, so equal factories always hash alike.
     */
    override fun hashCode(): Int = 31 * backgroundColor.hashCode() + cornerRadius.hashCode()
}

/**
 * Always fills the element with [backgroundColor], and with [hoverColor] while it is pressed,
 * hovered or focused.
 */
class FilledIndicationFactory(val cornerRadius: Dp, val backgroundColor: Color, val hoverColor: Color) : AbstractIndicationFactory() {
    override fun create(interactionSource: InteractionSource): DelegatableNode =
        FilledIndicationNode(interactionSource, backgroundColor, hoverColor, cornerRadius)

    override fun equals(other: Any?): Boolean =
        other is FilledIndicationFactory && cornerRadius == other.cornerRadius &&
            backgroundColor == other.backgroundColor && hoverColor == other.hoverColor

    override fun hashCode(): Int = (31 * cornerRadius.hashCode() + backgroundColor.hashCode()) * 31 + hoverColor.hashCode()
}

@Composable
fun rememberFilledIndication(cornerRadius: Dp, backgroundColor: ThemeColor, hoverColor: ThemeColor): FilledIndicationFactory {
    // Reading current during composition ties the result to the theme. When the theme changes, the
    // new colors become new remember keys and a new factory is built.
    val background = backgroundColor.current
    val hover = hoverColor.current
    return remember(cornerRadius, background, hover) { FilledIndicationFactory(cornerRadius, background, hover) }
}

private class FilledIndicationNode(
    interactionSource: InteractionSource,
    private val backgroundColor: Color,
    private val activeColor: Color,
    private val cornerRadius: Dp,
) : AbstractIndicationNode(interactionSource) {
    override fun ContentDrawScope.draw() {
        // One active interaction is enough. For example, an element that is hovered but not
        // pressed still shows activeColor.
        val color = if (isPressed || isHovered || isFocused) activeColor else backgroundColor
        // A transparent color is skipped rather than drawn.
        if (color != Color.Transparent) {
            drawRoundRect(color = color, size = size, cornerRadius = CornerRadius(cornerRadius.toPx()))
        }
        // The content is drawn after the fill, so the fill always sits behind it.
        drawContent()
    }
}

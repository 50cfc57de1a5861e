/*
 * Renders a vertical list of radio options, each with its own content, an optional description and
 * a custom-drawn circle. RadioButtonGroup turns each RadioItem into the private generic
 * RadioButton. That item is marked selected when its value equals selectedValue, and its clicks go
 * to onCheckedChange. The generic RadioButton makes the whole row selectable and shows a hand
 * cursor. It then draws the circle through the Boolean overload, which animates two filled dots
 * over 100 ms on a Canvas inside a stroked ring.
 */
package org.jetbrains.crystal

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material.LocalContentAlpha
import androidx.compose.material.LocalContentColor
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.RadioButtonColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.dp

import com.jetbrains.app.desktop.compose.unit

import org.jetbrains.crystal.decorations.cursor
import org.jetbrains.crystal.layout.alignedByBaseline
import org.jetbrains.crystal.theme.CrystalPalette

/**
 * The outer dot is as wide as the button, so when selected its 8dp radius fills the ring. The
 * inner dot has a 3dp radius and is painted on top of it.
 */
private val RadioButtonSize = 16.dp
private val RadioButtonOuterDotSize = RadioButtonSize
private val RadioButtonInnerDotSize = 6.dp
private val RadioStrokeWidth = 1.dp


@Composable
fun <T : Any> RadioButtonGroup(
    items: List<RadioItem<T>>,
    selectedValue: T?,
    modifier: Modifier = Modifier,
    onCheckedChange: (T) -> Unit
) {
    // selectableGroup marks the children as one group for accessibility, so they are treated as a
    // single set of radio choices.
    Column(modifier = modifier.selectableGroup()) {
        // Selection uses ==, so a null selectedValue selects nothing, because T is non-null. Items
        // that share a value all show as selected.
        items.forEach { radioItem ->
            RadioButton(modifier = Modifier.padding(vertical = 0.25.unit),
                content = radioItem.content,
                description = radioItem.description,
                value = radioItem.value,
                selected = radioItem.value == selectedValue,
                enabled = radioItem.enabled,
                onClick = { onCheckedChange(it) })
        }
    }
}

@Composable
private fun <T> RadioButton(
    value: T,
    modifier: Modifier = Modifier,
    selected: Boolean = false,
    enabled: Boolean = true,
    onClick: (T) -> Unit,
    description: (@Composable () -> Unit)? = null,
    content: @Composable () -> Unit
) {
    // key(value) ties this item's remembered state, such as the interaction source, to its value
    // rather than to its position in the list.
    key(value) {
        Column(modifier = Modifier.padding(bottom = 1.unit)) {
            val interactionSource = remember { MutableInteractionSource() }
            Row(
                modifier = modifier
                    .selectable(
                        selected = selected,
                        interactionSource = interactionSource,
                        indication = null,
                        enabled = enabled,
                        role = Role.RadioButton,
                        onClick = { onClick(value) }
                    )
                    .cursor(PointerIcon.Hand, enabled),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(1.unit)
            ) {
                // The visible circle sits in this baseline-aligned wrapper. Clicks on the whole
                // row are handled by the row's own selectable modifier above.
                alignedByBaseline {
                    RadioButton(
                        selected = selected,
                        onClick = { onClick(value) },
                        // the enclosing row already carries the radio button semantics
                        modifier = Modifier
                            .align(Alignment.Top)
                            .clearAndSetSemantics { },
                        enabled = enabled,
                    )
                }
                // alignByBaseline lines up the first baseline of the content with the other
                // baseline-aligned child of the row.
                Row(
                    modifier = Modifier.alignByBaseline(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {

                    // Disabled items draw their content at half alpha. Enabled items draw it at
                    // full alpha.
                    CompositionLocalProvider(LocalContentAlpha provides if (enabled) 1f else 0.5f) {
                        content()
                    }
                }
            }
            // The description goes under the row in its own Box, indented from the start so it
            // sits below the content rather than below the circle.
            if (description != null) {
                Box(modifier = Modifier.padding(start = 3.unit), contentAlignment = Alignment.TopStart) {
                    // An enabled description uses the secondary text color. A disabled one keeps
                    // the surrounding content color and is dimmed to half alpha. The body2 style
                    // is given the same color, so text that reads its color from the style
                    // matches.
                    val contentColor = if (enabled) CrystalPalette.General.secondaryText.current else LocalContentColor.current
                    CompositionLocalProvider(
                        LocalContentColor provides contentColor,
                        LocalContentAlpha provides if (enabled) 1f else 0.5f,
                        LocalTextStyle provides MaterialTheme.typography.body2.copy(color = contentColor)
                    ) {
                        description()
                    }
                }
            }
        }
    }
}

@Composable
private fun RadioButton(
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    interactionSource: MutableInteractionSource = remember { MutableInteractionSource() },
    colors: RadioButtonColors = RadioButtonDefaults.colors()
) {
    // The outer dot radius animates to 8dp when selected and to 0dp when not.
    val dotRadius by animateDpAsState(
        if (selected) RadioButtonOuterDotSize / 2 else 0.dp,
        animationSpec = tween(durationMillis = 100)
    )
    // The inner dot radius animates between 3dp and 0dp in step with the outer dot.
    val radioSize by animateDpAsState(
        if (selected) RadioButtonInnerDotSize / 2 else 0.dp,
        animationSpec = tween(durationMillis = 100)
    )
    // The ring always takes the unselected color, so only the dot color changes with selection.
    val strokeColor by colors.radioColor(enabled, false)
    val dotColor by colors.radioColor(enabled, selected)
    val circleColor = CrystalPalette.Grays.white100

    // requiredSize keeps the circle at 16dp whatever constraints it gets. wrapContentSize centers
    // it when more space is offered.
    val selectableModifier =
        modifier
            .selectable(
                selected = selected,
                interactionSource = interactionSource,
                indication = null,
                enabled = enabled,
                onClick = onClick
            )
            .wrapContentSize(Alignment.Center)
            .requiredSize(RadioButtonSize)

    Canvas(selectableModifier) {
        // The ring radius is reduced by half the stroke so the stroke stays inside the 16dp
        // bounds. For example, at density 2 the radius is 16px − 1px = 15px, and the 2px stroke
        // spans 14px to 16px.
        val strokeWidth = RadioStrokeWidth.toPx()
        drawCircle(
            color = strokeColor,
            radius = (RadioButtonSize / 2).toPx() - strokeWidth / 2,
            style = Stroke(strokeWidth)
        )
        // Dots are skipped at radius 0, which is the fully deselected state. The white inner dot
        // is drawn after the colored dot so it lands on top.
        if (dotRadius > 0.dp)
            drawCircle(dotColor, dotRadius.toPx(), style = Fill)
        if (radioSize > 0.dp)
            drawCircle(circleColor, radioSize.toPx(), style = Fill)
    }
}

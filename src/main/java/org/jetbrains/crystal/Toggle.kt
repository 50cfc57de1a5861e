/*
 * Draws a compact on/off switch on a Canvas and adds two labelled variants built on top of it. The
 * base Toggle animates the track color, thumb color and thumb position from the SwitchColors and
 * the checked flag, then paints a round-capped line and a circle inside a fixed 24 by 16 dp box.
 * The overload taking a composable label places the switch and the label in a HorizontalZebra,
 * aligned by baseline. The String overload passes a ClickableLabel into that overload, so clicking
 * the text also flips the state. Every animation here goes through getToggleAnimationSpec, so a
 * disabled toggle snaps to its new values instead of animating.
 */
package org.jetbrains.crystal

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.snap
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material.SwitchColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.jetbrains.app.desktop.compose.unit
import org.jetbrains.crystal.animations.defaultTween
import org.jetbrains.crystal.animations.fastTween
import org.jetbrains.crystal.decorations.cursor
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.layout.alignedByBaseline

/**
 * The width, height and thumb size together set the geometry: the thumb radius of 6 dp fits inside
 * the 16 dp track height.
 */
private val ToggleWidth = 24.dp;
private val ToggleHeight = 16.dp;
private val ThumbDiameter = 12.dp;
/**
 * Colors should be customized by passing [SwitchColors.thumbColor] and [SwitchColors.trackColor]
 */
@Composable
fun Toggle(
    checked: Boolean,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    colors: SwitchColors = SwitchDefaults.colors(),
    onCheckedChange: ((Boolean) -> Unit),
) {
    val trackColor by animateColorAsState(
        colors.trackColor(enabled, checked).value,
        getToggleAnimationSpec(enabled = enabled)
    )
    val thumbColor by animateColorAsState(
        colors.thumbColor(enabled, checked).value,
        getToggleAnimationSpec(enabled = enabled)
    )
    // This is the x coordinate of the thumb center: 16 dp when checked and 24 - 16 = 8 dp when
    // unchecked, so a 6 dp radius keeps the thumb 2 dp inside each end.
    val thumbPosition by animateDpAsState(
        if (checked) ToggleHeight else ToggleWidth - ToggleHeight,
        getToggleAnimationSpec(enabled = enabled)
    )

    // requiredSize keeps the 24 by 16 dp box even under other constraints. toggleable handles
    // click and the Switch role, and it draws no indication.
    val toggleModifier = modifier.requiredSize(ToggleWidth, ToggleHeight)
        .toggleable(value = checked, interactionSource = null, indication = null, enabled = enabled, role = Role.Switch, onValueChange = onCheckedChange)
        .cursor(PointerIcon.Hand, enabled = enabled)
    Canvas(toggleModifier) {
        // paint the track
        val strokeWidth = ToggleHeight.toPx()
        // The line runs between x = 16 dp and x = 8 dp with a 16 dp stroke. Its round caps stretch
        // it by 8 dp at each end, so the track fills 0 to 24 dp as a pill.
        drawLine(
            trackColor, Offset(strokeWidth, center.y), Offset(ToggleWidth.toPx() - strokeWidth, center.y),
            strokeWidth,
            StrokeCap.Round
        )
        // paint the circle
        drawCircle(
            thumbColor,
            ThumbDiameter.toPx() / 2,
            Offset(thumbPosition.toPx(), center.y)
        )
    }
}

/**
 * This toggle requires a label.
 *
 * @param label the label for the [Toggle]
 */
@Composable
fun Toggle(
    label: @Composable (Modifier) -> Unit,
    checked: Boolean,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    colors: SwitchColors = SwitchDefaults.colors(),
    onCheckedChange: ((Boolean) -> Unit),
) {
    HorizontalZebra(1.unit, modifier = modifier) {
        alignedByBaseline { Toggle(checked, enabled = enabled, colors = colors, onCheckedChange = onCheckedChange) }
        // The label's size changes animate with fastTween only when the toggle is enabled;
        // otherwise they snap.
        label(Modifier.alignByBaseline().animateContentSize(
            animationSpec = if (enabled) fastTween() else snap()
        ))
    }
}

@Composable
fun Toggle(
    label: String,
    checked: Boolean,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    colors: SwitchColors = SwitchDefaults.colors(),
    onCheckedChange: ((Boolean) -> Unit),
) {
    Toggle(
        {
            // Clicking the text reports the negated current state, which matches what a click on
            // the switch reports.
            ClickableLabel(label, it, enabled = enabled) { onCheckedChange(!checked) }
        },
        checked,
        modifier,
        enabled,
        colors,
        onCheckedChange
    )
}

/**
 * If toggle is enabled animate changes fast, otherwise just set the value
 */
private fun <T> getToggleAnimationSpec(enabled: Boolean): AnimationSpec<T> {
    // Colors and Dp values share this helper, so the generic T lets one spec serve every
    // animation.
    return if (enabled) defaultTween(100) else snap()
}

/*
 * Renders a button that shows a warning icon beside a label, wrapped in a tooltip area that
 * receives the optional tooltip text. The button keeps the default top and bottom padding but
 * trims its start and end padding by a shared gap, the same gap that spaces the icon from the
 * label and pads the label's end.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.max
import com.jetbrains.app.desktop.compose.getUnit
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.defaultButtonPaddingValues
import org.jetbrains.crystal.layout.SpacedRow

@Composable
fun ContinueButton(
    text: String,
    tooltipText: String?,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Read once so that start and end padding resolve correctly in right-to-left layouts.
    val layoutDirection = LocalLayoutDirection.current

    TooltipArea(tooltipText) {
        Button(
            onClick = onClick,
            modifier = modifier,
            padding = PaddingValues(
                start = withoutContinueButtonGap(defaultButtonPaddingValues.calculateStartPadding(layoutDirection)),
                top = defaultButtonPaddingValues.calculateTopPadding(),
                end = withoutContinueButtonGap(defaultButtonPaddingValues.calculateEndPadding(layoutDirection)),
                bottom = defaultButtonPaddingValues.calculateBottomPadding(),
            ),
        ) {
            SpacedRow(spacing = ContinueButtonGap, verticalAlignment = Alignment.CenterVertically) {
                Icon(GenericImageKeys.warning, tint = Color.Unspecified)
                // This end padding puts back the gap trimmed from the button's end padding, so
                // when the default exceeds the gap only the start side ends up narrower.
                Text(text, modifier = Modifier.padding(end = ContinueButtonGap))
            }
        }
    }
}

// Shrinks a horizontal padding by the gap, never below zero.
private fun withoutContinueButtonGap(value: Dp): Dp =
    max(0.getUnit(), value - ContinueButtonGap)

private val ContinueButtonGap = 0.5.getUnit()

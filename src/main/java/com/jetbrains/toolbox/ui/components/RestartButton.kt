/*
 * Renders a restart button with an icon and a translated label, wrapped in a tooltip area. Half a
 * unit is trimmed from each side of the default button padding and then given back as the
 * icon-to-label spacing and the label's end padding. The total width therefore equals the default
 * padding around the icon and label.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material.LocalContentColor
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.max

import com.jetbrains.app.desktop.compose.getUnit
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.ui.localI18n

import org.jetbrains.crystal.Button
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.defaultButtonPaddingValues
import org.jetbrains.crystal.layout.SpacedRow

@Composable
fun RestartButton(
    tooltipText: String?,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val i18n = localI18n.current
    val layoutDirection = LocalLayoutDirection.current

    TooltipArea(tooltipText) {
        Button(
            onClick = onClick,
            modifier = modifier,
            padding = PaddingValues(
                start = defaultButtonPaddingValues.calculateStartPadding(layoutDirection).withoutRestartButtonGap(),
                top = defaultButtonPaddingValues.calculateTopPadding(),
                end = defaultButtonPaddingValues.calculateEndPadding(layoutDirection).withoutRestartButtonGap(),
                bottom = defaultButtonPaddingValues.calculateBottomPadding(),
            ),
        ) {
            SpacedRow(RestartButtonGap, verticalAlignment = Alignment.CenterVertically) {
                Icon(GenericImageKeys.restart, tint = LocalContentColor.current)
                // This end padding restores the gap trimmed from the end padding, so the label
                // keeps its default distance from the trailing edge.
                Text(i18n.tr("Restart"), modifier = Modifier.padding(end = RestartButtonGap))
            }
        }
    }
}

/**
 * Used both as the row spacing and as the amount trimmed from each side.
 */
private val RestartButtonGap = getUnit(0.5)

/**
 * Clamped at zero so a side padding smaller than the gap never turns negative; for example, a
 * padding exactly equal to the gap gives 0.
 */
private fun Dp.withoutRestartButtonGap(): Dp = max(getUnit(0), this - RestartButtonGap)

/*
 * Draws a clickable, padded box with a minimum height, and switches its content to the active text
 * color while the box is hovered or focused. One remembered interaction source feeds the clickable
 * modifier, its rounded indication and the hover and focus reads. When a controller is given, each
 * hover and focus change is forwarded to it, and both are reported false when the controller
 * changes or the button leaves composition.
 */
package com.jetbrains.toolbox.ui.widget.components

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.jetbrains.app.desktop.compose.getUnit
import com.jetbrains.toolbox.ui.components.withActiveTextColor

import org.jetbrains.crystal.decorations.clickable
import org.jetbrains.crystal.decorations.rememberDefaultIndication

/**
 * Clickable widget header button.
 */
@Composable
internal fun WidgetSectionHeaderButton(
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    interactionController: WidgetSectionHeaderInteractionController? = null,
    onClick: () -> Unit,
    content: @Composable () -> Unit,
) {
    // Remembered so clickable and the hover and focus collectors share one source across
    // recompositions; a fresh source each time would drop the tracked state.
    val interactionSource = remember { MutableInteractionSource() }
    // The indication follows focus through the interaction source; the highlight below reads the same source.
    val focusedState = interactionSource.collectIsFocusedAsState()
    Box(
        modifier = modifier
            .clickable(
                enabled = enabled,
                indication = rememberDefaultIndication(WidgetSectionHeaderButtonCornerRadius),
                interactionSource = interactionSource,
                onClick = onClick
            )
            .padding(WidgetSectionHeaderButtonPadding)
            .heightIn(min = WidgetSectionHeaderHeight),
        contentAlignment = Alignment.Center
    ) {
        val isHovered by interactionSource.collectIsHoveredAsState()
        val isFocused by focusedState
        val isHighlighted = isHovered || isFocused
        // Keyed on the value, so it runs again on every change and on first composition, when
        // false is reported.
        LaunchedEffect(isHovered, interactionController) {
            interactionController?.onActionHoverChanged(isHovered)
        }
        LaunchedEffect(isFocused, interactionController) {
            interactionController?.onActionFocusChanged(isFocused)
        }
        // The dispose lambda holds the old controller, so a swapped or removed controller is told
        // hover and focus ended instead of staying true.
        DisposableEffect(interactionController) {
            onDispose {
                interactionController?.onActionHoverChanged(false)
                interactionController?.onActionFocusChanged(false)
            }
        }
        withActiveTextColor(isHighlighted) {
            content()
        }
    }
}

/**
 * Only horizontal padding; the height comes from the heightIn minimum.
 */
private val WidgetSectionHeaderButtonPadding = PaddingValues(horizontal = getUnit(1))
private val WidgetSectionHeaderButtonCornerRadius = getUnit(0.75)

package com.jetbrains.toolbox.ui.mainwindow

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Divider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import com.jetbrains.app.desktop.compose.unit
import com.jetbrains.toolbox.ui.sidebar.SidebarMode
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.ThemeColor

/**
 * Used when no spec is provided higher in the tree.
 */
private val LocalSidebarModeSpec = compositionLocalOf { SidebarModeSpec(SidebarMode.default) }

private val SidebarSeparatorPadding: PaddingValues = PaddingValues(horizontal = 0.25.unit, vertical = 0.75.unit)

/**
 * Whether the item's text is marked as visually overflowing.
 */
private fun isTextOverflowing(textHasVisualOverflow: MutableState<Boolean>): Boolean =
    textHasVisualOverflow.value

/**
 * Sidebar item with a tooltip showing its text: always in [SidebarMode.Compact],
 * and in [SidebarMode.Full] only when the text overflows.
 */
@Composable
private fun SidebarItemWithTooltip(
    text: String,
    modifier: Modifier = Modifier,
    icon: @Composable (iconSize: Dp) -> Boolean,
) {
    val modeSpec = LocalSidebarModeSpec.current
    // Starts false and is handed to the content, so in Full mode no tooltip shows until the
    // content reports overflow.
    val textHasVisualOverflow = remember { mutableStateOf(false) }
    // A null tooltip text passes no text to the tooltip.
    val tooltipText: String? = when (modeSpec.mode) {
        SidebarMode.Full -> if (isTextOverflowing(textHasVisualOverflow)) text else null
        SidebarMode.Compact -> text
        else -> null
    }
    SidebarItemTooltip(text = tooltipText) {
        sidebarItemWithTooltipContent(
            modifier = modifier,
            icon = icon,
            text = text,
            textHasVisualOverflow = textHasVisualOverflow,
        )
    }
}

private fun setSeparatorText(textState: MutableState<String>, text: String) {
    textState.value = text
}

@Composable
private fun SidebarSeparator(
    text: String?,
    modifier: Modifier = Modifier,
) {
    val modeSpec = LocalSidebarModeSpec.current
    // Initialised once from the first text. Later changes arrive only through the effect below, so
    // a change to null keeps the last label rather than blanking it while the label collapses.
    val textState: MutableState<String> = remember { mutableStateOf(text.orEmpty()) }
    val isFullMode = modeSpec.mode == SidebarMode.Full
    Column(
        modifier = modifier.padding(SidebarSeparatorPadding),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The divider is always drawn. Only the label below depends on a non-null text and Full
        // mode.
        SidebarSeparator()
        VerticalExpandShrink(
            text != null && isFullMode,
            modeSpec.animated,
            Modifier.fillMaxWidth(),
            Alignment.Top,
        ) {
            separatorContent(textState)
        }
    }

    // Keyed on text, so it reruns on each change. A null is skipped, leaving the previous label in
    // place.
    LaunchedEffect(text) {
        if (text != null) {
            setSeparatorText(textState, text)
        }
    }
}

@Composable
private fun SidebarSeparator(
    modifier: Modifier = Modifier,
    color: ThemeColor = CrystalPalette.General.secondaryBorder,
) {
    Divider(
        modifier = modifier,
        color = color.current,
    )
}

package com.jetbrains.toolbox.ui.mainwindow

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import com.jetbrains.app.desktop.compose.unit
import com.jetbrains.toolbox.platform.ui.images.UiImage
import com.jetbrains.toolbox.ui.components.TextWithOverflow
import com.jetbrains.toolbox.ui.sidebar.SidebarMode
import org.jetbrains.crystal.SelectAnchorIcon
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.theme.CrystalPalette

private val SidebarItemIconSize = 2.unit
private val SidebarItemGap = 1.unit

// Content shown by DynamicBlinker while it is faded in.
@Composable
private fun AnimatedVisibilityScope.DynamicBlinkerContent(blinkerContent: @Composable () -> Unit) {
    blinkerContent()
}

// Draws the item's icon, if there is one, and reports whether it was drawn.
@Composable
private fun SidebarItemIconOrNothing(iconSource: UiImage?, iconSize: Dp): Boolean {
    // No icon means nothing is drawn and false is returned, so the text gets no leading gap.
    return if (iconSource == null) {
        false
    } else {
        SidebarItemIcon(iconSource, iconSize)
        true
    }
}

// Icon followed by the item's text; the text is shifted by a gap only when an icon precedes it.
@Composable
private fun SidebarItemWithTooltipContent(
    text: String,
    modifier: Modifier,
    icon: @Composable (Dp) -> Boolean,
    textHasVisualOverflow: MutableState<Boolean>,
) {
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        // The icon slot both draws and reports whether it drew, so the text's start gap follows
        // the real outcome rather than a guess made before composing.
        val precededByIcon = icon(SidebarItemIconSize)
        // The overflow result goes into the caller's state, so the caller decides about the
        // tooltip.
        SidebarItemText(
            text,
            if (precededByIcon) Modifier.padding(start = SidebarItemGap) else Modifier,
        ) { textHasVisualOverflow.value = it }
    }
}

// Separator label that shows its full text in a tooltip when it doesn't fit.
@Composable
private fun AnimatedVisibilityScope.SidebarSeparatorText(textState: State<String>) {
    // Remembered so the overflow flag survives recomposition; it starts false, so no tooltip
    // appears until measurement says otherwise.
    var textHasVisualOverflow by remember { mutableStateOf(false) }
    // A null tooltip means none is shown, so the full text pops up only after the label reports
    // that it overflows.
    TooltipArea(if (textHasVisualOverflow) textState.value else null) {
        TextWithOverflow(
            textState.value,
            Modifier.padding(top = 1.unit),
            CrystalPalette.General.secondaryText.current,
        ) { textHasVisualOverflow = it }
    }
}

// Settings anchor icon, visible only while the sidebar is in full mode.
@Composable
private fun SettingsSidebarItemHorizontal(
    modeSpec: SidebarModeSpec,
    iconModifier: Modifier
) {
    HorizontalExpandShrink(
        visible = modeSpec.mode == SidebarMode.Full,
        animated = modeSpec.animated,
        content = {
            SelectAnchorIcon(iconModifier)
        }
    )
}

package com.jetbrains.toolbox.ui.components.layout

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.jetbrains.app.desktop.compose.UnitKt
import com.jetbrains.toolbox.ui.components.MoreIcon

import org.jetbrains.crystal.Menu
import org.jetbrains.crystal.layout.HSpacer

// Title row of a small item, moved down by half a unit.
@Composable
private fun SmallItemTitle(title: @Composable RowScope.() -> Unit) {
    Row(modifier = Modifier.padding(top = UnitKt.getUnit(0.5))) {
        title()
    }
}

// Anchor of the item menu. The tooltip is shown only while the menu is enabled and tooltips are allowed;
// without custom anchor content the default "more" icon is used.
@Composable
private fun ItemMenuAnchor(
    enabled: Boolean,
    tooltip: String,
    anchorContent: (@Composable (String?) -> Unit)?,
    tooltipEnabled: MutableState<Boolean>,
) {
    // Reading the state here makes the anchor recompose when tooltips are switched on or off.
    val finalTooltip = if (enabled && tooltipEnabled.value) tooltip else null
    if (anchorContent == null) {
        MoreIcon(finalTooltip)
    } else {
        // Custom anchor content receives the same tooltip, which is null when the menu is disabled
        // or tooltips are off.
        anchorContent(finalTooltip)
    }
}

// Dropdown content of the item menu.
@Composable
private fun ItemMenuDropdown(
    items: List<ContextMenuItem>,
    anchorModifier: Modifier,
    onOpen: () -> Unit,
    onClose: () -> Unit,
    contextExpandedState: MutableState<Boolean>,
) {
    Menu(
        items = items,
        anchorModifier = anchorModifier,
        onOpen = onOpen,
        onClose = onClose,
        expandedState = contextExpandedState,
        anchorIndication = null,
    ) {
    }
}

// Icon next to an item title: a spacer followed by the icon resized to the image size.
@Composable
private fun TitleIcon(spacerValue: Float, imageSize: Float, icon: @Composable (String) -> Unit, iconDescription: String) {
    Row {
        // Plain floats become dp here, so a spacerValue of 4f gives a 4 dp gap.
        HSpacer(spacerValue.dp)
        Resizer(imageSize.dp) {
            icon(iconDescription)
        }
    }
}

package com.jetbrains.toolbox.ui.components.layout

import androidx.compose.foundation.Indication
import androidx.compose.foundation.TooltipPlacement
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.CursorDropdownMenu
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import org.jetbrains.crystal.Menu
import org.jetbrains.crystal.MenuItem
import org.jetbrains.crystal.decorations.rememberDefaultIndication

// Menu anchored in a box, plus a cursor dropdown menu shown while contextExpandedState is true.
@Composable
fun ItemMenu(
    tooltip: String,
    items: List<MenuItem>,
    anchorModifier: Modifier = Modifier,
    onOpen: () -> Unit = {},
    onClose: () -> Unit = {},
    enabled: Boolean = true,
    contextExpandedState: MutableState<Boolean>,
    anchorIndication: Indication? = rememberDefaultIndication(),
    anchorContent: (@Composable (String) -> Unit)? = null,
) {
    // Seeded from enabled only on first composition; later changes to enabled do not reset it.
    val canTooltipShow = remember { mutableStateOf(enabled) }

    Box {
        // Keyed on the callback, so the wrapper is rebuilt only when onOpen changes.
        val handleOpen = remember(onOpen) { { handleOpen(onOpen, canTooltipShow) } }
        val handleClose = remember(onClose) { { handleClose(onClose, canTooltipShow) } }
        // The anchor menu is disabled while the context menu is expanded, so the two menus never
        // open at the same time.
        Menu(
            items,
            anchorModifier = anchorModifier,
            onOpen = handleOpen,
            onClose = handleClose,
            enabled = enabled && !contextExpandedState.value,
            indication = anchorIndication,
        ) {
            // With an empty tooltip the anchor shows no content at all, not even the dots.
            if (tooltip != "") {
                // The tooltip is placed 20dp below the cursor.
                TooltipArea(tooltip, TooltipPlacement.CursorPoint(alignment = Alignment.BottomCenter, offset = DpOffset(0.dp, 20.dp)), canTooltipShow.value) { modifier ->
                    Box(modifier = modifier, contentAlignment = Alignment.Center) {
                        Row(modifier = Modifier.padding(10.dp), horizontalArrangement = Arrangement.spacedBy(2.dp)) {
                            repeat(3) {
                                Box(modifier = Modifier.size(4.dp).thenIf(anchorContent != null) { padding(2.dp) }.background(color = AmbientThemeManager.current.color(Res.color.new_icon_filter), shape = CircleShape))
                            }
                        }
                    }
                }
            }
        }

        // Dismissing clears contextExpandedState, which also re-enables the anchor menu above.
        CursorDropdownMenu(enabled && contextExpandedState.value, { contextExpandedState.value = false }) {
            items.forEach {
                it.content.invoke(this)
            }
        }
    }
}

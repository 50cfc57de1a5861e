package org.jetbrains.crystal

import androidx.compose.foundation.Indication
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import com.jetbrains.app.desktop.compose.unit
import org.jetbrains.crystal.decorations.rememberDefaultIndication

/**
 * A UI element that displays a dropdown menu composed of [MenuItem]s
 * under an anchor component.
 *
 * @param items menu items to display in the dropdown menu
 * @param dropdownModifier modifier for the dropdown menu
 * @param maxHeight maximum height of the dropdown menu
 * @param onOpen the callback function to be executed when state is changed to expanded
 * @param onClose the callback function to be executed when state is changed to collapsed
 * @param enabled whether the component is enabled or not
 * @param offset offset relative to the anchor
 * @param expandedState optional state to observe/control a state of the expandable anchor,
 * its value must be used to display the component on the UI
 * @param anchorIndication visual indication when the anchor element is interacted with
 * @param anchor composable holds the anchor element
 */
@Composable
fun Menu(
    items: List<MenuItem>,
    modifier: Modifier = Modifier,
    dropdownModifier: Modifier = Modifier,
    maxHeight: Dp = Dp.Unspecified,
    onOpen: () -> Unit = {},
    onClose: () -> Unit = {},
    enabled: Boolean = true,
    offset: DpOffset = DpOffset(0.dp, 0.unit),
    expandedState: MutableState<Boolean> = remember { mutableStateOf(false) },
    anchorIndication: Indication? = rememberDefaultIndication(1.unit),
    anchor: @Composable () -> Unit
) {
    // Menu only adds item actions on top of Dropdown. Every other argument is passed through
    // unchanged. The cast in onItemSelect relies on each selected item being one of items, which
    // are all MenuItem. An item whose onClick is null can still be selected, but nothing runs for
    // it. Unless a caller passes expandedState, the open or closed state is remembered inside this
    // composable.
    Dropdown(
        items = items,
        modifier = modifier,
        dropdownModifier = dropdownModifier,
        maxHeight = maxHeight,
        onOpen = onOpen,
        onClose = onClose,
        onItemClick = { item -> (item as MenuItem).onClick?.invoke() },
        enabled = enabled,
        offset = offset,
        expandedState = expandedState,
        anchorIndication = anchorIndication,
        anchor = anchor,
    )
}

package com.jetbrains.toolbox.ui.window

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import com.jetbrains.app.desktop.compose.ComposeModalDialogManager
import org.jetbrains.crystal.DropdownContent
import org.jetbrains.crystal.DropdownItem
import org.jetbrains.crystal.ISelectItem
import org.jetbrains.crystal.ScrollableDropdownContent
import org.jetbrains.crystal.SelectItem

/**
 * Shows a popup at [position] listing [items]; selecting an item reports its
 * value to [onItemSelected] and closes the popup.
 */
internal fun <T> ComposeModalDialogManager.showListPopup(
    items: List<ISelectItem<T>>,
    modifier: Modifier,
    position: IntOffset,
    maxHeight: Dp,
    onClosed: () -> Unit,
    onOpened: () -> Unit,
    onItemSelected: (T) -> Unit,
) {
    showPopup(position = position, focusable = true, onClosed = onClosed, onOpened = onOpened) {
        // With unbounded wrapping, the content measures at its own size instead of the popup's
        // incoming constraints.
        Box(modifier.wrapContentSize(unbounded = true)) {
            ScrollableDropdownContent(maxHeight) {
                // Keyed on the callback and the popup scope, the handler is rebuilt only when
                // either changes.
                DropdownContent(items, onItemSelected = remember(onItemSelected, this@showPopup) {
                    { dropdownItem: DropdownItem ->
                        (dropdownItem as? SelectItem<T>)?.let { item -> onItemSelected(item.value) }
                        this@showPopup.close()
                    }
                })
            }
        }
    }
}

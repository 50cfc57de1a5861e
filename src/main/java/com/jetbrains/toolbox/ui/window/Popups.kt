/*
 * Shows a list of select items inside a popup from the modal dialog manager; clicking an item
 * passes its value to the caller and then closes the popup.
 */
package com.jetbrains.toolbox.ui.window

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import com.jetbrains.app.desktop.compose.ComposeModalDialogManager
import org.jetbrains.crystal.DropdownContent
import org.jetbrains.crystal.DropdownItem
import org.jetbrains.crystal.ISelectItem
import org.jetbrains.crystal.ScrollableDropdownContent
import org.jetbrains.crystal.SelectItem

/**
 * Shows a popup at [position] listing [items]; selecting an item reports its
 * value to [onItemClicked] and closes the popup.
 */
internal fun <T> ComposeModalDialogManager.showListPopup(
    items: List<ISelectItem<T>>,
    modifier: Modifier,
    position: DpOffset,
    maxHeight: Dp,
    onDismissRequest: () -> Unit,
    onDidShow: () -> Unit,
    onItemClicked: (T) -> Unit,
) {
    // A click outside the popup closes it, and the caller's dismiss and shown callbacks are passed
    // in as the closed and opened hooks.
    showPopup(position = position, closeOnClickOutside = true, onClosed = onDismissRequest, onOpened = onDidShow) {
        // Unbounded wrapping lets the list take its own size rather than the popup's constraints.
        Box(modifier.wrapContentSize(unbounded = true)) {
            // A list taller than maxHeight scrolls instead of growing.
            ScrollableDropdownContent(maxHeight) {
                // The popup's own scope is saved here so the click handler can close the popup
                // later.
                val popupScope = this@showPopup
                // Remembering the handler keyed on the callback and scope rebuilds it only when
                // either changes.
                DropdownContent(items, onItemClick = remember(onItemClicked, popupScope) {
                    { dropdownItem: DropdownItem ->
                        (dropdownItem as? SelectItem<T>)?.let { item -> onItemClicked(item.value) }
                        // The popup closes even when the clicked item is not a SelectItem, which
                        // reports no value.
                        popupScope.close()
                    }
                })
            }
        }
    }
}

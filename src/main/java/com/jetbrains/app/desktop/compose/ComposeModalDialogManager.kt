/*
 * Keeps the open modal dialogs as an ordered Compose snapshot list, so composables reading dialogs
 * recompose when showPopup appends an entry or closePopup removes one. Composables reach the
 * manager through LocalModalDialogManager, which throws if none is provided.
 */
package com.jetbrains.app.desktop.compose

import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.DpSize

class ComposeModalDialogManager {

    private val _dialogs = mutableStateListOf<ModalDialogInfo>()

    val dialogs: List<ModalDialogInfo>
        get() = _dialogs

    /**
     * Shows a dialog with [content] at [position] (relative to the window); [ModalDialogScope.close] closes it.
     */
    fun showPopup(
        size: DpSize = DpSize.Unspecified,
        position: DpOffset = DpOffset.Unspecified,
        closeOnClickOutside: Boolean = false,
        onClosed: () -> Unit = {},
        onOpened: () -> Unit = {},
        content: @Composable (ModalDialogScope.() -> Unit)
    ) {
        _dialogs.add(ModalDialogInfo(size, position, closeOnClickOutside, onClosed, onOpened, content))
    }

    fun closePopup(info: ModalDialogInfo) {
        // Removes the first entry equal to info under data-class equality; an info not in the list
        // leaves it unchanged.
        _dialogs.remove(info)
    }
}

val LocalModalDialogManager = compositionLocalOf<ComposeModalDialogManager> {
    error("No LocalModalDialogManager provided")
}

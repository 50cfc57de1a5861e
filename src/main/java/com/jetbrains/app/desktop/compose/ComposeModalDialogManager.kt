package com.jetbrains.app.desktop.compose

import androidx.compose.runtime.mutableStateListOf

class ComposeModalDialogManager {

    private val _dialogs = mutableStateListOf<ModalDialogInfo>()

    val dialogs: List<ModalDialogInfo>
        get() = _dialogs

    /**
     * Removes the first entry equal to info. If no entry matches, nothing changes.
     */
    fun closePopup(info: ModalDialogInfo) {
        _dialogs.remove(info)
    }
}

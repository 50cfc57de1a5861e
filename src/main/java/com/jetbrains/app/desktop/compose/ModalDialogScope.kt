package com.jetbrains.app.desktop.compose

/**
 * What a modal popup's content may do: close the popup.
 */
interface ModalDialogScope {
    fun close()
}

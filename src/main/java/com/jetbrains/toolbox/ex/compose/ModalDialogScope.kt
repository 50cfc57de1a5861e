package com.jetbrains.toolbox.ex.compose

/**
 * A scope which provides a [close] method which might be used by the lambda which
 * is passed to [ComposeModalDialogManager.showPopup].
 */
interface ModalDialogScope {
    /**
     * Close the dialog.
     */
    fun close()
}

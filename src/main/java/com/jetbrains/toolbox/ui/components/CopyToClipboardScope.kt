package com.jetbrains.toolbox.ui.components

/**
 * What content inside [CopyToClipboard] can do: put a text on the clipboard.
 */
interface CopyToClipboardScope {
    fun copy(text: String)
}

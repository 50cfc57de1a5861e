/*
 * Copies for CopyToClipboardScope by wrapping the string in an AnnotatedString and setting it on
 * the Compose clipboard manager.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString

internal class ClipboardCopyScope(
    private val clipboardManager: ClipboardManager,
) : CopyToClipboardScope {
    override fun copy(value: String) {
        clipboardManager.setText(AnnotatedString(value))
    }
}

/*
 * Builds a pointer handler for the troubleshooting text. Each tap is hit-tested against the
 * current text layout, and a tap on the copy button replaces the pending login with a new one and
 * puts its returned code on the clipboard.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult

import com.jetbrains.toolbox.accounts.JetBrainsAccountProvider
import com.jetbrains.toolbox.ui.components.CopyToClipboardScope

internal fun troubleshootTapHandler(
    troubleshootText: AnnotatedString,
    jba: JetBrainsAccountProvider,
    copyToClipboard: CopyToClipboardScope,
    layoutResult: MutableState<TextLayoutResult>,
): PointerInputEventHandler = PointerInputEventHandler {
    // The layout is read through the state on every tap, so hit-testing follows any relayout since
    // the handler was built.
    detectTapGestures(
        onTap = { pos ->
            // A tap on the copy button restarts the login and copies the new login link
            if (layoutResult.value.copyButtonHovered(troubleshootText, pos)) {
                jba.cancelLogin()

                val ideCode = jba.initiateLogin(true)
                copyToClipboard.copy(ideCode)
            }
        },
    )
}

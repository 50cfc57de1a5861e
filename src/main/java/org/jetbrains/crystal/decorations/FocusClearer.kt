/*
 * Adds a modifier that detects taps on the element it decorates and clears whatever currently
 * holds focus through the local focus manager.
 */
package org.jetbrains.crystal.decorations

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalFocusManager

fun Modifier.focusClearer(): Modifier = composed {
    val focusManager = LocalFocusManager.current
    // Keyed on the focus manager, so a new handler is built only when the composition local
    // supplies a different manager.
    val focusClearerHandler = remember(focusManager) {
        // Tapping outside a focused element clears the focus
        PointerInputEventHandler {
            detectTapGestures(onTap = { focusManager.clearFocus() })
        }
    }

    this.pointerInput(Unit, focusClearerHandler)
}

/*
 * Makes an element focusable, asks for focus once when it enters composition, and routes key
 * presses to optional Enter and Escape callbacks. On key-down, Enter is consumed only when onEnter
 * is given. Escape is always consumed and frees the focus before onEscape runs. Other keys and
 * key-up events pass through.
 */
package org.jetbrains.crystal.decorations

import androidx.compose.foundation.focusable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type

fun Modifier.keyboardActions(
    onEnter: (() -> Unit)? = null,
    onEscape: (() -> Unit)? = null,
    enabled: Boolean = true
): Modifier = composed {
    val requester = remember { FocusRequester() }

    // Keyed on Unit, so focus is requested only on the first composition, not when the callbacks
    // or enabled change.
    LaunchedEffect(Unit) {
        requester.requestFocus()
    }

    val focusableModifier = this.focusRequester(requester)
        .focusable(enabled)
    // Rebuilt only when a callback changes. enabled takes effect through focusable, not in this
    // handler.
    val handler = remember(onEnter, onEscape) {
        { event: KeyEvent ->
            when {
                // Returning false for key-up events means each press fires an action once, not
                // twice.
                event.type != KeyEventType.KeyDown -> false
                event.key == Key.Enter && onEnter != null -> {
                    onEnter()
                    true
                }
                event.key == Key.Escape -> {
                    requester.freeFocus()
                    onEscape?.invoke()
                    true
                }
                else -> false
            }
        }
    }

    focusableModifier.onKeyEvent(handler)
}

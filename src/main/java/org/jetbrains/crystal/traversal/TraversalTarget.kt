/*
 * Registers a focusable element with the surrounding traversal context and can save whether it
 * held focus, so that focus is requested again after its state is restored. The registered state
 * object is re-added each time the context version changes. Focus changes always update that
 * object, and they update the saved flag only while tracking is on. Tracking switches on only
 * after the restore attempt has run.
 */
package org.jetbrains.crystal.traversal

import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.nativeKeyCode
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.platform.LocalInputModeManager
import org.jetbrains.crystal.ensureKeyboardInputMode

@OptIn(ExperimentalComposeUiApi::class)
internal fun Modifier.traversalTarget(
    rememberFocusedState: Boolean = true,
    stopTrackingFocusOnClick: Boolean = false,
) = composed {
    // Saveable, so the flag outlives recreation and drives the focus restore below.
    var isFocusedState by rememberSaveable { mutableStateOf(false) }
    // Starts false and resets whenever rememberFocusedState changes, so focus events that arrive
    // before the restore effect runs cannot overwrite the saved flag.
    var isTrackingFocusedState by remember(rememberFocusedState) { mutableStateOf(false) }
    val state = remember { TraversalTargetState() }
    val context = LocalTraversalContext.current
    val inputModeManager = LocalInputModeManager.current

    // Keyed by context.version: a new version disposes this effect, removing the target, and then
    // adds it again.
    DisposableEffect(context.version) {
        context.addTarget(state)
        onDispose { context.removeTarget(state) }
    }

    // Restore focus if this target was focused before, then start tracking focus changes.
    LaunchedEffect(rememberFocusedState) {
        if (rememberFocusedState && isFocusedState) {
            inputModeManager.ensureKeyboardInputMode()
            state.focusRequester.requestFocus()
        }
        // Set after the focus request, so focus changes during the restore do not count as user
        // tracking.
        isTrackingFocusedState = rememberFocusedState
    }

    this
        .let {
            // Activating the target by Enter or a press stops remembering its focus state.
            if (rememberFocusedState && stopTrackingFocusOnClick) it
                .onPreviewKeyEvent {
                    // Compares native key codes instead of Key values.
                    if (it.type == KeyEventType.KeyDown && it.key.nativeKeyCode == Key.Enter.nativeKeyCode) {
                        isTrackingFocusedState = false
                    }
                    // Returning false leaves the key event unconsumed, so Enter still reaches the
                    // element's own handlers.
                    false
                }
                .onPointerEvent(PointerEventType.Press, PointerEventPass.Initial) {
                    // The Initial pass runs this before descendants see the press.
                    isTrackingFocusedState = false
                }
            else it
        }
        .onFocusChanged {
            // hasFocus also counts a focused descendant, so a container target reports focus while
            // its child has it.
            state.isFocused = it.isFocused || it.hasFocus
            if (rememberFocusedState && isTrackingFocusedState) {
                isFocusedState = state.isFocused
            }
        }
        .focusRequester(state.focusRequester)
}

package com.jetbrains.app.desktop.compose.input

import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import com.jetbrains.toolbox.desktop.hotkeys.Hotkey
import com.jetbrains.toolbox.desktop.hotkeys.Shortcut
import com.jetbrains.toolbox.desktop.input.KeyboardModifiers

/**
 * Composition local holding the current [KeyboardRuntime]; reading it without a provider fails.
 */
val LocalKeyboardRuntime = compositionLocalOf<KeyboardRuntime> {
  error("No KeyboardRuntime provided")
}

/**
 * Carries over only the shortcut's hotkey, preview-event flag and action.
 */
private fun Shortcut.toDispatchEntry(): DispatchEntry = DispatchEntry(
  hotkey = hotkey,
  isOnPreviewEvent = isOnPreviewEvent,
  action = action,
)

/**
 * Combines the key with this event's own ctrl, meta, alt and shift flags, so the modifiers reflect
 * the moment of this event.
 */
fun KeyEvent.toHotkey(): Hotkey = Hotkey(
  key = this.key.toInputKey(),
  modifiers = KeyboardModifiers.create(
    ctrl = isCtrlPressed,
    meta = isMetaPressed,
    alt = isAltPressed,
    shift = isShiftPressed,
  )
)

package org.jetbrains.crystal.hotkeys

import androidx.compose.ui.input.key.Key
import com.jetbrains.toolbox.desktop.hotkeys.Hotkey
import com.jetbrains.toolbox.desktop.hotkeys.Shortcut
import com.jetbrains.app.desktop.compose.input.KeyboardRuntime
import com.jetbrains.app.desktop.compose.input.ShortcutRegistration
import com.jetbrains.app.desktop.compose.input.toInputKey

class ShortcutSubscriptionScope internal constructor(
  private val keyboardRuntime: KeyboardRuntime,
  private val registrations: MutableList<ShortcutRegistration>,
) {
  fun addShortcut(hotkey: Hotkey, onPreviewEvent: Boolean = false, action: () -> Unit) {
    // The action always counts as handling the event
    val shortcut = Shortcut(hotkey, onPreviewEvent) {
      action()
      true
    }
    // Also recorded in the caller's list, so the caller can end every registration of this scope.
    registrations.add(keyboardRuntime.registerLocal(shortcut))
  }

  /**
   * [preventDefault] false lets the key go on to the focused element after the action has run.
   */
  fun addShortcut(key: Key, onPreviewEvent: Boolean = false, preventDefault: Boolean = true, action: () -> Unit) {
    val shortcut = Shortcut(Hotkey(key.toInputKey()), onPreviewEvent) {
      action()
      preventDefault
    }
    registrations.add(keyboardRuntime.registerLocal(shortcut))
  }
}

package org.jetbrains.crystal.hotkeys

import androidx.compose.ui.input.key.Key
import com.jetbrains.toolbox.desktop.hotkeys.Hotkey
import com.jetbrains.toolbox.desktop.hotkeys.Shortcut
import com.jetbrains.toolbox.ex.compose.input.KeyEventHandler
import com.jetbrains.toolbox.ex.compose.input.toInputKey

class ShortcutSubscriptionScope internal constructor(
  private val keyEventHandler: KeyEventHandler,
  private val addedShortcuts: MutableList<Shortcut>,
) {
  fun addShortcut(hotkey: Hotkey, onPreviewEvent: Boolean = false, action: () -> Unit) {
    // The action always counts as handling the event
    val shortcut = Shortcut(hotkey, onPreviewEvent) {
      action()
      true
    }
    keyEventHandler.addShortcut(shortcut)
    // Also recorded in the caller's list, so the caller sees every shortcut this scope registered.
    addedShortcuts.add(shortcut)
  }

  /**
   * Unlike the Hotkey overload, onPreviewEvent has no default here.
   */
  fun addShortcut(key: Key, onPreviewEvent: Boolean, action: () -> Unit) =
    addShortcut(Hotkey(key.toInputKey()), onPreviewEvent, action)
}

/*
 * Maps Escape to a database change that deletes the entity of the enclosing window, found by the
 * id read from composition.
 */
package com.jetbrains.toolbox.ai.chat.ui

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.rhizome.ui.changeDatabase
import com.jetbrains.toolbox.ui.LocalWindowId
import com.jetbrains.toolbox.ui.window.WindowEntity
import com.jetbrains.toolbox.desktop.hotkeys.Hotkey
import org.jetbrains.crystal.hotkeys.HotkeyEffect
import com.jetbrains.toolbox.desktop.input.InputKey

private val CloseHotkey = Hotkey(InputKey.Escape)

/** Closes the window this is shown in when Escape is pressed. */
@Composable
fun CloseOnEscAction() {
  val windowId = LocalWindowId.current
  // getOrNull makes a press after the entity is gone do nothing.
  HotkeyEffect(CloseHotkey, changeDatabase { WindowEntity.getOrNull(windowId)?.delete() })
}

/*
 * Abstracts a desktop window for Compose code: the AWT window, a native handle, size in pixels and
 * dp, file dialogs, focus-loss handling and hotkey registration. LocalApplicationWindow publishes
 * an implementation down the composition tree.
 */
package org.jetbrains.crystal

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.unit.DpSize
import java.awt.FileDialog
import java.awt.Window
import com.jetbrains.toolbox.desktop.hotkeys.Hotkey
import com.jetbrains.toolbox.desktop.hotkeys.Shortcut
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf

interface ApplicationWindow {
  val window: Window?

  val handle: Long

  val size: Size

  val dpSize: DpSize

  fun createFileDialog(): FileDialog

  fun preventWindowFocusLoss(onFocusLost: () -> Unit)

  /**
   * Shortcuts start disabled unless enabled is passed; keep the returned Shortcut to hand it to
   * removeShortcut later.
   */
  fun addShortcut(hotkey: Hotkey, enabled: Boolean = false, action: () -> Boolean): Shortcut
  fun removeShortcut(shortcut: Shortcut)

  fun getDefaultKeyAction(): Map<KeyEventType, (KeyEvent) -> Boolean>
}

/**
 * Has no usable default: reading it without a provider above throws IllegalStateException.
 */
val LocalApplicationWindow: ProvidableCompositionLocal<ApplicationWindow> =
    compositionLocalOf { error("CompositionLocal LocalApplicationWindow not present") }

@file:JvmName("WindowEntityKt")

package com.jetbrains.toolbox.ui.window

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.window.WindowScope
import com.jetbrains.toolbox.desktop.window.WindowId
import com.jetbrains.toolbox.rhizome.ui.changeDatabase
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import org.tinylog.kotlin.Logger

/**
 * Mirrors the AWT window's activation state into the focused flag of the window entity with the given id.
 */
@Composable
fun WindowScope.RhizomeListeners(id: WindowId) {
  // Each call runs as its own database change.
  val setFocus = changeDatabase<Boolean> { focus ->
    Logger.info { "Window focus change: $id is ${if (focus) "focused" else "defocused"}" }
    // Events for an id with no entity are dropped instead of failing.
    WindowEntity.getOrNull(id)?.setFocused(this, focus)
  }

  // Keyed on id, so a new id detaches the old listener before attaching a new one, and no
  // duplicate listeners pile up.
  DisposableEffect(id) {
    val windowListener = object : WindowAdapter() {
      override fun windowActivated(e: WindowEvent?) = setFocus(true)
      // Focus that moves to one of the window's own dialogs, such as a folder chooser, stays with the window
      override fun windowDeactivated(e: WindowEvent?) { if (e?.oppositeWindow?.owner !== window) setFocus(false) }
    }

    window.addWindowListener(windowListener)

    onDispose {
      window.removeWindowListener(windowListener)
    }
  }
}

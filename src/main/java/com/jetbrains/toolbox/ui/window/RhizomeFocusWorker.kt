/*
 * Connects Rhizome focus requests to the AWT window of the current WindowScope. A database effect
 * for the given window id watches WindowFocusRequestEntity and handles each request whose target
 * window has that id.
 */
package com.jetbrains.toolbox.ui.window

import androidx.compose.runtime.Composable
import androidx.compose.ui.window.WindowScope
import com.jetbrains.toolbox.desktop.window.WindowId
import com.jetbrains.toolbox.rhizome.ui.DatabaseEffect
import fleet.kernel.change
import fleet.kernel.rete.each
import fleet.kernel.rete.filter
import fleet.kernel.rete.launchOnEach

// Brings the window forward for each pending focus request for it, then deletes the request.
@Composable
internal fun WindowScope.RhizomeFocusWorker(windowId: WindowId) {
  // The AWT window is read once during composition, so the request handlers launched later act on
  // this window.
  val awtWindow = window
  DatabaseEffect(windowId) { _ ->
    with(WindowFocusRequestEntity) {
      // Requests aimed at other windows are filtered out, so each window's worker handles only its
      // own.
      each()
        .filter { it.targetWindow.id == windowId }
        .launchOnEach { request ->
          change {
            effect {
              awtWindow.toFront()
              awtWindow.requestFocus()
            }
            delete(request)
          }
        }
    }
  }
}

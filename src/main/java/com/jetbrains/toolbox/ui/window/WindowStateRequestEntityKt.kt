@file:JvmName("WindowStateRequestEntityKt")

package com.jetbrains.toolbox.ui.window

import androidx.compose.runtime.Composable
import androidx.compose.ui.window.WindowState
import com.jetbrains.toolbox.desktop.window.WindowId
import com.jetbrains.toolbox.rhizome.ui.DatabaseEffect
import fleet.kernel.change
import fleet.kernel.rete.each
import fleet.kernel.rete.filter
import fleet.kernel.rete.launchOnEach

// Applies each pending state request for the given window to its WindowState, then deletes the request.
@Composable
fun WindowStateRequestWorker(windowId: WindowId, windowState: WindowState) {
  DatabaseEffect(windowId) { _ ->
    with(WindowStateRequestEntity) {
      each()
        .filter { it.targetWindow.id == windowId }
        .launchOnEach { windowStateRequestEntity ->
          change {
            // Read before the delete below, so the effect never reads the deleted entity.
            val newPosition = windowStateRequestEntity.position
            val newSize = windowStateRequestEntity.size
            val newPlacement = windowStateRequestEntity.placement
            val newMinimized = windowStateRequestEntity.isMinimized

            effect {
              newPosition?.let { windowState.position = it }
              newSize?.let { windowState.size = it }
              newPlacement?.let { windowState.placement = it }
              newMinimized?.let { windowState.isMinimized = it }
            }

            // Once this request is deleted, the next getOrCreate makes a new entity, which each()
            // picks up and applies in turn.
            delete(windowStateRequestEntity)
          }
        }
    }
  }
}

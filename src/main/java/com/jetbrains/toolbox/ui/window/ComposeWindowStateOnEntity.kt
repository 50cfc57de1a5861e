package com.jetbrains.toolbox.ui.window

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.window.DialogState
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import com.jetbrains.rhizomedb.exists
import fleet.kernel.change
import kotlinx.coroutines.flow.collectLatest

/**
 * Window state is represented in two places
 *  - [WindowStateEntity] the entity found in rhizome
 *  - [WindowState] the compose representation of the window state.
 *
 * when and how we update the entity
 * 1. The compose state is built from the entity, once per entity id.
 * 2. A [LaunchedEffect] reads all state bits (position, size, placement, minimized) and, whenever
 *    any of them changes, writes the compose state back into the entity, as long as the entity
 *    still exists.
 */
private fun WindowState.readAllStateBits(): StateSnapshot {
  return StateSnapshot(
    position = position,
    size = size,
    placement = placement,
    isMinimized = isMinimized
  )
}

@Composable
fun RhizomeWindowState(state: WindowStateEntity) : WindowState {
  // Keyed on the entity id, so recomposition keeps the same compose state, and only a different
  // entity rebuilds it from storage.
  val windowState = remember(state.id) { state.toCompose() }

  LaunchedEffect(windowState) {
    // The first value is written back immediately, and collectLatest drops a pending write when a
    // newer snapshot arrives.
    snapshotFlow { windowState.readAllStateBits() }.collectLatest {
      change {
        // The entity may have been deleted while the window stays open.
        if (state.exists()) {
          state.updateFromCompose(this, windowState)
        }
      }
    }
  }

  return windowState
}

/**
 * Dialog writes go straight into this WindowState, so the same effect persists them.
 */
fun WindowState.asDialogState() = object : DialogState {
  override var position: WindowPosition
    get() = this@asDialogState.position
    set(value) {
      this@asDialogState.position = value
    }

  override var size: DpSize
    get() = this@asDialogState.size
    set(value) {
      this@asDialogState.size = value
    }
}

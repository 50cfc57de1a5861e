/*
 * Models a one-shot request to change a window's position, size, placement or minimized flag as a
 * database entity, and applies it from a composable. Code running in a ChangeScope gets the single
 * request for a window through getOrCreate and sets any subset of its fields. The worker watches
 * requests for its window, copies the fields that were set into the Compose WindowState, and
 * deletes the request.
 */
package com.jetbrains.toolbox.ui.window

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.set
import com.jetbrains.toolbox.desktop.window.WindowId
import com.jetbrains.toolbox.rhizome.ui.DatabaseEffect
import fleet.kernel.change
import fleet.kernel.rete.each
import fleet.kernel.rete.filter
import fleet.kernel.rete.launchOnEach

class WindowStateRequestEntity(override val eid: EID) : Entity {
  companion object : EntityType<WindowStateRequestEntity>(WindowStateRequestEntity::class, ::WindowStateRequestEntity) {
    context(_: ChangeScope)
    fun getOrCreate(window: WindowEntity): WindowStateRequestEntity {
      // The UNIQUE reference lets entity(window) find an existing request, so calls made before
      // the worker runs all fill one entity, and a later setter overwrites an earlier value.
      return targetAttr.entity(window) ?: new {
        it[targetAttr] = window
      }
    }

    private val targetAttr: Required<WindowEntity> = requiredRef("targetWindow", RefFlags.UNIQUE)
    /**
     * An attribute that was never set reads as null, and the worker then leaves that part of
     * WindowState unchanged.
     */
    private val positionAttr = optionalTransient<WindowPosition>("position")
    private val sizeAttr = optionalTransient<DpSize>("size")
    private val placementAttr = optionalTransient<WindowPlacement>("placement")
    private val minimizedAttr = optionalTransient<Boolean>("minimized")
  }

  val targetWindow by targetAttr
  val position by positionAttr
  val size by sizeAttr
  val placement by placementAttr
  val isMinimized by minimizedAttr

  context(_: ChangeScope)
  fun setSize(size: DpSize) {
    this[sizeAttr] = size
  }

  context(_: ChangeScope)
  fun setPosition(position: WindowPosition) {
    this[positionAttr] = position
  }

  context(_: ChangeScope)
  fun setPlacement(placement: WindowPlacement) {
    this[placementAttr] = placement
  }

  context(_: ChangeScope)
  fun setMinimized(minimized: Boolean) {
    this[minimizedAttr] = minimized
  }
}

// Applies each pending state request for the given window to its WindowState, then deletes the request.
@Composable
fun WindowStateRequestWorker(windowId: WindowId, windowState: WindowState) {
  DatabaseEffect(windowId) { _ ->
    with(WindowStateRequestEntity) {
      each()
        .filter { it.targetWindow.id == windowId }
        .launchOnEach { windowStateRequestEntity ->
          change {
            // The values are copied into locals before the delete below, so the effect works from
            // those values and not from the entity.
            val newPosition = windowStateRequestEntity.position
            val newSize = windowStateRequestEntity.size
            val newPlacement = windowStateRequestEntity.placement
            val newMinimized = windowStateRequestEntity.isMinimized

            effect {
              // For example, a request that sets only size changes the size and leaves position,
              // placement and minimized state as they are.
              newPosition?.let { windowState.position = it }
              newSize?.let { windowState.size = it }
              newPlacement?.let { windowState.placement = it }
              newMinimized?.let { windowState.isMinimized = it }
            }

            // Deleting the request takes it out of each(), so it is applied once, and a later
            // getOrCreate makes a new request.
            delete(windowStateRequestEntity)
          }
        }
    }
  }
}

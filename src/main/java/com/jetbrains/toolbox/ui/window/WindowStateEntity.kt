/*
 * Keeps one durable rhizomedb entity per WindowId that holds a window's size, position, placement,
 * minimized flag and three time markers. The companion declares the stored attributes and finds or
 * creates the entity by its unique id, and the instance properties read those attributes. The
 * size, position, placement and minimized setters send the change to a WindowStateRequestEntity
 * when a WindowEntity with the same id exists, and write the stored value only when none does.
 * toCompose and updateFromCompose convert to and from a Compose WindowState, and every write needs
 * a ChangeScope.
 */
package com.jetbrains.toolbox.ui.window

import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.set
import com.jetbrains.toolbox.desktop.window.WindowId
import com.jetbrains.toolbox.ui.rhizome.serialization.DpSizeSerializer
import com.jetbrains.toolbox.ui.rhizome.serialization.WindowPlacementSerializer
import com.jetbrains.toolbox.ui.rhizome.serialization.WindowPositionSerializer
import fleet.kernel.DurableEntityType
import kotlinx.datetime.Instant
import kotlinx.serialization.builtins.serializer

class WindowStateEntity(override val eid: EID) : Entity {

  companion object : DurableEntityType<WindowStateEntity>(
    WindowStateEntity::class,
    ::WindowStateEntity
  ) {
    /**
     * Unique indexing lets idAttr.entity(id) resolve a WindowId to at most one entity, which both
     * lookups below rely on.
     */
    private val idAttr: Required<WindowId> = requiredValue("id", WindowId.serializer(), Indexing.UNIQUE)
    private val sizeAttr: Required<DpSize> = requiredValue("size", DpSizeSerializer)
    private val positionAttr: Required<WindowPosition> = requiredValue("position", WindowPositionSerializer)
    private val placementAttr: Required<WindowPlacement> = requiredValue("placement", WindowPlacementSerializer)

    private val minimizedAttr = requiredValue("minimized", Boolean.serializer())
    private val minimizedAtAttr = requiredValue("minimizedAt", Instant.serializer())
    private val deactivatedAtAttr = requiredValue("deactivatedAt", Instant.serializer())
    private val closedAtAttr = requiredValue("closedAt", Instant.serializer())

    /**
     * Returns the indexed entity if one exists, so repeated calls with the same id give the same
     * entity. Otherwise it creates one with zero size, floating placement, platform-default
     * position, not minimized and every time marker at DISTANT_PAST.
     */
    internal fun getOrCreate(scope: ChangeScope, id: WindowId): WindowStateEntity {
      return idAttr.entity(id) ?: scope.new {
        it[idAttr] = id
        it[sizeAttr] = DpSize.Zero
        it[placementAttr] = WindowPlacement.Floating
        it[positionAttr] = WindowPosition.PlatformDefault
        it[minimizedAttr] = false
        // DISTANT_PAST is the same "not set" value that resetTimeMarkers restores.
        it[minimizedAtAttr] = Instant.DISTANT_PAST
        it[deactivatedAtAttr] = Instant.DISTANT_PAST
        it[closedAtAttr] = Instant.DISTANT_PAST
      }
    }

    fun getOrNull(id: WindowId): WindowStateEntity? {
      return idAttr.entity(id)
    }
  }

  val id: WindowId by idAttr

  val size: DpSize by sizeAttr

  val position: WindowPosition by positionAttr

  val placement: WindowPlacement by placementAttr

  val isMinimized: Boolean by minimizedAttr

  val minimizedAt: Instant by minimizedAtAttr

  /**
   * Private, so it is only written through setDeactivatedTime and resetTimeMarkers.
   */
  private val deactivatedAt: Instant by deactivatedAtAttr

  val closedAt: Instant by closedAtAttr


  fun setSize(scope: ChangeScope, size: DpSize) {
    // An unspecified Dp is NaN, so a size with an unspecified width or height is rejected before
    // anything is written.
    if(size.width.value.isNaN() || size.height.value.isNaN()) throw IllegalArgumentException("Size must be specified (is $size)")
    val existingWindow = WindowEntity.getOrNull(id)
    // While the window exists, this branch records a request and returns without changing the
    // stored size.
    if (existingWindow != null) {
      with(scope) { WindowStateRequestEntity.getOrCreate(existingWindow).setSize(size) }
      return
    }
    scope[this, sizeAttr] = size
  }

  fun setPosition(scope: ChangeScope, position: WindowPosition) {
    // Only Absolute positions are checked. PlatformDefault and aligned positions have no
    // coordinates and pass through.
    if (position is WindowPosition.Absolute && (position.x.value.isNaN() || position.y.value.isNaN())) throw IllegalArgumentException("Absolute position must be specified (is $position)")
    val existingWindow = WindowEntity.getOrNull(id)
    if (existingWindow != null) {
      with(scope) { WindowStateRequestEntity.getOrCreate(existingWindow).setPosition(position) }
      return
    }
    scope[this, positionAttr] = position
  }

  fun setPlacement(scope: ChangeScope, placement: WindowPlacement) {
    val existingWindow = WindowEntity.getOrNull(id)
    if (existingWindow != null) {
      with(scope) { WindowStateRequestEntity.getOrCreate(existingWindow).setPlacement(placement) }
      return
    }
    scope[this, placementAttr] = placement
  }


  fun setMinimized(scope: ChangeScope, minimized: Boolean) {
    val existingWindow = WindowEntity.getOrNull(id)
    if (existingWindow != null) {
      with(scope) { WindowStateRequestEntity.getOrCreate(existingWindow).setMinimized(minimized) }
      return
    }
    scope[this, minimizedAttr] = minimized
  }

  /**
   * Builds a new Compose WindowState from the stored values, which are the creation defaults if
   * nothing has been written yet.
   */
  fun toCompose(): WindowState {
    return WindowState(placement = placement, isMinimized = isMinimized, position = position, size = size)
  }

  /**
   * Writes the stored attributes directly, even when a window exists, unlike the setters above, so
   * state reported by Compose always lands in the entity.
   */
  fun updateFromCompose(scope: ChangeScope, state: WindowState) {
    scope[this, placementAttr] = state.placement
    scope[this, minimizedAttr] = state.isMinimized
    scope[this, positionAttr] = state.position
    scope[this, sizeAttr] = state.size
  }


  fun setClosedTime(scope: ChangeScope, time: Instant) {
    scope[this, closedAtAttr] = time
  }

  fun setDeactivatedTime(scope: ChangeScope, time: Instant) {
    scope[this, deactivatedAtAttr] = time
  }

  fun setMinimizedTime(scope: ChangeScope, time: Instant) {
    scope[this, minimizedAtAttr] = time
  }

  /**
   * Restores all three timestamps to the creation default but leaves the minimized flag and the
   * geometry as they are.
   */
  fun resetTimeMarkers(scope: ChangeScope) {
    scope[this, minimizedAtAttr] = Instant.DISTANT_PAST
    scope[this, deactivatedAtAttr] = Instant.DISTANT_PAST
    scope[this, closedAtAttr] = Instant.DISTANT_PAST
  }

}

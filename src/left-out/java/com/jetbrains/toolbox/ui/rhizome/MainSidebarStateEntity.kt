/*
 * Keeps the main sidebar's mode and optional width in a single durable entity that is created on
 * demand in shared scope and tagged with the toolbox storage key. The companion's setters and both
 * toggles go through ensureState, so every write inside a ChangeScope reaches the same instance,
 * and the mode and width properties read it back.
 */
package com.jetbrains.toolbox.ui.rhizome

import androidx.compose.ui.unit.Dp
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.get
import com.jetbrains.rhizomedb.set
import com.jetbrains.toolbox.rhizome.toolboxStorageKey
import com.jetbrains.toolbox.ui.rhizome.models.SidebarMode
import com.jetbrains.toolbox.ui.rhizome.serialization.DpSerializer
import fleet.kernel.Durable
import fleet.kernel.DurableEntityType
import fleet.kernel.rebase.shared
import kotlinx.serialization.serializer

class MainSidebarStateEntity(override val eid: EID) : Entity {
  companion object : DurableEntityType<MainSidebarStateEntity>(
    MainSidebarStateEntity::class,
    ::MainSidebarStateEntity
  ) {

    /**
     * Mode falls back to SidebarMode.default through the lambda, so reads never see a missing
     * mode.
     */
    private val ModeAttr = requiredValue("mode", serializer<SidebarMode>()) { SidebarMode.default }
    /**
     * Width has no default and stays null until setWidth is called.
     */
    private val WidthAttr = optionalValue<Dp>("width", DpSerializer)

    // Returns the single state entity, creating it in shared scope if it does not exist yet
    context(_: ChangeScope)
    fun ensureState(): MainSidebarStateEntity = singleOrNull()
      ?: shared { new { it[Durable.storageKeyAttr] = toolboxStorageKey } }

    context(_: ChangeScope)
    fun setState(state: SidebarMode) {
      ensureState()[ModeAttr] = state
    }

    context(_: ChangeScope)
    fun setWidth(width: Dp) {
      ensureState()[WidthAttr] = width
    }

    context(_: ChangeScope)
    fun toggleState() {
      // Full and Compact swap, and Hidden also opens to Full, so this toggle never yields Hidden.
      val newState = when (ensureState()[ModeAttr]) {
        SidebarMode.Hidden, SidebarMode.Compact -> SidebarMode.Full
        SidebarMode.Full -> SidebarMode.Compact
      }
      setState(newState)
    }
    context(_: ChangeScope)
    fun toggleCompactState() {
      // Hidden goes to Compact, while Compact and Full both go to Hidden; the when lists every
      // SidebarMode, so it must be extended if a mode is added.
      val newState = when (ensureState()[ModeAttr]) {
        SidebarMode.Hidden -> SidebarMode.Compact
        SidebarMode.Compact -> SidebarMode.Hidden
        SidebarMode.Full -> SidebarMode.Hidden
      }
      setState(newState)
    }
  }

  val mode by ModeAttr
  val width: Dp? by WidthAttr
}

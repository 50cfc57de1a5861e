/*
 * Records a request to focus one window, as an entity holding a required reference to the target
 * WindowEntity; each requestFocus call creates a new one.
 */
package com.jetbrains.toolbox.ui.window

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType

class WindowFocusRequestEntity(override val eid: Int) : Entity {
  val targetWindow by targetWindowAttr

  companion object : EntityType<WindowFocusRequestEntity>({ WindowFocusRequestEntity(it) }) {
    private val targetWindowAttr = requiredRef<WindowEntity>("targetWindow")

    fun createRequest(scope: ChangeScope, targetWindow: WindowEntity) = with(scope) {
      new {
        it[targetWindowAttr] = targetWindow
      }
    }
  }
}

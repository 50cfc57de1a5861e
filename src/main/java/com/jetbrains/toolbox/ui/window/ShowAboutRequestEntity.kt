/*
 * Each call to requestShowAbout commits a new entity with no attributes in its own change, so
 * every request is a separate record.
 */
package com.jetbrains.toolbox.ui.window

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import fleet.kernel.change

class ShowAboutRequestEntity(override val eid: EID) : Entity {
  companion object : EntityType<ShowAboutRequestEntity>(ShowAboutRequestEntity::class, ::ShowAboutRequestEntity) {
    suspend fun requestShowAbout(): ShowAboutRequestEntity {
      return change {
        new()
      }
    }
  }
}

/*
 * Defines a workspaces content entity that carries only its eid; getOrCreate, run inside a change
 * scope, returns the existing instance or creates an empty one.
 */
package com.jetbrains.toolbox.ui.workspace

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType

class WorkspacesContentEntity(override val eid: EID) : Entity {
  companion object : EntityType<WorkspacesContentEntity>(WorkspacesContentEntity::class, ::WorkspacesContentEntity) {
    context(_: ChangeScope)
    fun getOrCreate(): WorkspacesContentEntity {
      return singleOrNull() ?: new {}
    }
  }
}

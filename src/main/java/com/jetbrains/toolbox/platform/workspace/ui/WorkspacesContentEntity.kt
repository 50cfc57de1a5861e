/*
 * Defines the entity that holds the workspaces tab content. It has one shared instance.
 */
package com.jetbrains.toolbox.platform.workspace.ui

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType

class WorkspacesContentEntity(override val eid: Int) : Entity {
  companion object : EntityType<WorkspacesContentEntity>(
    WorkspacesContentEntity::class,
    ::WorkspacesContentEntity
  ) {
    context(_: ChangeScope)
    /**
     * Returns the existing instance or creates an empty one. It must run inside a change block.
     */
    fun getOrCreate(): WorkspacesContentEntity = singleOrNull() ?: new { }
  }
}

/*
 * Keeps each open method as a rhizomedb entity with a unique-indexed id and a transient opener
 * function; findById looks one up and open calls its function.
 */
package com.jetbrains.app.workspaces.open

import com.jetbrains.app.workspaces.WorkspaceEntity
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.entity

/** One way to open workspaces, registered by whatever can open them; [open] runs it for one workspace. */
class OpenMethodEntity(override val eid: Int) : Entity {
    val id: OpenMethodId by IdAttr
    private val opener: suspend (WorkspaceEntity) -> Unit by OpenerAttr

    suspend fun open(workspace: WorkspaceEntity) = opener(workspace)

    companion object : EntityType<OpenMethodEntity>(OpenMethodEntity::class, ::OpenMethodEntity) {
        private val IdAttr = requiredValue("id", OpenMethodId.serializer(), Indexing.UNIQUE)
        private val OpenerAttr = requiredTransient<suspend (WorkspaceEntity) -> Unit>("opener")

        // Null when no entity has this id; the unique index allows at most one.
        fun findById(id: OpenMethodId): OpenMethodEntity? = entity(IdAttr, id)
    }
}

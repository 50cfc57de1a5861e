/*
 * Stores workspace and open method pairs as entities, indexed by workspace so that all methods of
 * one workspace can be listed. Lists come back in ascending entity id order, and exists scans that
 * list for a matching method id.
 */
package com.jetbrains.toolbox.platform.workspace

import com.jetbrains.app.workspaces.open.OpenMethodId
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.entities

/** Says that a workspace can be opened by an open method; a workspace's first one is its default. */
class WorkspaceOpenMethodEntity(override val eid: Int) : Entity {
    val workspaceId: WorkspaceId by WorkspaceIdAttr
    val openMethodId: OpenMethodId by OpenMethodIdAttr

    companion object : EntityType<WorkspaceOpenMethodEntity>(WorkspaceOpenMethodEntity::class, ::WorkspaceOpenMethodEntity) {
        /**
         * Indexed because both queries below look entities up by this value.
         */
        private val WorkspaceIdAttr = requiredValue("workspaceId", WorkspaceId.serializer(), Indexing.INDEXED)
        private val OpenMethodIdAttr = requiredValue("openMethodId", OpenMethodId.serializer())

        /**
         * Sorting by eid fixes the order, so the first element, which is the default, does not
         * depend on the order the index returns. A workspace with no methods gives an empty list.
         */
        fun findByWorkspaceId(workspaceId: WorkspaceId): List<WorkspaceOpenMethodEntity> =
            entities(WorkspaceIdAttr, workspaceId).sortedBy { it.eid }

        fun exists(workspaceId: WorkspaceId, openMethodId: OpenMethodId): Boolean =
            findByWorkspaceId(workspaceId).any { it.openMethodId == openMethodId }
    }
}

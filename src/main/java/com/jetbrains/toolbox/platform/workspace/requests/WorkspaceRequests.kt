/*
 * Holds two workspace entities. Status lines are kept per workspace, and the newest is picked by
 * the highest entity id. Removal requests are created inside a change scope and only record the
 * workspace id.
 */
package com.jetbrains.toolbox.platform.workspace.requests

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.entities
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.platform.workspace.WorkspaceId

/** A status line about a workspace (opening, failed, ...); the workspace row shows the latest one. */
class WorkspaceStatusEntity(override val eid: Int) : Entity {
    val workspaceId: WorkspaceId by WorkspaceIdAttr
    val text: LocalizableString by TextAttr

    companion object : EntityType<WorkspaceStatusEntity>(WorkspaceStatusEntity::class, ::WorkspaceStatusEntity) {
        /**
         * Indexed so lastOrNull can find a workspace's statuses by value.
         */
        private val WorkspaceIdAttr = requiredValue("workspaceId", WorkspaceId.serializer(), Indexing.INDEXED)
        private val TextAttr = requiredTransient<LocalizableString>("text")

        /**
         * The status with the largest eid counts as the latest. For statuses with eids 5 and 9,
         * the one with 9 is returned. Null when the workspace has no status.
         */
        fun lastOrNull(workspaceId: WorkspaceId): WorkspaceStatusEntity? =
            entities(WorkspaceIdAttr, workspaceId).maxByOrNull { it.eid }
    }
}

/** Asks that a workspace be removed; the part that keeps the workspace acts on it. */
class RemoveWorkspaceRequest(override val eid: Int) : Entity {
    val workspaceId: WorkspaceId by WorkspaceIdAttr

    companion object : EntityType<RemoveWorkspaceRequest>(RemoveWorkspaceRequest::class, ::RemoveWorkspaceRequest) {
        private val WorkspaceIdAttr = requiredValue("workspaceId", WorkspaceId.serializer())

        context(_: ChangeScope)
        /**
         * Must run within a change scope. Nothing here checks for an earlier request, so asking
         * twice for one workspace gives two entities.
         */
        fun new(workspaceId: WorkspaceId): RemoveWorkspaceRequest = new {
            it[WorkspaceIdAttr] = workspaceId
        }
    }
}

/*
 * Records filesystem root paths as database entities, each tied to one Workspace, and finds all
 * the roots of a workspace through that reference.
 */
package com.jetbrains.toolbox.platform.workspace

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags
import com.jetbrains.rhizomedb.entities
import com.jetbrains.toolbox.ex.serialization.PathSerializer
import java.nio.file.Path

class WorkspaceRootEntity(override val eid: Int) : Entity {
    val path: Path by pathAttr
    val workspace: Workspace by workspaceAttr

    companion object : EntityType<WorkspaceRootEntity>(WorkspaceRootEntity::class, ::WorkspaceRootEntity) {

        private val pathAttr = requiredValue("path", PathSerializer)
        /**
         * Both attributes are required, so new must set each one; CASCADE_DELETE_BY ties a root's
         * lifetime to its workspace.
         */
        private val workspaceAttr = requiredRef<Workspace>("workspace", RefFlags.CASCADE_DELETE_BY)

        context(_: ChangeScope)
        fun new(path: Path, workspace: Workspace): WorkspaceRootEntity = new {
            it[pathAttr] = path
            it[workspaceAttr] = workspace
        }

        /**
         * Reverse lookup on the reference attribute; it returns an empty set when the workspace
         * has no roots.
         */
        fun findByWorkspace(workspace: Workspace): Set<WorkspaceRootEntity> {
            return workspaceAttr.entities(workspace)
        }
    }
}

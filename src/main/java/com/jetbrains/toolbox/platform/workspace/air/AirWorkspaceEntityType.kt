/*
 * Creates workspaces that may span several roots. The workspace entity is made first, then one
 * WorkspaceRootEntity per given path, all within the caller's change scope.
 */
package com.jetbrains.toolbox.platform.workspace.air

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.toolbox.platform.image.internal.Image
import com.jetbrains.toolbox.platform.workspace.Workspace
import com.jetbrains.toolbox.platform.workspace.WorkspaceEntityType
import com.jetbrains.toolbox.platform.workspace.WorkspaceRootEntity
import java.nio.file.Path
import kotlin.time.Instant

object AirWorkspaceEntityType : WorkspaceEntityType(AirWorkspaceEntityType::class) {

    context(_: ChangeScope)
    fun new(paths: List<Path>, title: String, icon: Image.IdImage? = null, lastModified: Instant? = null): Workspace {
        val workspace = new {
            it.fill(title = title, icon = icon, lastModified = lastModified)
        }
        // This runs after creation because each root must reference an existing workspace; an
        // empty list leaves the workspace without roots.
        paths.forEach { path ->
            WorkspaceRootEntity.new(path, workspace)
        }
        return workspace
    }

}

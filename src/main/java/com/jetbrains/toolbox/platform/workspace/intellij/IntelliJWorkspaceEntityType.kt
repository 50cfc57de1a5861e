/*
 * Creates a workspace with exactly one root: fill sets its title, icon and last-modified time,
 * then a single WorkspaceRootEntity links the given path to it in the same change scope.
 */
package com.jetbrains.toolbox.platform.workspace.intellij

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.toolbox.platform.image.internal.Image
import com.jetbrains.toolbox.platform.workspace.Workspace
import com.jetbrains.toolbox.platform.workspace.WorkspaceEntityType
import com.jetbrains.toolbox.platform.workspace.WorkspaceRootEntity
import java.nio.file.Path
import kotlin.time.Instant

object IntelliJWorkspaceEntityType : WorkspaceEntityType(IntelliJWorkspaceEntityType::class) {

    context(_: ChangeScope)
    fun new(path: Path, title: String, icon: Image.IdImage? = null, lastModified: Instant? = null): Workspace {
        val workspace = new {
            it.fill(title = title, icon = icon, lastModified = lastModified)
        }
        // This must follow new, since the root refers to the workspace just made.
        WorkspaceRootEntity.new(path, workspace)
        return workspace
    }
}

/*
 * Creates Visual Studio solution workspaces. Inside a ChangeScope it builds a Workspace entity
 * with the shared title, icon and modification fields plus the solution file path in a required
 * attribute. It then registers the solution's parent directory as a WorkspaceRootEntity that
 * points back at that workspace.
 */
package com.jetbrains.toolbox.platform.workspace.visual.studio

import com.jetbrains.rhizomedb.Attributes
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.toolbox.ex.serialization.PathSerializer
import com.jetbrains.toolbox.platform.image.internal.Image
import com.jetbrains.toolbox.platform.workspace.Workspace
import com.jetbrains.toolbox.platform.workspace.WorkspaceEntityType
import com.jetbrains.toolbox.platform.workspace.WorkspaceRootEntity
import java.nio.file.Path
import kotlin.time.Instant

public object VisualStudioWorkspaceEntityType : WorkspaceEntityType(VisualStudioWorkspaceEntityType::class) {

    private val slnFileAttr: Attributes<Workspace>.Required<Path> = requiredValue("slnFile", PathSerializer)

    context(_: ChangeScope)
    public fun new(
        slnFile: Path,
        title: String,
        icon: Image.IdImage? = null,
        lastModified: Instant? = null,
    ): Workspace {
        val workspace = new {
            // A relative path makes check throw IllegalStateException inside the builder, before
            // any field or attribute is set and before the root is created.
            check(slnFile.isAbsolute) { "SLN file path must be absolute: $slnFile" }
            it.fill(title = title, icon = icon, lastModified = lastModified)
            it[slnFileAttr] = slnFile
        }
        // The solution's directory becomes the root of the workspace
        WorkspaceRootEntity.new(slnFile.parent, workspace)
        return workspace
    }
}

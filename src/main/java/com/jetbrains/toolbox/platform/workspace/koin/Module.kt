/*
 * Registers the workspace entity types with Koin and starts a worker that builds workspaces from
 * the detected projects.
 */
package com.jetbrains.toolbox.platform.workspace.koin

import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.toolbox.platform.workspace.WorkspaceRootEntity
import com.jetbrains.toolbox.platform.workspace.air.AirWorkspaceEntityType
import com.jetbrains.toolbox.platform.workspace.intellij.IntelliJWorkspaceEntityType
import com.jetbrains.toolbox.platform.workspace.visual.studio.VisualStudioWorkspaceEntityType
import com.jetbrains.toolbox.platform.koin.worker
import com.jetbrains.toolbox.project.ProjectDetector
import com.jetbrains.toolbox.workspaces.convertProjectsToWorkspaces
import com.jetbrains.toolbox.workspaces.removeRequestedWorkspaces
import org.koin.core.qualifier.TypeQualifier
import org.koin.dsl.module

val platformWorkspaceModule = module {
    // Each type is a singleton under its own class qualifier, so the four bindings don't clash
    // under the shared EntityType<*> type.
    single<EntityType<*>>(TypeQualifier(WorkspaceRootEntity.Companion::class)) { WorkspaceRootEntity.Companion }
    single<EntityType<*>>(TypeQualifier(AirWorkspaceEntityType::class)) { AirWorkspaceEntityType }
    single<EntityType<*>>(TypeQualifier(IntelliJWorkspaceEntityType::class)) { IntelliJWorkspaceEntityType }
    single<EntityType<*>>(TypeQualifier(VisualStudioWorkspaceEntityType::class)) { VisualStudioWorkspaceEntityType }
    // Workspaces mirror the detected projects; a remove request takes one out.
    worker("workspaces") {
        // getAll passes every ProjectDetector bound in Koin, or an empty list if none is bound;
        // conversion runs before removal.
        convertProjectsToWorkspaces(getAll<ProjectDetector>())
        removeRequestedWorkspaces()
    }
}

/*
 * Keeps the database's workspace entities in step with what the project detectors report, and
 * removes workspaces on request. convertProjectsToWorkspaces merges every detector's state into
 * one flat project list and rebuilds all workspaces from each new list in one change. store maps a
 * single detected project to the matching workspace entity type, or to none. Timestamps pass
 * through convert to move from kotlinx.datetime to kotlin.time instants.
 */
package com.jetbrains.toolbox.workspaces

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.toolbox.platform.image.internal.Image
import com.jetbrains.toolbox.platform.image.internal.image
import com.jetbrains.toolbox.platform.workspace.Workspace
import com.jetbrains.toolbox.platform.workspace.air.AirWorkspaceEntityType
import com.jetbrains.toolbox.platform.workspace.intellij.IntelliJWorkspaceEntityType
import com.jetbrains.toolbox.platform.workspace.requests.RemoveWorkspaceRequest
import com.jetbrains.toolbox.platform.workspace.visual.studio.VisualStudioWorkspaceEntityType
import com.jetbrains.toolbox.project.AirWorkspace
import com.jetbrains.toolbox.project.DetectedProject
import com.jetbrains.toolbox.project.ExternalToolProjectSource
import com.jetbrains.toolbox.project.FileSystemProject
import com.jetbrains.toolbox.project.VcsRepository
import com.jetbrains.toolbox.project.ProjectDetector
import com.jetbrains.toolbox.project.RemoteProject
import fleet.kernel.change
import fleet.kernel.rete.each
import fleet.kernel.rete.launchOnEach
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import kotlin.time.Instant

internal fun CoroutineScope.convertProjectsToWorkspaces(projectDetectors: Collection<ProjectDetector>) =
    launch {
        // combine emits once every detector has emitted, then again whenever any of them changes;
        // flatMap joins the per-detector lists in detector order.
        combine(projectDetectors.map { it.state }) { c -> c.flatMap { it } }
            .collectLatest { projects ->
                change {
                    // Deleting every workspace and recreating them all inside the same change
                    // means no other change sees a half-rebuilt set; collectLatest cancels
                    // handling of an older list when a newer one arrives.
                    for (workspace in Workspace.all()) {
                        delete(workspace)
                    }

                    for (project in projects) {
                        store(this, project)
                    }
                }
            }

    }

/** Acts on each [RemoveWorkspaceRequest]: the workspace it names goes, and the request with it. */
internal fun CoroutineScope.removeRequestedWorkspaces() =
    launch {
        RemoveWorkspaceRequest.each().launchOnEach { request ->
            change {
                // A request naming a workspace that no longer exists is still deleted, so it is
                // not handled again.
                Workspace.findById(request.workspaceId)?.let { delete(it) }
                delete(request)
            }
        }
    }

private fun store(scope: ChangeScope, detectedProject: DetectedProject) = with(scope) {
    when (val project = detectedProject.project) {
        is AirWorkspace ->
            AirWorkspaceEntityType.new(
                paths = project.paths.map { it.toNioPath() },
                title = project.name,
                lastModified = project.lastModified.convert()
            )

        is FileSystemProject -> {
            val title = project.name
            val lastUsed = project.lastModified.convert()

            // A file-system project counts as Visual Studio when any of its sources is the Visual
            // Studio external tool; such a project with no file yields no workspace.
            val isVisualStudio =
                detectedProject.source.any { it is ExternalToolProjectSource && it.externalTool == ExternalToolProjectSource.Tool.VISUAL_STUDIO }

            // Otherwise the directory becomes an IntelliJ workspace, whose icon is kept only when
            // the light/dark image is an IdImage and is null otherwise.
            if (isVisualStudio) {
                project.file?.toNioPath()?.let { slnFile ->
                    VisualStudioWorkspaceEntityType.new(
                        slnFile = slnFile,
                        title = project.name,
                        lastModified = project.lastModified.convert(),
                    )
                }
            } else
                IntelliJWorkspaceEntityType.new(
                    path = project.directory.toNioPath(),
                    title = title,
                    icon = image(
                        project.iconSet.light,
                        project.iconSet.dark
                    ).let { it as? Image.IdImage },
                    lastModified = lastUsed
                )
        }

        is RemoteProject -> {
            //no workspace for remote projects
        }

        is VcsRepository -> {
            //no workspace for git repositories
        }
    }
}

/**
 * Goes through epoch milliseconds, so any sub-millisecond part is dropped: 1.0000005 seconds after
 * the epoch becomes 1000 ms.
 */
private fun kotlinx.datetime.Instant.convert(): Instant = Instant.fromEpochMilliseconds(toEpochMilliseconds())

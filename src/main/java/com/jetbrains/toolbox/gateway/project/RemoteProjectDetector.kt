/*
 * Turns each snapshot of remote projects, grouped by environment id, into the flat collection of
 * detected projects that this detector exposes. Every upstream emission rebuilds the whole
 * collection, so a project dropped upstream disappears here too, while a project flagged as
 * deleted stays in the collection with isDeleted set.
 */
package com.jetbrains.toolbox.gateway.project

import com.jetbrains.toolbox.project.DetectedProject
import com.jetbrains.toolbox.project.IconSet
import com.jetbrains.toolbox.project.ProjectDetector
import com.jetbrains.toolbox.project.RemoteEnvironmentProjectSource
import com.jetbrains.toolbox.project.RemoteProject
import com.jetbrains.toolbox.project.fullRemoteProjectId
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.datetime.toDeprecatedInstant
import org.tinylog.kotlin.Logger

class RemoteProjectDetector(source: RemoteProjectSource) : ProjectDetector {
    /**
     * Built with map, so the conversion runs again for every value the source emits and separately
     * for each collector.
     */
    override val state: Flow<Collection<DetectedProject>> = source.projects
        .map { remoteProjects ->
            Logger.trace { "Updating RemoteProjectDetector projects" }
            // Within one environment the set drops equal entries, then flatMap joins the sets into
            // a list, so equal entries from different environments are all kept.
            remoteProjects.entries.flatMap { (environmentId, dto) ->
                dto.projects.mapTo(mutableSetOf()) { project ->
                    DetectedProject(
                        project = RemoteProject(
                            environmentId = toProjectEnvironmentId(environmentId),
                            id = fullRemoteProjectId(toProjectEnvironmentId(environmentId), project.id),
                            name = project.name,
                            iconSet = IconSet(project.lightIcon, project.darkIcon),
                            location = project.location,
                            paths = project.paths,
                            lastOpenedTimeStamp = project.lastModified.toDeprecatedInstant(),
                            source = RemoteProject.Source.Agent,
                            isDeleted = project.deleted
                        ),
                        source = setOf(RemoteEnvironmentProjectSource.Detected)
                    )
                }
            }
        }
}

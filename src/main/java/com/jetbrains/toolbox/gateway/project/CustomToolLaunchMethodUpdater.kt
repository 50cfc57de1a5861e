/*
 * Turns the cached remote project list into a map from project id to a single URI launch method,
 * built only for remote projects whose environment has a custom launch provider. The map is
 * rebuilt each time the source state emits. getLaunchMethods reads only the latest map handed in
 * as externalState and never queries the launch service itself.
 */
package com.jetbrains.toolbox.gateway.project

import com.jetbrains.toolbox.gateway.CustomLaunchService
import com.jetbrains.toolbox.project.LaunchMethodId
import com.jetbrains.toolbox.project.LaunchMethodPriority
import com.jetbrains.toolbox.project.LaunchMethodUpdater
import com.jetbrains.toolbox.project.LaunchMethodWithPriority
import com.jetbrains.toolbox.project.Project
import com.jetbrains.toolbox.project.ProjectSource
import com.jetbrains.toolbox.project.RemoteProject
import com.jetbrains.toolbox.project.UriLaunchMethod
import com.jetbrains.toolbox.tools.model.ProjectId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

internal class CustomToolLaunchMethodUpdater(
    source: CachedRemoteProjectSource,
    customLaunchService: CustomLaunchService,
    coroutineScope: CoroutineScope
) : LaunchMethodUpdater<Map<ProjectId, LaunchMethodWithPriority>>(coroutineScope) {
    override val order: Int = 6

    override val externalStateFlow: Flow<Map<ProjectId, LaunchMethodWithPriority>> =
        source.state.map { detectedProjects ->
            buildMap {
                for (detectedProject in detectedProjects) {
                    // Projects that are not remote are skipped, since only remote projects carry
                    // the environment id used to look up a provider.
                    val project = detectedProject.project as? RemoteProject ?: continue
                    // With no provider for the environment, no entry is added, so getLaunchMethods
                    // later returns an empty list for that project.
                    val launcher = customLaunchService.getProvider(project.environmentId) ?: continue
                    val launchMethod = UriLaunchMethod(
                        id = LaunchMethodId("uri"),
                        providerId = project.environmentId,
                        title = launcher.name,
                        iconUrl = launcher.icon
                    )
                    val method = LaunchMethodWithPriority(
                        launchMethod = launchMethod,
                        priority = LaunchMethodPriority(LaunchMethodPriority.Type.OTHER, 0)
                    )
                    // If two detected projects share an id, the later one overwrites the earlier
                    // entry.
                    put(project.id, method)
                }
            }
        }

    override suspend fun getLaunchMethods(
        project: Project,
        sources: Collection<ProjectSource>,
        externalState: Map<ProjectId, LaunchMethodWithPriority>
    ): List<LaunchMethodWithPriority> {
        if (project !is RemoteProject) return emptyList()
        // listOfNotNull gives an empty list when the map has no entry, otherwise a one-element
        // list.
        return listOfNotNull(externalState[project.id])
    }
}

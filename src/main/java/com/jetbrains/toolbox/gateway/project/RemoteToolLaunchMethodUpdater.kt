package com.jetbrains.toolbox.gateway.project

import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.project.model.CachedEnvironmentDto
import com.jetbrains.toolbox.gateway.utils.DtoMappers
import com.jetbrains.toolbox.project.LaunchMethod
import com.jetbrains.toolbox.project.LaunchMethodId
import com.jetbrains.toolbox.project.LaunchMethodPriority
import com.jetbrains.toolbox.project.LaunchMethodUpdater
import com.jetbrains.toolbox.project.LaunchMethodWithPriority
import com.jetbrains.toolbox.project.Project
import com.jetbrains.toolbox.project.ProjectSource
import com.jetbrains.toolbox.project.RemoteAvailableToolLaunchMethod
import com.jetbrains.toolbox.project.RemoteProject
import com.jetbrains.toolbox.project.RemoteToolLaunchMethod
import com.jetbrains.toolbox.project.fullRemoteProjectId
import com.jetbrains.toolbox.tools.model.ProjectId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import org.jetbrains.annotations.VisibleForTesting

/**
 * Holds no state of its own besides the derived flow; all results come from the latest cached
 * environment map.
 */
@VisibleForTesting
internal class RemoteToolLaunchMethodUpdater(
  source: RemoteProjectSource,
  coroutineScope: CoroutineScope,
) : LaunchMethodUpdater<Map<ProjectId, List<LaunchMethodWithPriority>>>(coroutineScope) {

  override val order = 6

  /**
   * The whole map is recomputed on every emission, so removed environments or projects drop out
   * rather than lingering.
   */
  override val externalStateFlow: Flow<Map<ProjectId, List<LaunchMethodWithPriority>>> =
    source.projects.map { getProjectLaunchMethods(it) }

  override suspend fun getLaunchMethods(
    project: Project,
    sources: Collection<ProjectSource>,
    externalState: Map<ProjectId, List<LaunchMethodWithPriority>>,
  ): List<LaunchMethodWithPriority> {
    if (project !is RemoteProject) return emptyList()

    // A remote project absent from the current map, or from an environment missing in it, gets an
    // empty list rather than an error.
    return externalState[project.id] ?: emptyList()
  }

  /**
   * @return the map that associates [ProjectId] with related list of [LaunchMethodWithPriority]
   */
  @VisibleForTesting
  fun getProjectLaunchMethods(map: Map<DevEnvironmentId, CachedEnvironmentDto>): Map<ProjectId, List<LaunchMethodWithPriority>> {
    return buildMap {
      for ((environmentId, environment) in map) {
        val projectEnvironmentId = environmentId.toProjectEnvironmentId()
        for (project in environment.projects) {
          // Keys combine environment and project id, so equal project ids in different
          // environments stay separate.
          this[fullRemoteProjectId(projectEnvironmentId, project.id)] = project.launchMethods.mapIndexedNotNull { idx, methodId ->
            val toolDto = environment.launchMethods.getOrNull(methodId) ?: return@mapIndexedNotNull null

            LaunchMethodWithPriority(
              launchMethod = toDomainMethod(toolDto, projectEnvironmentId),
              // methods listed earlier in the project get a higher tie breaker
              priority = LaunchMethodPriority(LaunchMethodPriority.Type.OTHER, (project.launchMethods.lastIndex - idx).toLong())
            )
          }
        }
      }
    }
  }
}

private fun toDomainMethod(
  method: CachedEnvironmentDto.LaunchMethod,
  projectEnvironmentId: String,
): LaunchMethod = when (method) {
  is CachedEnvironmentDto.InstalledToolLaunchMethod -> {
    RemoteToolLaunchMethod(
      id = LaunchMethodId("$projectEnvironmentId:${method.launchMethodId}"),
      channelId = with(DtoMappers) { method.channelId.toLocal() },
      toolId = method.toolId,
      presentableName = method.name,
      icon = method.icon?.value,
    )
  }

  is CachedEnvironmentDto.AvailableToolLaunchMethod -> {
    RemoteAvailableToolLaunchMethod(
      id = LaunchMethodId("install-$projectEnvironmentId:${method.launchMethodId}"),
      toolId = method.toolId,
      presentableName = method.name,
    )
  }
}

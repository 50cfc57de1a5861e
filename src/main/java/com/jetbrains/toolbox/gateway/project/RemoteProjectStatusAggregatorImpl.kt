/*
 * Merges project statuses from the local tool process manager and from each environment of each
 * provider into one shared state flow keyed by environment id. Two views are derived from it: a
 * flat map per project and a map for one environment. Separate collectors write into this shared
 * map. When the provider list or an environment list is re-emitted, the previous collectors are
 * cancelled, collectors are started for the new list, and entries that are no longer reported are
 * pruned.
 */
package com.jetbrains.toolbox.gateway.project

import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.gateway.DevEnvironment
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.DevEnvironmentManager
import com.jetbrains.toolbox.gateway.DevEnvironmentProvider
import com.jetbrains.toolbox.gateway.DevEnvironmentProviderId
import com.jetbrains.toolbox.tools.ProjectStatus
import com.jetbrains.toolbox.tools.ToolProcessManager
import com.jetbrains.toolbox.tools.model.ProjectId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class RemoteProjectStatusAggregatorImpl(
  private val providerManager: DevEnvironmentManager,
  private val localToolProcessManager: ToolProcessManager,
  private val coroutineScope: CoroutineScope
) : RemoteProjectStatusAggregator {
  /**
   * Each writer replaces only its own environment's entry through atomic update, so concurrent
   * collectors keep each other's entries.
   */
  private val statuses = MutableStateFlow(emptyMap<DevEnvironmentId, Map<ProjectId, ProjectStatus>>())

  /**
   * Holds one collection job per provider, which is cancelled and replaced whenever that provider
   * is collected again.
   */
  private val environmentJobs = mutableMapOf<DevEnvironmentProviderId, Job>()

  override val statusPerProject: StateFlow<Map<ProjectId, ProjectStatus>> =
    statuses.mapState { map: Map<DevEnvironmentId, Map<ProjectId, ProjectStatus>> ->
      buildMap {
        // If two environments report the same ProjectId, the entry visited later in map order
        // overwrites the earlier one.
        map.forEach { (_, projectStatuses) ->
          projectStatuses.forEach { (projectId, status) -> put(projectId, status) }
        }
      }
    }

  init {
    collectLocalStatuses()

    coroutineScope.launch {
      providerManager
        .providers
        .collectLatest { providers ->
          retainProviders(providers.mapTo(mutableSetOf()) { it.id })
          // Jobs started in the provider's own scope are not children of this block, so
          // collectLatest alone would not stop them; collectEnvironments cancels the previous job
          // explicitly.
          providers.forEach { collectEnvironments(it) }
        }
    }
  }

  /**
   * Returns an empty map when the given environment has no entry.
   */
  override fun statusPerProject(enviromentId: DevEnvironmentId): StateFlow<Map<ProjectId, ProjectStatus>> =
    statuses.mapState { map: Map<DevEnvironmentId, Map<ProjectId, ProjectStatus>> ->
      buildMap {
        map.forEach { (eId, projectStatuses) ->
          projectStatuses.forEach { (projectId, status) ->
            if (eId == enviromentId) put(projectId, status)
          }
        }
      }
    }

  private fun collectEnvironments(provider: DevEnvironmentProvider) {
    environmentJobs.remove(provider.id)?.cancel()
    environmentJobs[provider.id] = provider.coroutineScope.launch {
      provider.environments.collectLatest { environments: List<DevEnvironment>? ->
        if (environments == null) return@collectLatest

        coroutineScope {
          environments.forEach { environment ->
            launch {
              collectStatuses(environment)
            }
          }

          // Pruning runs right after the collectors are launched, not after they finish. The scope
          // then suspends on those collectors until the next list cancels them.
          val environmentIds = environments.mapTo(mutableSetOf()) { it.id.environmentId }
          retainEnvironments(provider.id, environmentIds)
        }
      }
    }
  }

  private fun collectLocalStatuses() {
    coroutineScope.launch {
      localToolProcessManager.statusPerProject
        .collectLatest(localStatusCollector())
    }
  }

  private fun localStatusCollector(): suspend (Map<ProjectId, ProjectStatus>) -> Unit = { projectStatuses ->
    statuses.update { map ->
      map + mapOf(
        DevEnvironmentId.local to projectStatuses
      )
    }

    Unit
  }

  private fun environmentStatusCollector(devEnvironment: DevEnvironment): suspend (Map<ProjectId, ProjectStatus>) -> Unit = { projectStatuses ->
    statuses.update { map ->
      map + mapOf(
        devEnvironment.id to projectStatuses
      )
    }

    Unit
  }

  private suspend fun collectStatuses(environment: DevEnvironment) {
    coroutineScope {
      environment.toolProcessManager.statusPerProject.collectLatest(environmentStatusCollector(environment))
    }
  }

  // Drops statuses of this provider's environments that are no longer reported.
  private fun retainEnvironments(
    providerId: DevEnvironmentProviderId,
    environmentIds: Set<String>
  ) {
    // For example, if provider P now reports only "a", entries (P,a), (P,b) and (Q,c) become (P,a)
    // and (Q,c).
    statuses.update { map ->
      val newMap = map.filterNot { (id, _) ->
        id.providerId == providerId && !environmentIds.contains(id.environmentId)
      }
      newMap
    }
  }

  private fun retainProviders(providers: Set<DevEnvironmentProviderId>) {
    // Drops every entry whose providerId is not in the current set.
    statuses.update { map ->
      map.filterKeys { id ->
        id.providerId in providers
      }
    }
  }
}

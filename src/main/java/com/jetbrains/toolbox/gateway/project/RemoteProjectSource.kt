/*
 * Starts from the cached map and updates it as agents report. Nested collectors follow the
 * provider list, then each provider's environments, then each environment's raw interfaces.
 * collectLatest restarts a branch whenever its list changes. Each report replaces its
 * environment's entry, and entries are never removed here.
 */
package com.jetbrains.toolbox.gateway.project

import com.jetbrains.toolbox.gateway.DevEnvironment
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.DevEnvironmentManager
import com.jetbrains.toolbox.gateway.project.model.CachedEnvironmentDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

/**
 * The projects of each environment as its agent reports them while connected, and as last reported (the cache file)
 * while not.
 */
class RemoteProjectSource(
    devEnvironmentManager: DevEnvironmentManager,
    private val cache: RemoteProjectCache,
    coroutineScope: CoroutineScope,
) {
    /**
     * The cache supplies the initial value, so projects has content before any environment
     * connects.
     */
    private val state = MutableStateFlow(cache.load())

    val projects: StateFlow<Map<DevEnvironmentId, CachedEnvironmentDto>> = state.asStateFlow()

    init {
        coroutineScope.launch {
            // coroutineScope waits for its child launches, so collectLatest can cancel the
            // collectors of every provider when the provider list changes.
            devEnvironmentManager.providers.collectLatest { providers ->
                coroutineScope {
                    providers.forEach { provider ->
                        launch {
                            provider.environments.collectLatest { environments ->
                                coroutineScope { environments.forEach { launch { collectProjects(it) } } }
                            }
                        }
                    }
                }
            }
        }
    }

    private suspend fun collectProjects(environment: DevEnvironment) {
        val id = environment.id
        // A null value skips reporting and keeps the last entry. A new value cancels the
        // getProjects collection still running.
        environment.rawInterfaces.collectLatest { rawInterfaces ->
            rawInterfaces ?: return@collectLatest
            // A failing flow is logged and ends until raw interfaces emit again.
            rawInterfaces.projectManipulationService.getProjects()
                .catch { Logger.warn(it) { "Failed to read the projects of $id" } }
                .collect { dto ->
                    state.update { it + (id to dto.copy(providerId = id.providerId.id, environmentId = id.environmentId)) }
                    // The whole map is saved after each single update.
                    cache.save(state.value)
                }
        }
    }
}

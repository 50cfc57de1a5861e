/*
 * Merges the tool lists reported by remote development environments into one map, keyed by
 * environment and then channel. Each provider set from the manager starts a chain of collectors:
 * the provider's environment list, then each environment's raw interfaces, then that environment's
 * tool state manager. The ordered tools from that manager replace the environment's entry in the
 * shared `states` flow. Entries of providers or environments that vanish are filtered out of
 * `states`, and both `getTools` overloads map the same flow into read-only views.
 */
package com.jetbrains.toolbox.gateway.impl

import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.gateway.DevEnvironment
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.DevEnvironmentManager
import com.jetbrains.toolbox.gateway.DevEnvironmentProvider
import com.jetbrains.toolbox.gateway.DevEnvironmentProviderId
import com.jetbrains.toolbox.gateway.tool.ToolStateAggregator
import com.jetbrains.toolbox.tools.ToolStateManager
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolDescription
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

internal class RemoteToolStateAggregator(
    private val providerManager: DevEnvironmentManager,
    private val localToolStateManager: ToolStateManager,
    private val coroutineScope: CoroutineScope
) : ToolStateAggregator {

    /**
     * Currently known tools of each environment, keyed by [ChannelId].
     */
    private val states = MutableStateFlow(emptyMap<DevEnvironmentId, Map<ChannelId, ToolDescription>>())

    /**
     * Environment collectors started for the current provider set.
     */
    private val environmentJobs = mutableListOf<Job>()

    init {
        // Keeps the local manager's ordered tools collected for the life of `coroutineScope`; its
        // values are not written to `states`.
        collectLocalStates()

        coroutineScope.launch {
            // `environmentJobs` is only touched inside this block, and `collectLatest` runs one
            // block at a time, so the cancel, clear and refill never interleave.
            providerManager.providers.collectLatest { set ->
                environmentJobs.forEach { it.cancel() }
                environmentJobs.clear()
                set.forEach(::collectEnvironments)
                // Entries of providers missing from the new set are dropped. The environment
                // collectors launched above run in each provider's own scope; those of the
                // previous set are cancelled before new ones start.
                retainProviders(set.mapTo(mutableSetOf()) { it.id })
            }
        }
    }

    override suspend fun getTools(): StateFlow<Map<Pair<DevEnvironmentId, ChannelId>, ToolDescription>> =
        states.mapState { map ->
            buildMap {
                // Flattens two levels into one, e.g. {envA: {c1: t1, c2: t2}} becomes {(envA, c1):
                // t1, (envA, c2): t2}.
                map.forEach { (envId, envStates) -> envStates.forEach { (channelId, state) -> put(envId to channelId, state) } }
            }
        }

    override suspend fun getTools(environmentId: DevEnvironmentId): StateFlow<Map<ChannelId, ToolDescription>> =
        states.mapState { map ->
            buildMap {
                // An environment with no entry yields an empty map, not null.
                map[environmentId]?.forEach { (channelId, state) -> put(channelId, state) }
            }
        }

    private fun collectLocalStates() {
        coroutineScope.launch {
            localToolStateManager.getOrderedTools().collectLatest { }
        }
    }

    private fun collectEnvironments(provider: DevEnvironmentProvider) {
        // Recording the job lets the next provider set cancel this collector.
        environmentJobs += provider.coroutineScope.launch {
            // A null list launches nothing and leaves this provider's previous entries in place.
            provider.environments.collectLatest { list ->
                list ?: return@collectLatest

                // `coroutineScope` suspends while its per-environment children run, so a new list
                // cancels all of them at once. `retainEnvironments` runs right after the launches,
                // without waiting for them.
                coroutineScope {
                    // each environment's states are collected in its own coroutine
                    list.forEach { environment ->
                        launch {
                            collectStates(environment)
                        }
                    }

                    retainEnvironments(provider.id, list.mapTo(mutableSetOf()) { it.id.environmentId })
                }
            }
        }
    }

    private suspend fun collectStates(environment: DevEnvironment) {
        environment.rawInterfaces.collectLatest { rawInterfaces ->
            rawInterfaces ?: return@collectLatest

            coroutineScope {
                // The tool state manager is bound to this inner scope, which ends when
                // `rawInterfaces` emits again.
                rawInterfaces.getToolStateManager(this).getOrderedTools().collectLatest { list ->
                    val envId = DevEnvironmentId(environment.id.providerId, environment.id.environmentId)

                    states.update {
                        // The whole entry for `envId` is replaced; if a channel appears twice in
                        // the list, `toMap` keeps the last one.
                        it + (envId to list.toMap())
                    }
                }
            }
        }
    }

    private fun retainEnvironments(providerId: DevEnvironmentProviderId, environments: Set<String>) {
        states.update { prev ->
            prev.filterKeys {
                // Only keys of `providerId` are checked. If provider P had environments {a, b} and
                // the new list is {a}, then P/b is dropped and all other providers stay.
                when(it.providerId) {
                    providerId -> it.environmentId in environments
                    else -> true
                }
            }
        }
    }

    private fun retainProviders(providers: Set<DevEnvironmentProviderId>) {
        // An empty provider set clears every entry.
        states.update { prev -> prev.filterKeys { it.providerId in providers } }
    }
}

/*
 * Merges the per-channel and per-project status maps from several ToolStatusProvider instances
 * into two StateFlows, and passes shutdown requests on to each provider. Both merged flows are
 * built once, when the object is constructed, and the getters hand back those same instances.
 * Shutdown visits the providers one at a time, in list order.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.manager.tool.ToolStatus
import com.jetbrains.toolbox.common.coroutines.flow.DerivedStateFlow
import com.jetbrains.toolbox.manager.tool.ProjectPath
import com.jetbrains.toolbox.tools.model.ChannelId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine

class LocalToolStatusManager(
    private val toolStatusProviders: List<ToolStatusProvider>,
    private val coroutineScope: CoroutineScope
) : ToolStatusManager {
    /**
     * combined state flow containing the merged per-channel status of all providers
     */
    private val status: StateFlow<Map<ChannelId, ToolStatus>> = run {
        val flows = toolStatusProviders.map { it.toolStatusPerChannel }
        // With an empty provider list, construction throws IllegalArgumentException.
        require(flows.isNotEmpty()) { "The list of flows must contain at least one element." }
        DerivedStateFlow(
            {
                // Later providers win on duplicate keys because putAll overwrites. For example, if
                // A maps X to s1 and B maps X to s2, the result maps X to s2. The lambda reads
                // current values and the combine branch merges emitted ones the same way.
                flows.map { it.value }
                    .fold(mutableMapOf<ChannelId, ToolStatus>()) { acc, it -> acc.putAll(it); acc }
                    .toMap()
            },
            combine(flows) { all ->
                all.toList()
                    .fold(mutableMapOf<ChannelId, ToolStatus>()) { acc, it -> acc.putAll(it); acc }
                    .toMap()
            }
        )
    }

    /**
     * combined state flow containing the merged per-project status of all providers
     */
    private val statusPerProject: StateFlow<Map<ProjectPath, ToolStatus>> = run {
        val flows = toolStatusProviders.map { it.statusPerProject }
        require(flows.isNotEmpty()) { "The list of flows must contain at least one element." }
        DerivedStateFlow(
            {
                flows.map { it.value }
                    .fold(mutableMapOf<ProjectPath, ToolStatus>()) { acc, it -> acc.putAll(it); acc }
                    .toMap()
            },
            combine(flows) { all ->
                all.toList()
                    .fold(mutableMapOf<ProjectPath, ToolStatus>()) { acc, it -> acc.putAll(it); acc }
                    .toMap()
            }
        )
    }

    override suspend fun getStatus(): StateFlow<Map<ChannelId, ToolStatus>> {
        return status
    }

    override suspend fun getStatusPerProject(): StateFlow<Map<ProjectPath, ToolStatus>> {
        return statusPerProject
    }

    override suspend fun shutdown(channelId: ChannelId) {
        for (toolStatusProvider in toolStatusProviders) {
            try {
                // Each provider's shutdown runs in the scope's context. Only
                // UnsupportedOperationException is skipped, so any other exception stops the loop
                // before the remaining providers are reached.
                withContext(coroutineScope.coroutineContext) {
                    toolStatusProvider.shutdown(channelId)
                }
            } catch (_: UnsupportedOperationException) {
                // this provider does not support shutdown; continue with the next one
            }
        }
    }
}

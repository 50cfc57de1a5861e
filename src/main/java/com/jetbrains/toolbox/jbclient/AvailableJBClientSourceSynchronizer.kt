/*
 * Builds the map of client builds from scratch on each pass. Only channels in the Idle state
 * count. Each one is mapped to its compatible counterpart, and only IntelliJ counterparts are
 * kept. A lookup that fails or finds nothing leaves its counterpart out, and the finished map
 * replaces the previous one.
 */
package com.jetbrains.toolbox.jbclient

import com.jetbrains.toolbox.ApplicationsRefresher
import com.jetbrains.toolbox.gateway.ToolCounterpart
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.model.ChannelState
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

/**
 * Keeps [AvailableJBClientSource] in step with the installed IDEs: after each refresh of the applications list it
 * looks up, in the client feed, the thin-client build that goes with each installed IDE build.
 */
class AvailableJBClientSourceSynchronizer(
    private val clientBuildInfoProvider: ClientBuildInfoProvider,
    private val source: AvailableJBClientSource,
    private val toolManager: ToolManager,
    applicationsRefresher: ApplicationsRefresher,
    scope: CoroutineScope,
) {
    init {
        scope.launch {
            // collect runs synchronize for each false value, one pass at a time. A pass that is
            // still running delays the next one.
            applicationsRefresher.isRefreshing.filter { !it }.collect { synchronize() }
        }
    }

    private suspend fun synchronize() {
        // toSet means that two installed IDEs needing the same client cause only one feed lookup.
        val counterparts = toolManager.model.value.values
            .filterIsInstance<ChannelState.Idle>()
            .map { ToolCounterpart.compatibleToolCounterpart(it.tool.toolId, it.tool.buildNumber) }
            .filterIsInstance<ToolCounterpart.IntelliJToolCounterpart>()
            .toSet()
        val builds = counterparts.mapNotNull { counterpart ->
            try {
                clientBuildInfoProvider.getBuild(counterpart)?.let { counterpart to it }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that cancelling the scope stops the pass instead of
                // being logged as a missing build.
                throw e
            } catch (e: Exception) {
                Logger.warn(e) { "No thin-client build found for $counterpart" }
                null
            }
        }.toMap()
        // Because the whole map is replaced, a counterpart found earlier but not this time drops
        // out of builds.
        source.update(builds)
    }
}

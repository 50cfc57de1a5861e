/*
 * Installs, cancels and looks up the local client that matches an IntelliJ counterpart. Every
 * lookup keeps the states that pass isCompatibleWith and takes the one with the lowest
 * compatibleToolPriority. install checks toolManager.state without a lock first, then checks again
 * under installMutex before calling toolManager.install. getToolBuild passes straight through to
 * ClientBuildInfoProvider.
 */
package com.jetbrains.toolbox.jbclient

import com.jetbrains.toolbox.gateway.AbstractToolCounterpartManager
import com.jetbrains.toolbox.gateway.ToolCounterpart
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.InstallSource
import com.jetbrains.toolbox.tools.model.State
import com.jetbrains.toolbox.tools.model.ToolBuild
import com.jetbrains.toolbox.tools.model.clientExtension
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.tinylog.kotlin.Logger

class IntelliJToolCounterpartManager(
    private val toolManager: ToolManager,
    private val clientBuildInfoProvider: ClientBuildInfoProvider
) : AbstractToolCounterpartManager(toolManager) {
    /**
     * Guards the recheck and the install as one step, so callers that run at the same time go
     * through them one at a time.
     */
    private val installMutex = Mutex()

    /**
     * Returns null for a counterpart that is not IntelliJ. Otherwise it returns false with the
     * existing channel, or true with the channel id from toolManager.install.
     */
    override suspend fun install(tool: ToolCounterpart): Pair<Boolean, ChannelId>? {
        if (tool !is ToolCounterpart.IntelliJToolCounterpart) {
            return null
        }

        val currentChannelId = getClient(tool)?.key

        if (currentChannelId != null) {
            Logger.info("Local counterpart $tool is already installed (channelId=$currentChannelId)")
            return false to currentChannelId
        }
        Logger.info("Install local counterpart $tool")

        val installId = installMutex.withLock {
            // Recheck under the lock: a caller that waited on the mutex returns false if a
            // compatible client now shows up in the state.
            getClient(tool)?.let { return@withLock false to it.key }

            true to toolManager.install(
                WellKnownApplications.jetBrainsClient,
                tool.build,
                InstallSource.InstalledAutomatically
            )
        }

        return installId
    }

    override suspend fun cancel(tool: ToolCounterpart) {
        val toolState = findTool(tool) ?: return
        toolManager.cancel(toolState)
    }

    override suspend fun getToolBuild(tool: ToolCounterpart): ToolBuild? {
        return clientBuildInfoProvider.getBuild(tool)
    }

    override fun findTool(tool: ToolCounterpart): ChannelId? {
        // Searches model entries, not toolManager.state, and returns null when no entry is
        // compatible.
        return model.value.entries.bestCompatible(tool) { it.value }?.key
    }

    private fun getClient(tool: ToolCounterpart): Map.Entry<ChannelId, StateFlow<State>>? {
        return toolManager.state.entries.bestCompatible(tool) { it.value.value }
    }

    companion object {
        // Lower value means a more preferred tool
        internal fun compatibleToolPriority(state: State): Int {
            return when {
                (state.tool.toolId == WellKnownApplications.jetBrainsClient) && state is ChannelState.Idle -> 0
                state is ChannelState.Idle -> 1
                (state.tool.toolId == WellKnownApplications.jetBrainsClient) -> 2
                else -> 3
            }
        }

        internal fun State.isCompatibleWith(toolCounterpart: ToolCounterpart): Boolean {
            val currentTool = this.tool
            val thatTool = toolCounterpart as? ToolCounterpart.IntelliJToolCounterpart ?: return false

            val toolIsEligibleForNonBumpedTool =
                currentTool.toolId == WellKnownApplications.jetBrainsClient
                        || (currentTool.toolId != WellKnownApplications.air && currentTool.clientExtension?.clientLaunchCommand != null)

            // An idle tool that is eligible matches on its installed build number. Eligible means
            // it is jetBrainsClient itself, or any tool other than air that has a client launch
            // command.
            if (toolIsEligibleForNonBumpedTool && this is ChannelState.Idle &&
                currentTool.buildNumber == thatTool.build
            ) {
                return true
            }

            // Otherwise the state must have a target build whose id equals the counterpart's
            // build.
            if (this !is ChannelState.HasTargetBuild || this.build.build.id != thatTool.build) {
                return false
            }

            return true
        }

        /**
         * For example, compatible entries with priorities 1 and 0 give the 0 entry. On a tie,
         * minByOrNull keeps the first one found. With no compatible entries the result is null.
         */
        internal fun <T> Iterable<T>.bestCompatible(tool: ToolCounterpart, toState: (T) -> State): T? {
            return this.filter {
                toState(it).isCompatibleWith(tool)
            }.minByOrNull {
                compatibleToolPriority(toState(it))
            }
        }
    }
}

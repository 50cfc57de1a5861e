package com.jetbrains.toolbox.jbclient

import com.jetbrains.toolbox.gateway.ToolCounterpart
import com.jetbrains.toolbox.gateway.ToolCounterpartManager
import com.jetbrains.toolbox.interop.ProcessRunner
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.getLaunchCommand
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.clientExtension
import com.jetbrains.toolbox.tools.model.toToolInstance
import java.net.URI
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

/**
 * Installs the thin client that goes with an IDE build (or uses an installed IDE that brings one)
 * and starts it with a join link.
 */
class JBClientManager(
    private val counterpartManager: ToolCounterpartManager,
    private val toolManager: ToolManager,
    private val processRunner: ProcessRunner,
    private val scope: CoroutineScope,
) {
    sealed interface JBClientLaunchStage {
        data object Starting : JBClientLaunchStage
        data object Downloading : JBClientLaunchStage
        /** [result] is false when the client could not be installed or started. */
        data class Finished(val result: Boolean) : JBClientLaunchStage
    }

    /**
     * Starts the launch in the background: the client's channel (null when no client fits the
     * version) and the stages of the launch.
     */
    suspend fun launch(
        version: ToolCounterpart.IntelliJToolCounterpart,
        joinLink: URI,
        token: String? = null,
    ): Pair<ChannelId?, StateFlow<JBClientLaunchStage>> {
        val stage = MutableStateFlow<JBClientLaunchStage>(JBClientLaunchStage.Starting)
        val (installing, channelId) = counterpartManager.install(version) ?: run {
            stage.value = JBClientLaunchStage.Finished(false)
            return null to stage.asStateFlow()
        }
        if (installing) stage.value = JBClientLaunchStage.Downloading
        scope.launch {
            val process = start(channelId, joinLink, token)
            stage.value = JBClientLaunchStage.Finished(process != null)
        }
        return channelId to stage.asStateFlow()
    }

    /** Installs the client if needed and starts it; null when that fails. */
    suspend fun start(version: ToolCounterpart.IntelliJToolCounterpart, joinLink: URI, token: String? = null): ProcessHandle? {
        val (_, channelId) = counterpartManager.install(version) ?: return null
        return start(channelId, joinLink, token)
    }

    private suspend fun start(channelId: ChannelId, joinLink: URI, token: String?): ProcessHandle? {
        val state = toolManager.state[channelId]?.first { it is ChannelState.Idle || it is ChannelState.Terminal }
        if (state !is ChannelState.Idle) {
            Logger.warn("Client $channelId is not installed: $state")
            return null
        }
        val instance = state.toToolInstance()
        // An IDE that brings its own client starts it with its client command.
        val command = state.tool.clientExtension?.clientLaunchCommand ?: instance.getLaunchCommand() ?: run {
            Logger.warn("Client $channelId has no launch command")
            return null
        }
        val directory = state.channel.installationDirectory
        val executable = if (command.isAbsolute) command else directory.resolve(command)
        Logger.info("Starting client $channelId: $executable")
        return processRunner.forkProcessNoWait(executable, listOf("thinClient", joinLink.toString()) + listOfNotNull(token), directory)
    }
}

package com.jetbrains.toolbox.tools.launcher

import com.jetbrains.toolbox.interop.RunAsMode
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.InstalledTool
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import okio.Path
import org.jetbrains.annotations.VisibleForTesting

/**
 * Launches local desktop tools (e.g., IDEs) using installed versions available on the local file system.
 *
 * This launcher:
 * - Resolves installed tool metadata for a given channel
 * - Applies runtime overrides (e.g., argument, admin privileges)
 * - Propagates notifications about tool launches
 * - Delegates actual execution to [ProcessLauncher]
 *
 * @property processLauncher low-level process execution handler
 * @property toolManager provider of tool models used to resolve installed versions
 */
@VisibleForTesting
internal class LocalToolLauncher(
    private val processLauncher: ProcessLauncher,
    private val toolManager: ToolManager,
) : ToolLauncher {
    /**
     * No replay or buffer: emit suspends until every current subscriber takes the launch, and
     * subscribers that arrive later never see it.
     */
    private val _toolLaunch = MutableSharedFlow<ToolLauncher.ToolLaunch>()
    override val toolLaunch: SharedFlow<ToolLauncher.ToolLaunch> = _toolLaunch.asSharedFlow()

    override suspend fun launchTool(
        channelId: ChannelId,
        projectPath: String?,
        wait: Boolean,
        runAs: RunAsMode?,
        launchArguments: List<String>?,
    ) {
        val channelState = toolManager.model.value[channelId]
        checkNotNull(channelState) { "Channel $channelId not found" }

        // Only an installed tool can be launched; any other state fails with
        // IllegalStateException.
        val tool = channelState.tool as? InstalledTool
        checkNotNull(tool) { "Channel $channelId is in invalid state" }

        // An explicit runAs wins; otherwise the channel's administrator setting decides.
        val admin = runAs ?: if (channelState.channel.runAsAdministrator) RunAsMode.RunAsAdministrator else RunAsMode.RunAsUser
        // An empty list still replaces the channel's arguments; only null falls back. The project
        // path goes last, e.g. [a, b] with /p gives [a, b, /p].
        val passedArguments = launchArguments ?: channelState.channel.launchArguments
        val arguments = passedArguments + listOfNotNull(projectPath)
        val toolParameter = ToolParameters.of(tool = tool, channel = channelState.channel)
        val processParameters = ProcessParameters(
            arguments = arguments,
            wait = wait,
            asAdmin = admin,
        )

        // Listeners hear of the launch before the process starts, even if launching then fails.
        _toolLaunch.emit(ToolLauncher.ToolLaunch(tool = tool, processParameters = processParameters))
        processLauncher.launch(toolParameter, processParameters)
    }

    override suspend fun launchChildTool(path: Path, arguments: List<String>, runAs: RunAsMode) {
        processLauncher.launch(ToolParameters.of(path, arguments), ProcessParameters(asAdmin = runAs))
    }
}

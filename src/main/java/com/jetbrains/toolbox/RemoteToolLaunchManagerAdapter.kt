package com.jetbrains.toolbox

import com.jetbrains.toolbox.gateway.RemoteToolLaunchManager
import com.jetbrains.toolbox.gateway.ToolLaunchTarget
import com.jetbrains.toolbox.interop.RunAsMode
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.tools.ToolLaunchManager
import com.jetbrains.toolbox.tools.model.ChannelId
import kotlinx.coroutines.flow.MutableStateFlow
import okio.Path

/**
 * Lets the tools list of a remote environment open tools through the environment's [RemoteToolLaunchManager]; the
 * options of a local launch (wait, run as, split mode) have no remote counterpart.
 */
class RemoteToolLaunchManagerAdapter(private val remote: RemoteToolLaunchManager) : ToolLaunchManager {
    override val currentlyOpening: MutableStateFlow<Set<ChannelId>> get() = remote.currentlyOpening

    override suspend fun launchTool(
        channelId: ChannelId,
        toolId: ToolId,
        projectPath: String?,
        launchArguments: List<String>?,
        wait: Boolean,
        runAs: RunAsMode?,
        runInSplitMode: Boolean?,
    ) = remote.launchTool(projectPath, launchArguments) { ToolLaunchTarget(channelId, toolId) }

    /** A local executable can't be started on the remote machine. */
    override suspend fun launchTool(path: Path, arguments: List<String>, runAsMode: RunAsMode) =
        throw UnsupportedOperationException("Launching $path is not supported on a remote environment")
}

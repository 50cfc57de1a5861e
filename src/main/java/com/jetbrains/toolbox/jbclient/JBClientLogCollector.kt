/*
 * Finds and copies the log folder of a channel's tool. canCollect and collect both read the
 * channel's current state from ToolManager, resolve the folder through logDir and check that it
 * exists. collect then copies it recursively into the target directory. logDir picks one of three
 * sources: the path resolver for the JetBrains Client, the bundled build info for older builds
 * with a client launch command, or the resolver's log folder plus "frontend" for newer ones. A
 * null path makes canCollect false and collect a no-op.
 */
package com.jetbrains.toolbox.jbclient

import com.jetbrains.toolbox.common.io.copyRecursively
import com.jetbrains.toolbox.gateway.ToolCounterpart
import com.jetbrains.toolbox.intellij.IntellijDirectoriesPathResolver
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.logs.ToolSpecificLogCollector
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.clientExtension
import com.jetbrains.toolbox.tools.model.toToolInstanceOrNull
import okio.FileSystem
import okio.Path

class JBClientLogCollector(
    private val toolManager: ToolManager,
    private val clientBuildInfoProvider: ClientBuildInfoProvider,
    private val intellijConfigDirectoriesPathResolver: IntellijDirectoriesPathResolver,
    private val fileSystem: FileSystem,
) : ToolSpecificLogCollector {

    /**
     * Compared with buildNumber.majorVersion() in logDir: a build with major 241 reads its log
     * path from build info, while 242 and later use the frontend subdirectory.
     */
    private val majorVersionWithStandardLogPath: String = "242"

    override suspend fun canCollect(channelId: ChannelId): Boolean {
        val tool = toolManager.channelState[channelId]?.value ?: return false
        val logs = logDir(tool) ?: return false
        return fileSystem.exists(logs)
    }

    override suspend fun collect(channelId: ChannelId, targetDirectory: Path) {
        val tool = toolManager.channelState[channelId]?.value ?: return
        val logs = logDir(tool) ?: return
        // collect does its own existence check instead of trusting an earlier canCollect, so a
        // missing folder just ends the call without copying.
        if (!fileSystem.exists(logs)) {
            return
        }
        fileSystem.copyRecursively(logs, targetDirectory)
    }

    private suspend fun logDir(channelState: ChannelState): Path? {
        // Checked first, so the JetBrains Client always uses the resolver's own log path, even if
        // it also has a launch command.
        if (channelState.tool.toolId == WellKnownApplications.jetBrainsClient) {
            val toolInstance = channelState.toToolInstanceOrNull() ?: return null
            return intellijConfigDirectoriesPathResolver.resolveLogsDirectoryPath(toolInstance)
        }

        if (channelState.tool.clientExtension?.clientLaunchCommand != null
            && channelState.tool.buildNumber.majorVersion() < majorVersionWithStandardLogPath
        ) {
            val buildInfo =
                clientBuildInfoProvider.getBuild(ToolCounterpart.JBClient(channelState.tool.buildNumber)) ?: return null
            return buildInfo.build?.intelliJProperties?.defaultConfigDirectories?.logs?.expanded
        }

        // Newer clients log into the "frontend" subdirectory of the IDE log directory
        if (channelState.tool.clientExtension?.clientLaunchCommand != null) {
            val toolInstance = channelState.toToolInstanceOrNull() ?: return null
            return intellijConfigDirectoriesPathResolver.resolveLogsDirectoryPath(toolInstance)?.resolve("frontend")
        }

        return null
    }
}

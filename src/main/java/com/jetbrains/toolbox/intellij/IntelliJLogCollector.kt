/*
 * Finds the logs directory of an IDE channel and copies it into a troubleshooting bundle.
 * canCollect and collect share logDir, which goes from channel state to tool instance to the path
 * resolver. Either gives up quietly when the channel is unknown, is no IDE, has no tool instance,
 * or its logs directory does not exist.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.common.io.copyRecursively
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.logs.ToolSpecificLogCollector
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.toToolInstanceOrNull
import okio.FileSystem
import okio.Path

/**
 * Copies the log directory of an IDE channel into a troubleshooting bundle.
 */
class IntelliJLogCollector(
    private val toolManager: ToolManager,
    private val fileSystem: FileSystem,
    private val pathResolver: IntellijDirectoriesPathResolver,
) : ToolSpecificLogCollector {

    override suspend fun canCollect(channelId: ChannelId): Boolean {
        val logs = logDir(channelId) ?: return false
        return fileSystem.exists(logs)
    }

    /**
     * collect repeats the checks of canCollect, so a directory gone in between is skipped without
     * an error.
     */
    override suspend fun collect(channelId: ChannelId, targetDirectory: Path) {
        val logs = logDir(channelId) ?: return
        if (!fileSystem.exists(logs)) return
        fileSystem.copyRecursively(logs, targetDirectory)
    }

    private suspend fun logDir(channelId: ChannelId): Path? {
        val state = toolManager.channelState[channelId]?.value ?: return null
        // Only IDEs carry the IntelliJ extension.
        if (state.tool.intellijExtension == null) return null
        // A state without a tool instance gives no directory.
        val toolInstance = state.toToolInstanceOrNull() ?: return null
        return pathResolver.resolveLogsDirectoryPath(toolInstance)
    }
}

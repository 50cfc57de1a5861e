/*
 * Decides whether a tool is running by scanning every OS process for an executable path that lies
 * inside the tool's installation directory.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.tools.model.ToolInstance
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.nio.file.Paths

/**
 * Tells whether a tool runs: some process started from its installation directory.
 */
interface ToolRunningStatusChecker {
    suspend fun isRunning(toolInstance: ToolInstance): Boolean
}

class ToolRunningStatusCheckerImpl : ToolRunningStatusChecker {
    /**
     * Runs on IO because listing all processes may block. Both sides are made absolute and
     * normalized, and Path.startsWith compares whole elements, so /opt/idea2 is not inside
     * /opt/idea. A hidden or invalid command counts as no match.
     */
    override suspend fun isRunning(toolInstance: ToolInstance): Boolean = withContext(Dispatchers.IO) {
        val directory = Paths.get(toolInstance.channel.installationDirectory.toString()).toAbsolutePath().normalize()
        ProcessHandle.allProcesses().anyMatch { process ->
            process.info().command().map { runCatching { Paths.get(it).toAbsolutePath().normalize().startsWith(directory) }.getOrDefault(false) }.orElse(false)
        }
    }
}

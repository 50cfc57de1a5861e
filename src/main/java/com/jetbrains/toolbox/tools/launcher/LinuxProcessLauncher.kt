/*
 * Launches a tool through the base class's launchCommand, passing the file system used to check
 * the installation directory.
 */
package com.jetbrains.toolbox.tools.launcher

import com.jetbrains.toolbox.interop.ProcessRunner
import okio.FileSystem

/**
 * Runs the tool's launch command directly.
 */
internal class LinuxProcessLauncher(
    private val fileSystem: FileSystem,
    override val processes: ProcessRunner,
) : ProcessLauncher() {
    /**
     * No wrapping: the resolved command runs as is; null when the launch waits.
     */
    override fun launch(toolParameters: ToolParameters, processParameters: ProcessParameters): ProcessHandle? =
        launchCommand(fileSystem, toolParameters, processParameters)
}

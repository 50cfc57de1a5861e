package com.jetbrains.toolbox.tools.launcher

import com.jetbrains.toolbox.interop.ProcessRunner
import okio.FileSystem

/**
 * Runs the tool's launch command directly; the process runner elevates it when asked to run as
 * administrator.
 */
internal class WindowsProcessLauncher(
    private val fileSystem: FileSystem,
    override val processes: ProcessRunner,
) : ProcessLauncher() {
    override fun launch(toolParameters: ToolParameters, processParameters: ProcessParameters): ProcessHandle? =
        launchCommand(fileSystem, toolParameters, processParameters)
}

package com.jetbrains.toolbox.tools.launcher

import com.jetbrains.toolbox.errorResult
import com.jetbrains.toolbox.interop.ProcessRunner
import java.io.File
import okio.FileSystem

/**
 * Starts a tool's process the way the system expects; the subclass for each system knows how.
 * A launch that waits for completion returns no handle.
 */
abstract class ProcessLauncher {
    abstract val processes: ProcessRunner

    abstract fun launch(toolParameters: ToolParameters, processParameters: ProcessParameters = ProcessParameters()): ProcessHandle?

    /**
     * The running process [pid], or null when there is none.
     */
    fun attach(pid: Long): ProcessHandle? = ProcessHandle.of(pid).orElse(null)

    protected fun executeProcess(executable: File, processParameters: ProcessParameters, workingDir: File? = null): ProcessHandle? =
        if (processParameters.wait) {
            processes.executeProcessAndWait(
                executable, processParameters.arguments, workingDir, processParameters.handleOut, processParameters.handleErr,
                processParameters.additionalEnvironment,
            )
            null
        } else {
            processes.forkProcessNoWait(
                executable, processParameters.arguments, workingDir, processParameters.additionalEnvironment,
                processParameters.asAdmin, processParameters.handleOut, processParameters.handleErr,
            )
        }

    /**
     * Runs the tool's command (relative to its directory unless absolute) in that directory, the
     * tool's arguments before the caller's; the directory must exist.
     */
    protected fun launchCommand(fileSystem: FileSystem, toolParameters: ToolParameters, processParameters: ProcessParameters): ProcessHandle? {
        val directory = toolParameters.installationDirectory
        if (!fileSystem.exists(directory)) {
            errorResult("Application directory not found: $directory")
        }
        val command = toolParameters.command?.let { if (it.isAbsolute) it else directory.resolve(it) }
            ?: errorResult("No launch command for $directory")
        return executeProcess(
            command.toFile(),
            processParameters.copy(arguments = toolParameters.arguments + processParameters.arguments),
            directory.toFile(),
        )
    }
}

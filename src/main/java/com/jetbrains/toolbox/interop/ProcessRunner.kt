package com.jetbrains.toolbox.interop

import java.io.File
import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes
import com.jetbrains.toolbox.platform.os.process.model.Pid
import okio.Path

/**
 * The okio Path overload of forkProcessNoWait has a default body that converts both paths to File
 * and delegates. Implementers therefore only need the File version.
 */
interface ProcessRunner {

    // region existing APIs

    fun executeProcessAndWait(exePath: File, commands: List<String>, workingDir: File?, out: ProcessOutputHandler, err: ProcessOutputHandler, extraEnv: Map<String, String> = emptyMap(), timeout: kotlin.time.Duration = kotlin.time.Duration.ZERO)

    /**
     * This overload takes no output handlers and defaults to a 20-minute timeout. The handler
     * overload defaults to Duration.ZERO.
     */
    fun executeProcessAndWait(exePath: File, commands: List<String>, workingDir: File? = null, extraEnv: Map<String, String> = emptyMap(), timeout: kotlin.time.Duration = 20.minutes)

    /**
     * @param runAs if the process should be run by the current user as helper or if it should be a detached background process
     */
    fun forkProcessNoWait(exePath: File, commands: List<String>, workingDir: File? = null, extraEnv: Map<String, String> = emptyMap(), runAs: RunAsMode = RunAsMode.RunAsUser, std: ProcessOutputHandler = ProcessOutputHandler.Discard, err: ProcessOutputHandler = ProcessOutputHandler.Discard): ProcessHandle?

    // endregion

    // region core APIs (optional)

    fun forkProcessNoWait(exePath: Path, commands: List<String>, workingDir: Path? = null, extraEnv: Map<String, String> = emptyMap(), runAs: RunAsMode = RunAsMode.RunAsUser, std: ProcessOutputHandler = ProcessOutputHandler.Discard, err: ProcessOutputHandler = ProcessOutputHandler.Discard): ProcessHandle? = forkProcessNoWait(exePath.toFile(), commands, workingDir?.toFile(), extraEnv, runAs, std, err)

    // endregion

    // region internal APIs

    /**
     * Runs a process, cancellable through the calling coroutine.
     */
    suspend fun runProcessCancellable(exePath: Path, commands: List<String>, std: ProcessOutputHandler = ProcessOutputHandler.Discard, err: ProcessOutputHandler = ProcessOutputHandler.Discard)

    /**
     * Search for processes matching any of the given data, on any of the paths provided.
     */
    fun scanForProcessesFromPath(data: List<String>): Boolean

    /**
     * Wait for a process to terminate, optionally kill if not terminated after that time.
     */
    fun waitForPid(pid: Pid, waitTime: Duration, killAfterWaitTime: Boolean = false)

    fun onProcessTermination(pid: Long, callback: () -> Unit): Boolean

    // endregion
}

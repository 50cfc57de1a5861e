package com.jetbrains.toolbox.tools.launcher

import com.jetbrains.toolbox.interop.ProcessOutputHandler
import com.jetbrains.toolbox.interop.RunAsMode

/**
 * Parameters used when launching a tool process from a given installation.
 *
 * This includes CLI arguments, environment variables, redirection handlers,
 * and flags that influence process execution behavior (e.g., background launch,
 * administrator elevation, or platform-specific hints).
 *
 * @property arguments list of positional CLI arguments to pass to the tool
 * @property wait if true, the launcher should wait for the process to complete before returning
 * @property background if true, the tool should be launched silently in background mode (if supported)
 * @property additionalEnvironment optional map of environment variables to inject into the process
 * @property asAdmin the mode to run the process in, e.g. with elevated privileges
 * @property handleOut optional handler for handling process stdout stream
 * @property handleErr optional handler for handling process stderr stream
 * @property useOpenW macOS-specific hint: when true, include the `-W` flag in the `open` command
 */
data class ProcessParameters(
    val arguments: List<String> = emptyList(),
    val wait: Boolean = false,
    val background: Boolean = false,
    val additionalEnvironment: Map<String, String> = emptyMap(),
    val asAdmin: RunAsMode = RunAsMode.RunAsUser,
    val handleOut: ProcessOutputHandler = ProcessOutputHandler.Discard,
    val handleErr: ProcessOutputHandler = ProcessOutputHandler.Discard,
    val useOpenW: Boolean = false, // for macos, use 'open -W' to start and wait in foreground
)

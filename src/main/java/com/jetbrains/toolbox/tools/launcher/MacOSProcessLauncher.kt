package com.jetbrains.toolbox.tools.launcher

import com.jetbrains.toolbox.common.concurrent.assertNotMainThread
import com.jetbrains.toolbox.common.io.getMacAppUnderDirectory
import com.jetbrains.toolbox.errorResult
import com.jetbrains.toolbox.interop.PlistResolver
import com.jetbrains.toolbox.interop.ProcessRunner
import java.io.File
import okio.FileSystem
import okio.Path
import org.jetbrains.annotations.VisibleForTesting

/**
 * macOS-specific implementation of [ProcessLauncher] that launches tools using system-level
 * metadata such as `.app` bundles, `Info.plist`, and the `open` command.
 *
 * This launcher is aware of `.app` detection and auxiliary flags passed to `open`.
 * It supports:
 * - Resolving `.app` folders
 * - Finding executable paths from plist metadata
 * - Respecting user arguments
 * - Launching background processes directly, without `open`
 *
 * @property fileSystem abstraction over the file system
 * @property pListHelper utility to resolve metadata from `.plist` files
 * @property processes process system abstraction
 */
@VisibleForTesting
internal class MacOSProcessLauncher(
    private val fileSystem: FileSystem,
    private val pListHelper: PlistResolver,
    override val processes: ProcessRunner,
) : ProcessLauncher() {

    override fun launch(toolParameters: ToolParameters, processParameters: ProcessParameters): ProcessHandle? {
        val applicationDirectory = toolParameters.installationDirectory
        if (!fileSystem.exists(applicationDirectory)) {
            errorResult("Application directory not found: $applicationDirectory")
        }
        val launcherArguments = toolParameters.arguments
        val arguments = processParameters.arguments

        // Background launches run the plist executable directly, without open; if none resolves,
        // the later paths are used.
        if (processParameters.background) {
            val executablePath = pListHelper.resolveExecutablePath(applicationDirectory)
            if (executablePath != null) {
                val command = executablePath
                // Launcher arguments always go first, followed by any user arguments.
                val runArguments = launcherArguments + arguments
                return executeProcess(command.toFile(), processParameters.copy(arguments = runArguments))
            }
        }

        // The app found under the directory is not the directory itself, so the tool command runs
        // directly rather than through open.
        if (fileSystem.getMacAppUnderDirectory(applicationDirectory) != applicationDirectory) {
            val command = toolParameters.command
            if (command != null) {
                val executable = getExecutable(command, applicationDirectory)
                return executeProcess(executable, processParameters.copy(arguments = launcherArguments + arguments))
            }
        }

        val allArguments = arguments(applicationDirectory.toFile(), arguments, launcherArguments)
        if (processParameters.useOpenW){
            // Goes first so open sees it before the app path and --args; open then waits for the
            // app to exit.
            allArguments.add(0, "-W")
        }
        return executeProcess(File("/usr/bin/open"), processParameters.copy(arguments = allArguments))
    }

    private fun getExecutable(commandPath: Path, installPath: Path): File {
        // Prefers an existing command path, then the plist executable, and as a last resort the
        // command path even though it does not exist.
        return if (fileSystem.exists(commandPath)) {
            commandPath.toFile()
        } else {
            pListHelper.resolveExecutablePath(installPath)?.toFile() ?: commandPath.toFile()
        }
    }

    private fun arguments(appDirectory: File, arguments: List<String>, launcherArguments: List<String>): MutableList<String> {
        // canonicalPath reads the file system, so this must stay off the main thread.
        assertNotMainThread("java.io.File.canonicalPath")
        // -n starts a new instance even if the app is running; everything after --args goes to the
        // app, launcher arguments before user ones.
        val allArguments: MutableList<String> = mutableListOf("-n", appDirectory.canonicalPath)
        if (arguments.isNotEmpty() || launcherArguments.isNotEmpty()) {
            allArguments.add("--args")
            allArguments.addAll(launcherArguments)
            allArguments.addAll(arguments)
        }
        return allArguments
    }
}

/*
 * Provides the shared, platform-independent part of OS integration: startup tasks for uninstall,
 * install and system integration, opening URLs, paths and files, relaunching the application
 * executable, and adding a PATH export to shell profile files. Subclasses supply the file system,
 * command line, shell environment, process runner, coroutine scope and the platform operations,
 * which the concrete methods here call. Opening URLs, paths and files runs in coroutines on
 * coroutineScope and logs failures instead of throwing; openUrl also hands the error back through
 * a Deferred. A failed install is turned into an InstallationResult.Failed and stored as a
 * FailedUpdate with a postpone time through the saveSettings callback.
 */
package com.jetbrains.toolbox.integration

import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.ApplicationStartType
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.CommandLine
import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.common.io.info
import com.jetbrains.toolbox.common.io.isWritable
import com.jetbrains.toolbox.errorResult
import com.jetbrains.toolbox.getApplicationExecutable
import com.jetbrains.toolbox.getCurrentProcessPid
import com.jetbrains.toolbox.interop.ProcessRunner
import com.jetbrains.toolbox.interop.RunAsMode
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.UpdateSettings
import com.jetbrains.toolbox.shell.ShellEnvironment
import com.jetbrains.toolbox.tools.model.FailedUpdate
import com.jetbrains.toolbox.tools.model.UpdateFilter
import java.io.IOException
import java.net.URI
import java.nio.file.Files
import java.util.concurrent.CancellationException
import kotlin.time.Clock
import kotlinx.datetime.toDeprecatedInstant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath
import okio.buffer
import org.jetbrains.annotations.VisibleForTesting
import org.tinylog.kotlin.Logger

abstract class OSIntegrationManagerImpl : OSIntegrationManager {
    /**
     * Used for existence checks, profile reads, backups and writes, and for file info in install
     * failure logs.
     */
    protected abstract val fileSystem: FileSystem

    protected abstract val commandLine: CommandLine

    protected abstract val shellEnvironment: ShellEnvironment

    protected abstract val processRunner: ProcessRunner

    /**
     * Every background task started by launch and openUrl runs in this scope.
     */
    abstract val coroutineScope: CoroutineScope

    /**
     * Application executable path.
     */
    override val applicationExecutable: Path by lazy { getApplicationExecutable() }

    /**
     * Installation directory.
     */
    override val installationPath by lazy { StandardPaths.applicationDir }

    /**
     * Receives commandLine.installTarget, which may be null; performStartupTasks turns any
     * non-cancellation throwable from here into InstallationResult.otherError.
     */
    protected abstract fun install(targetPath: Path?): InstallationResult

    protected abstract fun uninstall()

    /**
     * Only a regular app start may change autostart or the start menu; snapshot builds and
     * starts after a failed update are skipped unless the integration is forced.
     */
    protected fun isAllowedToModifyAutostartOrStartMenu(): Boolean =
        commandLine.type == ApplicationStartType.APP && (!Build.isSNAPSHOT && !commandLine.isUpdateFailed || commandLine.isForceAutostartIntegration)

    protected abstract fun ensureOSIntegration(autostart: Boolean, startMenuShortcut: Boolean)

    protected abstract fun ensureAutorun(autostart: Boolean)

    protected abstract fun ensureStartMenuShortcut(startMenuShortcut: Boolean)

    /**
     * Fire-and-forget: the Job is dropped, so callers must catch their own errors inside block, as
     * editFile does.
     */
    protected fun launch(block: suspend CoroutineScope.() -> Unit) {
        coroutineScope.launch(block = block)
    }

    /**
     * By default the path string goes straight to unsafeOpenUrl and so is never passed through
     * validate.
     */
    protected open suspend fun unsafeEditFile(path: Path) = unsafeOpenUrl(path.toString())

    override fun editFile(path: Path) {
        launch {
            try {
                unsafeEditFile(path)
            } catch (t: Throwable) {
                Logger.error(t, "Can't open '$path' in editor.")
            }
        }
    }

    @VisibleForTesting
    open suspend fun unsafeOpenUrl(url: String) {
        // Tried in this order; the first one that shellEnvironment finds and that forks without
        // error handles the URL, and the rest are skipped.
        val executables = arrayOf("google-chrome", "firefox", "mozilla")
        for (exe in executables) {
            if (tryRunSystemExecutable(exe, url)) return
        }
        // Finding no browser is only logged, not thrown, so openUrl still completes with null in
        // this case.
        Logger.error("Didn't find any executable to handle $url")
    }

    /**
     * The Deferred completes with null on success or with the caught error; performStartupTasks
     * does not await it.
     */
    fun openUrl(url: String): Deferred<Throwable?> =
        coroutineScope.async {
            return@async try {
                validate(url)
                unsafeOpenUrl(url)
                null
            } catch (e: ValidationException) {
                Logger.error("URL $url contains illegal characters: ${e.message}")
                e
            } catch (t: Throwable) {
                Logger.error(t, "Can't open URL: '$url'")
                t
            }
        }

    @VisibleForTesting
    @Throws(ValidationException::class)
    fun validate(url: String) {
        if (!(url.startsWith("http://") || url.startsWith("https://") || url.startsWith("jetbrains://") || url.startsWith("mailto:"))) {
            throw ValidationException("url started without http://, https:// or jetbrains:// prefix")
        }
        val forbiddenCharactersRegex = """[ "';\t<>|^\\]""".toRegex()
        if (forbiddenCharactersRegex.containsMatchIn(url)) {
            throw ValidationException("url contains characters such as spaces, quotes, semicolons or other forbidden symbols")
        }

        // Any exception from parsing, including the require below, is rethrown
        // as ValidationException.
        try {
            // URI, not URL: the JVM has no URL handler for jetbrains:// links
            require(URI(url).authority?.contains("&") != true) {
                "url contains '&' character in host"
            }
        } catch (t: Throwable) {
            throw ValidationException("Failed to validate URL: $url", t)
        }
    }

    protected abstract fun unsafeOpenPath(path: Path)

    /**
     * Returns before the path is opened; the success flag from openPathSafely is discarded.
     */
    override fun openPath(path: Path) {
        launch {
            openPathSafely(path)
        }
    }

    class ValidationException(message: String, cause: Throwable? = null) : Exception(message, cause)

    /**
     * Returns the resolved path when it exists and null otherwise, so a non-null result means
     * "exists".
     */
    override fun toolLogFileExists(logsDirectory: Path, logName: String): Path? =
        logsDirectory.resolve(logName).takeIf { fileSystem.exists(it) }

    /**
     * Opens the logs directory, not the log file, and returns true as soon as the open is
     * scheduled.
     */
    override fun locateToolLogFile(logsDirectory: Path, logName: String): Boolean {
        if (toolLogFileExists(logsDirectory, logName) == null) return false
        openPath(logsDirectory)
        return true
    }

    private fun openPathSafely(path: Path): Boolean {
        return try {
            unsafeOpenPath(path)
            true
        } catch (t: Throwable) {
            Logger.error(t, "Can't open '$path', skipping")
            false
        }
    }

    /**
     * Returns false only on a normal start where ensureOSIntegration completes and
     * commandLine.isIntegrateIntoSystem is false; uninstall, install and the exit exception all
     * return true.
     */
    fun performStartupTasks(settings: SelfSettings, clock: Clock, saveSettings: (SelfSettings) -> Unit): Boolean {
        try {
            // Checked before install mode, so if both flags are set only uninstall runs.
            if (commandLine.isUninstallMode) {
                Logger.info("Uninstalling")
                uninstall()
                // Exceptions from uninstall propagate past this point; the finally block still
                // logs.
                openUrl("https://www.vendor.example/toolbox-app/uninstall/")
                return true
            }

            if (commandLine.isInstallMode) {
                Logger.debug("Installing pid: ${getCurrentProcessPid()}")
                // The 5 second pause happens only on Windows and only when a pid to wait for was
                // passed.
                if (commandLine.waitForPid > 0L && Os.isWindows()) {
                    Logger.info("Waiting additional 5 seconds to let OS unblock files")
                    Thread.sleep(5000)
                }

                val targetPath = commandLine.installTarget
                Logger.info("Installing to '$targetPath'")
                val installationResult = try {
                    install(targetPath)
                } catch (c: CancellationException) {
                    throw c
                } catch (t: Throwable) {
                    InstallationResult.otherError(t)
                }

                if (installationResult is InstallationResult.Failed) {
                    // Example: now 12:00 with a one hour postpone duration gives 13:00.
                    val postponeUntil = clock.now().plus(settings.internal.failedSelfUpdatePostponeDuration)
                    Logger.warn("Postponing the Toolbox App update till $postponeUntil due to ${installationResult.reason}")

                    // Only update.filter.failedUpdate changes, tagged with the current build
                    // number; install mode still returns true whether or not install failed.
                    saveSettings(
                        settings.copy(
                            update = settings.update.copy(
                                filter = settings.update.filter.copy(
                                    failedUpdate = FailedUpdate(
                                        Build.buildNumber,
                                        postponeUntil.toDeprecatedInstant(),
                                        installationResult.reason
                                    )
                                )
                            )
                        )
                    )
                }
                Logger.info("Returning true, pid: ${getCurrentProcessPid()}")
                return true
            }

            try {
                ensureOSIntegration(settings.autostart, settings.startMenuShortcut)
            } catch (e: ExitAfterStartupTaskPerformedException) {
                Logger.info(e.message)
                return true
            }

            // The finally block below runs on every return and on any exception.
            if (!commandLine.isIntegrateIntoSystem) return false
        } finally {
            Logger.info("performStartupTasks finished")
            Logger.debug("osIntegrationManager started from: ${getCurrentProcessPid()}")
        }

        return true
    }

    fun onSettingsChange(settingsManager: SettingsManager) {
        // Skipped unless this is an APP start that is not a snapshot and not after a failed
        // update, or integration is forced.
        if (!isAllowedToModifyAutostartOrStartMenu()) return
        settingsManager.settings.value.let {
            ensureAutorun(it.autostart)
            ensureStartMenuShortcut(it.startMenuShortcut)
        }
    }

    override fun runToolboxApp(): Boolean {
        // Returns false only when the executable has no parent directory; otherwise runProduct
        // always yields true.
        val bin = applicationExecutable.parent ?: return false
        return runProduct(bin, true)
    }

    /**
     * Runs the application.
     * A failure to run the application is reported through errorResult.
     */
    protected fun runProduct(bin: Path, isUpdated: Boolean): Boolean {
        val launchResult = safeLaunch(bin, isUpdated)
        // Failure goes to errorResult, not to the return value, which is true in both cases.
        if (launchResult is LaunchResult.Failed) errorResult("startup failed: ${launchResult.t.message}", launchResult.t)
        return true
    }

    protected sealed interface LaunchResult {
        /**
         * Failed maps through failToLaunchToolbox, which also logs the error with file info for
         * the path.
         */
        fun toInstallationResult(impl: OSIntegrationManagerImpl) =
            when (this) {
                is Failed -> InstallationResult.failToLaunchToolbox(impl, t, path)
                is Success -> InstallationResult.Success
            }

        data object Success: LaunchResult

        data class Failed(
            val t: Throwable,
            val path: Path
        ): LaunchResult
    }

    /**
     * Runs the application.
     * Does not throw on a failure to run the application, returns [LaunchResult.Failed] instead.
     */
    protected fun safeLaunch(bin: Path, isUpdated: Boolean): LaunchResult {
        // Only the file name is reused, so for executable /opt/a/bin/app and bin /new/bin the
        // starter is /new/bin/app.
        val executablePath = applicationExecutable.name
        val starterPath = bin.resolve(executablePath)
        Logger.info("Launching $starterPath")

        val args = getArgumentsForUpdatedToolbox(isUpdated)
        try {
            // Exceptions from forking become Failed with the starter path instead of propagating.
            processRunner.forkProcessNoWait(starterPath, args, bin, runAs = RunAsMode.RunAsUser)
        } catch (e: Exception) {
            return LaunchResult.Failed(e, starterPath)
        }
        Logger.info("successfully started $starterPath")
        return LaunchResult.Success
    }


    /**
     * Example: pid 4242, isUpdated false, minimize and debug on, trace off gives [--wait-for-pid,
     * 4242, --update-failed, --minimize, --debug]; --debug is dropped whenever --trace is set.
     */
    protected fun getArgumentsForUpdatedToolbox(isUpdated: Boolean): List<String> {
        return listOfNotNull(
            "--wait-for-pid",
            getCurrentProcessPid().toString(),
            if (isUpdated) "--update-successful" else "--update-failed",
            if (commandLine.isMinimize) "--minimize" else null,
            if (commandLine.isTrace) "--trace" else null,
            if (commandLine.isDebug && !commandLine.isTrace) "--debug" else null,
        )
    }

    /**
     * workingDir defaults to the executable's parent, or applicationDir if it has none; any
     * throwable is logged and yields false.
     */
    protected fun tryRunSystemExecutable(executable: String, vararg args: String, workingDir: Path = applicationExecutable.parent ?: StandardPaths.applicationDir): Boolean {
        return try {
            val path = shellEnvironment.findExecutable(executable)
            if (path == null) {
                Logger.error("Cannot find system executable for '$executable'")
                false
            } else {
                // Does not wait for the child, so true means the process was started, not that it
                // handled the arguments.
                processRunner.forkProcessNoWait(path, args.toList(), workingDir)
                true
            }
        } catch (t: Throwable) {
            Logger.error(t, "Unable to run system executable for '$executable'")
            false
        }
    }

    companion object {
        /**
         * The path escaped for use inside double quotes in a shell script, or null if it contains ':'.
         */
        val Path.escapedOrNull: String?
            get() {
                val path = toString()
                // ':' separates PATH entries, so a location holding it would be split and cannot
                // be added.
                if (path.contains(":")) return null
                // Backslashes are escaped first so the backslashes added for '$', '"' and '`' are
                // not doubled; for example /home/a$b becomes /home/a\$b.
                return path.replace("\\", "\\\\").replace("$", "\\$").replace("\"", "\\\"")
                    .replace("`", "\\`")
            }
    }

    /**
     * The empty default makes addLocationToPath return false unless a subclass lists profiles.
     */
    protected open fun profileFiles(): List<Path> = listOf()

    protected fun ifExists(path: Path): Path? = if (fileSystem.exists(path)) path else null

    override fun addLocationToPath(location: Path): Boolean {
        // Null escape means no file is read or changed.
        val escaped = location.escapedOrNull ?: return false
        // Example: /home/u/bin gives export PATH="$PATH:/home/u/bin".
        val exportPath = "export PATH=\"\$PATH:$escaped\""

        var success = false
        // Each profile is handled on its own; return@profiles moves on to the next file.
        profileFiles().forEach profiles@{ file ->
            val profileExisted = fileSystem.exists(file)
            val profileBackup = "$file.bak".toPath()
            val oldProfilesContents = if (profileExisted) {
                if (!fileSystem.isWritable(file)) {
                    Logger.debug("The profile file $file is not writable, skipping")
                    return@profiles
                }

                val metadata = fileSystem.metadataOrNull(file)
                if (metadata?.isRegularFile != true) {
                    Logger.debug("The profile file $file is not regular file, skipping")
                    return@profiles
                }

                if (Files.isSymbolicLink(file.toNioPath())) {
                    Logger.warn("The profile file $file is a symbolic link, skipping")
                    return@profiles
                }

                try {
                    fileSystem.source(file).buffer().use { it.readUtf8() }
                } catch (e: Exception) {
                    Logger.warn(e, "Cannot read from $file")
                    return@profiles
                }.also {
                    val lines = it.lineSequence()
                    // An exact matching line ends the whole function with true at once, leaving
                    // the remaining profiles unchecked.
                    if (lines.contains(exportPath)) {
                        return true
                    }
                }.also {
                    try {
                        // Moving the original to the .bak path first leaves a copy to restore if
                        // the write below fails.
                        fileSystem.atomicMove(file, profileBackup)
                    } catch (e: Exception) {
                        Logger.debug(e, "Couldn't back up $file to $profileBackup")
                        return@profiles
                    }
                }
            } else {
                ""
            }

            Logger.info("Adding '$location' to PATH in $file")
            try {
                // A profile that did not exist is created holding only the added block, since its
                // old contents are "".
                fileSystem.sink(file, mustCreate = false).buffer().use { it.writeUtf8(updateContents(oldProfilesContents, exportPath)) }
            } catch (e: IOException) {
                Logger.debug(e, "Couldn't write to $file")
                // Only a profile that existed is restored; a newly created file is not removed.
                if (profileExisted) {
                    try {
                        fileSystem.atomicMove(profileBackup, file)
                    } catch (r: IOException) {
                        Logger.warn(r, "Couldn't restore $file from its backup")
                    }
                }
                return@profiles
            }

            // Set once the write succeeded, so true means at least one profile reached this
            // point.
            success = true
        }

        // True if at least one profile was written.
        return success
    }

    /**
     * Reuses the first marker line when it is followed by an export PATH line and the marker is
     * before the second-to-last line, replacing that pair with the new export; otherwise appends a
     * new block.
     */
    private fun updateContents(contents: String, exportPath: String): String {
        val lines = contents.lines()
        val index = lines.indexOfFirst { it == "# Added by Toolbox App" }
        if (index >= 0 && index < lines.lastIndex - 1) {
            val line = lines[index + 1]
            if (line.startsWith("export PATH=")) {
                return contents.replace("# Added by Toolbox App\n$line", "# Added by Toolbox App\n$exportPath")
            }
        }

        // Example: contents "a" becomes "a\n\n# Added by Toolbox App\nexport PATH=...\n\n".
        return "$contents\n\n# Added by Toolbox App\n$exportPath\n\n"
    }

    /**
     * Each factory below logs the failure, then wraps a FailedUpdate reason for persisting.
     */
    protected sealed interface InstallationResult {
        data object Success : InstallationResult
        data class Failed(val reason: FailedUpdate.Reason.Failed) : InstallationResult

        companion object {
            fun cannotMoveFiles(sourcePath: Path, targetPath: Path, throwable: Throwable? = null, copy: Boolean = false): Failed {
                // The copy flag only changes the log wording; the stored reason holds just the
                // target path.
                val method = if (copy) "copy" else "move"
                val msg = "Update: unable to $method files from $sourcePath to $targetPath, terminating update"
                if (throwable == null) Logger.error(msg)
                else Logger.error(throwable, msg)
                return Failed(FailedUpdate.Reason.Failed.CannotMoveFiles(targetPath.toString()))
            }

            fun failedToCreateTempDirectory(impl: OSIntegrationManagerImpl, t: Throwable, path: Path, message: String?): Failed {
                Logger.error(t, "$message, terminating update\n  ${impl.fileSystem.info(path)}\n")
                return Failed(FailedUpdate.Reason.Failed.FailedToCreateTempDirectory(message))
            }

            fun otherError(t: Throwable): Failed {
                Logger.error(t, "Failed to install application: ${t.message}")
                // A null exception message is stored as an empty reason.
                return Failed(FailedUpdate.Reason.Failed.Other(t.message ?: ""))
            }

            fun failToLaunchToolbox(impl: OSIntegrationManagerImpl, t: Throwable, path: Path): Failed {
                Logger.error(
                    t,
                    "Update: unable to start Toolbox App at path=$path, terminating update\n  ${impl.fileSystem.info(path)}\n",
                )
                // The stored reason carries only the fixed name, not the path.
                return Failed(FailedUpdate.Reason.Failed.FailedToLaunch("Toolbox"))
            }
        }
    }

    /**
     * Extends Throwable rather than Exception, so catch (e: Exception) blocks do not catch it;
     * performStartupTasks catches it by type.
     */
    class ExitAfterStartupTaskPerformedException : Throwable()
}

/*
 * macOS integration: installs an update by copying the running application directory over a
 * target, then launches the new copy. The copy only starts after the target proves writable and
 * its old contents are moved aside, so a failed copy can be rolled back. Later housekeeping steps
 * (cleanup, chmod, touch) only log their failures. The class also manages a per-user launchd login
 * agent and opens paths, files and URLs through the system `open` command. It also shows proxy
 * settings and picks shell profile files.
 */
package com.jetbrains.toolbox.integration

import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.CommandLine
import com.jetbrains.toolbox.currentProcessPid
import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.logsDirectory
import com.jetbrains.toolbox.common.concurrent.assertNotMainThread
import com.jetbrains.toolbox.common.io.copyRecursively
import com.jetbrains.toolbox.common.io.div
import com.jetbrains.toolbox.common.io.getTempDirectory
import com.jetbrains.toolbox.common.io.safeAtomicMove
import com.jetbrains.toolbox.interop.ProcessRunner
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.shell.ShellEnvironment
import java.io.File
import kotlinx.coroutines.CoroutineScope
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath
import okio.buffer
import org.jetbrains.annotations.VisibleForTesting
import org.tinylog.kotlin.Logger

@VisibleForTesting
class OSIntegrationManagerMac(
    override val fileSystem: FileSystem,
    override val commandLine: CommandLine,
    override val coroutineScope: CoroutineScope,
    override val logFile: Path,
    override val shellEnvironment: ShellEnvironment,
    override val processRunner: ProcessRunner,
) : OSIntegrationManagerImpl() {

    /**
     * The running application's directory, used as the copy source during install.
     */
    private val ourPath = StandardPaths.applicationDir

    /**
     * Returns a failure result at the first step that can't proceed; any other throwable becomes
     * otherError.
     */
    private fun safeInstall(installTarget: Path): InstallationResult {
        try {
            Logger.debug("Moving new version from $ourPath to $installTarget, pid: $currentProcessPid")
            try {
                // Writing and then deleting a probe file checks that the target is writable before
                // anything is moved; the finally removes the probe even when the write fails.
                fileSystem.createDirectories(installTarget)
                val testFile = installTarget.resolve(".testFile")
                try {
                    fileSystem.sink(testFile).buffer().use {
                        it.writeUtf8("test")
                    }
                } finally {
                    fileSystem.delete(testFile)
                }
            } catch (t: Throwable) {
                return InstallationResult.failedToCreateTempDirectory(this, t, installTarget, "Unable to create file in $installTarget")
            }

            val tempDirectory =
                getTempDirectory(
                    fileSystem = fileSystem,
                    tempLocation = StandardPaths.toolboxCacheLocation.resolve("temp"),
                    appName = "toolbox-app"
                )
            try {
                // Keeping the old contents in a temp directory allows the rollback below if
                // copying fails.
                fileSystem.safeAtomicMove(
                    installTarget,
                    tempDirectory,
                )
            } catch (t: Throwable) {
                return InstallationResult.cannotMoveFiles(installTarget, tempDirectory, t)
            }

            try {
                fileSystem.copyRecursively(
                    ourPath,
                    installTarget
                )
            } catch (t: Throwable) {
                // Rollback removes the partial copy and moves the old contents back; if that also
                // fails, only a warning is logged and the copy failure is still returned.
                try {
                    fileSystem.deleteRecursively(installTarget)
                    fileSystem.safeAtomicMove(
                        tempDirectory,
                        installTarget,
                    )
                } catch (e: Throwable) {
                    Logger.warn(e, "Unable to restore $installTarget from $tempDirectory")
                }
                return InstallationResult.cannotMoveFiles(ourPath, installTarget, t, copy = true)
            }

            try {
                // The backup is only needed until the copy succeeds, so a failed delete is logged
                // rather than failing the install.
                fileSystem.deleteRecursively(tempDirectory)
            } catch (t: Throwable) {
                Logger.warn(t, "Unable to delete $tempDirectory")
            }

            try {
                // -f silences chmod errors, -R recurses, and g+w adds group write permission to
                // every copied file.
                processRunner.executeProcessAndWait(
                    File("/bin/chmod"),
                    listOf("-fR", "g+w", installTarget.toString())
                )
            } catch (t: Throwable) {
                Logger.warn("Failed to chmod new files at $installTarget to allow write for group: ${t.message}")
            }

            try {
                // Touch updates the bundle's modification time; /usr/bin/touch is used when the
                // shell environment can't find touch. The process is not awaited.
                processRunner.forkProcessNoWait(
                    shellEnvironment.findExecutable("touch") ?: "/usr/bin/touch".toPath(),
                    listOf(installTarget.toString())
                )
            } catch (t: Throwable) {
                Logger.error("Failed to touch application folder: ${t.message}")
            }

            return InstallationResult.Success
        } catch (t: Throwable) {
            return InstallationResult.otherError(t)
        }
    }

    /**
     * Throws IllegalStateException on a null target. The new launcher is started whether or not
     * the install succeeded, with arguments that depend on that outcome.
     */
    override fun install(installTarget: Path?): InstallationResult {
        checkNotNull(installTarget) { "Install target should be specified" }

        val result = safeInstall(installTarget)

        val newJavaLauncher = installTarget
            .resolve("Contents")
            .resolve("MacOS")
            .resolve("jetbrains-toolbox")

        val args = getArgumentsForUpdatedToolbox(result is InstallationResult.Success)

        return try {
            Logger.debug("Command line: $commandLine, pid: $currentProcessPid, targetDir = $installTarget")
            processRunner.forkProcessNoWait(newJavaLauncher, args)
            result
        } catch (t: Throwable) {
            // An earlier install failure takes priority over a launch failure. For example, if the
            // copy failed and the launch then throws, the copy failure is returned.
            result as? InstallationResult.Failed
                ?: InstallationResult.failToLaunchToolbox(this, t, path = newJavaLauncher)
        }
    }

    override fun uninstall() {
        ensureAutorun(enabled = false)
    }

    /**
     * The startMenuShortcut argument is not used here; only autorun is adjusted, and only when the
     * update did not fail.
     */
    override fun ensureOSIntegration(runOnStartup: Boolean, startMenuShortcut: Boolean) {
        if (commandLine.isUpdateFailed) {
            return
        }

        if (isAllowedToModifyAutostartOrStartMenu()) {
            ensureAutorun(enabled = runOnStartup)
        }
    }

    /**
     * Enabling writes a LaunchAgents plist whose RunAtLoad key makes launchd start the application
     * with --minimize at login, sending its output to the logs directory. Disabling deletes that
     * plist. Errors are logged with diagnostics, not rethrown.
     */
    override fun ensureAutorun(enabled: Boolean) {
        if (!isAllowedToModifyAutostartOrStartMenu()) {
            return
        }

        // The File mkdirs, write and delete calls below block, so they must stay off the main
        // thread.
        assertNotMainThread("java.io.File.delete()|mkdirs()")

        val launchAgents = (StandardPaths.home / "Library" / "LaunchAgents").toFile()
        val plist = launchAgents / "com.jetbrains.toolbox.plist"
        try {
            if (enabled) {
                launchAgents.mkdirs()
                Logger.info("Registering autorun via $plist")
                plist.writeText(
                    """<?xml version="1.0" encoding="UTF-8"?>
<!DOCTYPE plist PUBLIC "-//Apple//DTD PLIST 1.0//EN" "http://www.apple.com/DTDs/PropertyList-1.0.dtd">
<plist version="1.0">
  <dict>
    <key>Label</key>
    <string>com.jetbrains.toolbox</string>
    <key>ProgramArguments</key>
    <array>
       <string>${StandardPaths.applicationFile}</string>
       <string>--minimize</string>
    </array>
    <key>RunAtLoad</key>
    <true/>
    <key>StandardOutPath</key>
    <string>${logsDirectory.resolve("launchd-stdout.log")}</string>
    <key>StandardErrorPath</key>
    <string>${logsDirectory.resolve("launchd-stderr.log")}</string>
  </dict>
</plist>""")
            } else {
                Logger.info("Removing autorun via $plist")
                plist.delete()
            }
        } catch (t: Throwable) {
            Logger.error(t, "Failed to modify autorun plist")
            // Log additional diagnostic information
            Logger.warn("Autorun plist path: $plist")
            Logger.warn("Autorun plist exists: ${plist.exists()}")
            Logger.warn("Autorun plist permissions: canRead=${plist.canRead()}, canWrite=${plist.canWrite()}, canExecute=${plist.canExecute()}")
        }
    }

    /**
     * Left empty, so start-menu shortcut requests have no effect on this platform.
     */
    override fun ensureStartMenuShortcut(enabled: Boolean) {
    }

    override fun unsafeOpenPath(path: Path) {
        // -R reveals the path in the file manager instead of opening it.
        tryRunSystemExecutable("open", "-R", path.toString())
    }

    override suspend fun unsafeEditFile(path: Path) {
        // -t opens the file in the default text editor.
        tryRunSystemExecutable("open", "-t", path.toString())
    }

    override suspend fun unsafeOpenUrl(url: String) {
        // When `open` reports failure, the inherited browser lookup is tried instead.
        if (tryRunSystemExecutable("open", url)) {
            return
        }
        Logger.info("Failed to use 'open' to open $url, trying to find browser executable")
        return super.unsafeOpenUrl(url)
    }

    override val fileManagerName: String
        get() = "Finder"

    override fun openSystemProxySettings() {
        launch {
            // Runs in a coroutine. From version 13.0 the settings pane is opened by URL; older
            // versions, e.g. 12.6, script System Preferences through osascript.
            if (BuildNumber(Os.currentVersion) >= BuildNumber("13.0")) {
                tryRunSystemExecutable("open", "x-apple.systempreferences:com.apple.Network-Settings.extension?Proxies")
            } else {
                processRunner.forkProcessNoWait(
                    File("/usr/bin/osascript"),
                    listOf(
                        "-e", """
                tell application "System Preferences"
                activate
                reveal anchor "Proxies" of pane id "com.apple.preference.network"
                end tell
            """.trimIndent()
                    )
                )
            }
        }
    }

    /**
     * Picks files by the suffix of the SHELL variable. For bash, the first existing of
     * .bash_profile and .bash_login is used, otherwise .profile even if it is missing. For zsh,
     * .zprofile is used whether or not it exists; e.g. /bin/zsh gives ~/.zprofile. A missing or
     * unknown shell falls back to .profile.
     */
    override fun profileFiles(): List<Path> {
        val shell = System.getenv("SHELL")
        if (shell != null) {
            when {
                shell.endsWith("bash") -> return listOf(
                    ifExists(StandardPaths.home.resolve(".bash_profile"))
                        ?: ifExists(StandardPaths.home.resolve(".bash_login"))
                        ?: StandardPaths.home.resolve(".profile")
                )

                shell.endsWith("zsh") -> return listOf(StandardPaths.home.resolve(".zprofile"))
            }
        }
        Logger.debug("Can't find profile, unknown shell $shell")
        return listOf(StandardPaths.home.resolve(".profile"))
    }
}

/*
 * Carries out a tool's Installing state and returns the next channel event. If exactly one
 * external installer supports the build, it takes over the file step. An upgrade either installs
 * in place or first uninstalls the old build, with an optional backup. A fresh install gets a
 * channel directory that does not exist yet. The unpacked build is then moved or installed into
 * that directory. The result is rescanned into an InstalledTool and passed through the
 * post-installers. A progress tracker brackets the work from the move phase onward, and its
 * installationFinished is called on every exit after it is created.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.common.io.extensionWithoutDot
import com.jetbrains.toolbox.common.io.safeAtomicMove
import com.jetbrains.toolbox.manager.tool.ToolInstanceHelper
import com.jetbrains.toolbox.platform.tools.BuildMapper
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.tools.ChannelStateWorker
import com.jetbrains.toolbox.tools.ToolUninstaller
import com.jetbrains.toolbox.tools.UninstallResult
import com.jetbrains.toolbox.tools.model.Channel
import com.jetbrains.toolbox.tools.model.ChannelBackupEntry
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.ClientToolExtension
import com.jetbrains.toolbox.tools.model.ExternalInstaller
import com.jetbrains.toolbox.tools.model.ExternalUninstaller
import com.jetbrains.toolbox.tools.model.FailedUpdate
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.InstallingTool
import com.jetbrains.toolbox.tools.model.ToolBuild
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolPostInstaller
import com.jetbrains.toolbox.tools.model.directoryName
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import com.jetbrains.toolbox.tools.provider.LocalToolScanner
import com.jetbrains.toolbox.tools.recovery.InstallationProgressTracker
import java.io.IOException
import kotlin.random.Random
import kotlin.random.nextULong
import kotlin.time.Clock
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.StateFlow
import okio.FileSystem
import okio.Path
import org.jetbrains.annotations.VisibleForTesting
import org.tinylog.kotlin.Logger

/**
 * ChannelStateWorker for ChannelState.Installing: its handle turns one Installing state into a
 * Copied, InstallFailed or UninstallFailed event, and every file system, scan and tracking
 * dependency is injected through the constructor.
 */
@VisibleForTesting
internal class InstallingStateWorker(
    private val defaultToolUninstaller: ToolUninstaller,
    private val localToolScanner: LocalToolScanner,
    private val toolInstanceHelper: ToolInstanceHelper,
    postInstallers: List<ToolPostInstaller>,
    private val externalInstallers: List<ExternalInstaller>,
    private val externalUninstallers: List<ExternalUninstaller>,
    private val fileSystem: FileSystem,
    private val clock: Clock,
    private val os: Os,
    private val settings: StateFlow<SelfSettings>,
    private val buildMapper: BuildMapper,
    private val trackerFactory: InstallationProgressTracker.Factory,
) : ChannelStateWorker<ChannelState.Installing> {

    /**
     * sortedBy is stable and ascending, so a post-installer with priority 1 runs before one with
     * priority 5 in the fold below.
     */
    private val postInstallers = postInstallers.sortedBy { it.priority }

    /**
     * Key used to route only ChannelState.Installing states to this worker.
     */
    override val state = ChannelState.Installing::class

    override suspend fun handle(state: ChannelState.Installing): ChannelEvent {
        val tool = state.tool
        // A non-null stage marks a resumed attempt; the channel in the state is then reused as is,
        // and the uninstall and directory selection steps are skipped.
        val isResume = state.stage != null
        val matchingInstallers = externalInstallers.filter { it.supports(state.build) }
        val installer = run {
            // Two or more installers claiming the same build is treated as an install failure;
            // this returns before the tracker exists, so no tracker callbacks happen for it.
            if (matchingInstallers.size > 1) {
                Logger.error {
                    "Conflicting installers for tool " + tool.toolName + ": " + matchingInstallers.map {
                        it::class.simpleName
                    }
                }
                return ChannelEvent.InstallFailed(FailedUpdate.Reason.Failed.FailedToInstall(tool.toolName))
            }
            // Zero matches gives null, which selects the default move path further down.
            matchingInstallers.singleOrNull()
        }

        // The tracker is created outside the try, so the finally block reports
        // installationFinished for every later return, thrown exception or cancellation.
        val tracker = trackerFactory.installationStarted(
            state.build,
            state.channel.installationDirectory,
            state.unpackedDirectory,
        )

        return try {
            try {
                val channel: Channel = if (isResume) {
                    state.channel
                } else when (tool) {
                    is InstalledTool -> {
                        when {
                            // With an in-place capable installer the old build stays on disk and
                            // the installer writes over the same installation directory.
                            installer?.supportsInPlaceUpdate == true -> {
                                Logger.info("Using in-place update for ${tool.toolName}, skipping uninstallation")
                                state.channel
                            }

                            else -> {
                                val backupOptions = state.channel.backupOptions
                                // A backup is made only when backupLimit is above zero and no
                                // existing backup entry has this build number; for example, with
                                // entries for builds 1 and 2 and tool build 2, the path is null
                                // and no backup is taken. The random suffix keeps repeated
                                // attempts from reusing one directory name.
                                val backupDestinationPath = if (
                                    settings.value.backupLimit > 0 &&
                                    backupOptions.entries.none { it.buildNumber == tool.buildNumber }
                                ) {
                                    StandardPaths.toolboxBackupDir.resolve(
                                        "${tool.toolId}-${tool.buildNumber}-${Random.nextULong()}",
                                    )
                                } else {
                                    null
                                }

                                // The tracker receives null when no backup will be written.
                                tracker.backupStarted(backupDestinationPath)
                                if (backupDestinationPath != null) {
                                    Logger.info("Using '$backupDestinationPath' for backup")
                                }

                                // The first external uninstaller that supports the tool wins; it
                                // receives only the installation directory, while the default
                                // uninstaller also receives the backup path.
                                val compositeUninstaller = externalUninstallers.find { it.supports(tool) }
                                val uninstallResult: UninstallResult = if (compositeUninstaller != null) {
                                    Logger.info(
                                        "Using composite uninstaller ${compositeUninstaller::class.simpleName} " +
                                            "for ${tool.toolName}",
                                    )
                                    compositeUninstaller.uninstall(state.channel.installationDirectory)
                                } else {
                                    Logger.info("No composite uninstaller found, falling back to default uninstaller")
                                    defaultToolUninstaller.uninstall(
                                        ToolInstance(state.channel, tool),
                                        backupDestinationPath,
                                    )
                                }

                                // On success a backup entry records the path, build number and
                                // current time; that entry is what the duplicate check above finds
                                // on later upgrades of the same build.
                                if (uninstallResult is UninstallResult.Success) {
                                    tracker.backupFinished()
                                    if (backupDestinationPath != null) {
                                        state.channel.copy(
                                            backupOptions = backupOptions.copy(
                                                entries = backupOptions.entries + ChannelBackupEntry(
                                                    backupDestinationPath,
                                                    tool.buildNumber,
                                                    clock.now(),
                                                ),
                                            ),
                                        )
                                    } else {
                                        state.channel
                                    }
                                } else {
                                    // On failure the backup directory is deleted so that no
                                    // directory without a matching entry is left behind; a
                                    // deletion error is only logged, and UninstallFailed is still
                                    // returned.
                                    Logger.warn("Couldn't uninstall $tool from ${state.channel.installationDirectory}: $uninstallResult")

                                    if (backupDestinationPath != null) {
                                        try {
                                            fileSystem.deleteRecursively(backupDestinationPath)
                                        } catch (ex: IOException) {
                                            Logger.error(
                                                ex,
                                                "Cannot delete unnecessary backup directory $backupDestinationPath",
                                            )
                                        }
                                    }
                                    return ChannelEvent.UninstallFailed(uninstallResult)
                                }
                            }
                        }
                    }

                    is InstallingTool -> {
                        // A new install keeps its planned directory only if nothing exists there
                        // yet, so the move never targets existing files.
                        val keepInstallationLocation = !fileSystem.exists(state.channel.installationDirectory)
                        if (keepInstallationLocation) {
                            state.channel
                        } else {
                            Logger.warn("${state.channel.installationDirectory} already exists, selecting new one")

                            // A null parent yields no new directory, which leads to the
                            // CannotSelectInstallationDirectory failure below.
                            val newInstallationDirectory =
                                state.channel.installationDirectory.parent?.let { parentDirectory ->
                                    allocateNewChannelDirectory(parentDirectory, state.build)
                                }
                            val newChannel = newInstallationDirectory?.let { newDirectory ->
                                state.channel.copy(installationDirectory = newDirectory)
                            }

                            if (newChannel == null) {
                                Logger.error(
                                    "Cannot select installation directory for ${
                                        state.channel.displayNameWithVersion(state.tool)
                                    }",
                                )
                                return ChannelEvent.InstallFailed(FailedUpdate.Reason.Failed.CannotSelectInstallationDirectory)
                            }
                            newChannel
                        }
                    }
                }

                val targetDir = channel.installationDirectory

                // Skipped only when a resumed attempt already finished the move; a fresh run
                // (stage null) and any other resume stage perform the move again, and isResume is
                // passed on to safeAtomicMove.
                if (state.stage != ChannelEvent.ResumeInstallation.Stage.MoveFinished) {
                    try {
                        tracker.moveStarted(targetDir)
                        if (installer == null) {
                            // On macOS the move source is the .app bundle chosen by
                            // resolveAppInTmpDir rather than the whole unpacked directory.
                            if (Os.isMac()) {
                                fileSystem.safeAtomicMove(
                                    resolveAppInTmpDir(state.unpackedDirectory),
                                    targetDir,
                                    isResume,
                                )
                            } else {
                                fileSystem.safeAtomicMove(state.unpackedDirectory, targetDir, isResume)
                            }
                        } else {
                            // An external installer needs exactly one file with the exe extension;
                            // zero or several make single throw, which the catch below turns into
                            // CannotMoveFiles.
                            val executable = fileSystem.list(state.unpackedDirectory).single { it.extensionWithoutDot == "exe" }
                            installer.install(executable, targetDir)
                        }
                        tracker.moveFinished()
                    } catch (e: Exception) {
                        Logger.error(e, "Couldn't move ${state.unpackedDirectory} to $targetDir")
                        return ChannelEvent.InstallFailed(FailedUpdate.Reason.Failed.CannotMoveFiles(targetDir.toString()))
                    }
                }

                val version = state.build.version
                val build = state.build.build
                // For an upgrade the scan result is merged into the existing tool record; for a
                // new install a detected tool is converted, and otherwise a record is built from
                // the build metadata alone.
                val updatedTool = when (tool) {
                    is InstalledTool -> {
                        val detectedTool = localToolScanner.scanTool(targetDir)
                        toolInstanceHelper.updateToolFromToolBuildAndDetected(tool, state.build, detectedTool)
                    }

                    else -> {
                        val detectedTool = localToolScanner.scanTool(targetDir)
                        // The fallback record has no javaPath and propertiesDetected set to false,
                        // because nothing was read from the installed files.
                        detectedTool?.let {
                            toolInstanceHelper.createInstalledTool(it, state.build.tool, version, build)
                        } ?: InstalledTool(
                            toolId = tool.toolId,
                            toolName = tool.toolName,
                            icon = version.icon,
                            versionName = version.name,
                            majorVersion = version.majorVersion,
                            buildNumber = build.id,
                            ordinalBuildNumber = buildMapper.getOrdinalBuildNumber(tool.toolId, build.id),
                            buildDateTime = build.buildDateTime,
                            revisionInfo = build.revisionInfo,
                            launchCommandDefault = build.command,
                            supportsRemoteDevelopment = build.supportsRemoteDevelopment,
                            javaPath = null,
                            propertiesDetected = false,
                            fileAssociationsSupport = build.fileAssociationsSupport,
                            postInstall = build.postInstall,
                            preUninstall = build.preUninstall,
                            extensions = tool.extensions,
                        ).let {
                            // The client command is the embedded client's own command, falling
                            // back to the build command; with no embedded client it is null, yet a
                            // ClientToolExtension is still written.
                            val embeddedClientCommand = build.embeddedClient?.let { client -> client.command ?: build.command }

                            // Replace an existing client extension or add a new one
                            val extensions = if (it.extensions.any { it is ClientToolExtension }) {
                                // Every existing ClientToolExtension is replaced, and all other
                                // extensions keep their order.
                                it.extensions.map { extension ->
                                    if (extension is ClientToolExtension) ClientToolExtension(embeddedClientCommand) else extension
                                }
                            } else {
                                // With no client extension present, one is appended at the end of
                                // the list.
                                it.extensions + ClientToolExtension(embeddedClientCommand)
                            }
                            it.copy(extensions = extensions)
                        }
                    }
                }

                // Each post-installer receives the tool returned by the previous one, so the last
                // one in priority order has the final say.
                val modifiedTool = postInstallers.fold(updatedTool) { tool, installer ->
                    installer.execute(tool, state)
                }

                // The event carries the channel chosen above, which may hold a new installation
                // directory or an added backup entry.
                val copiedEvent = ChannelEvent.Copied(
                    channel,
                    modifiedTool,
                )

                return copiedEvent
            } catch (e: Exception) {
                // A caught CancellationException is rethrown here when the coroutine is cancelled,
                // so cancellation is not reported as InstallFailed.
                currentCoroutineContext().ensureActive()

                Logger.error(e, "Couldn't install ${tool.toolName} ${tool.versionName}")
                return ChannelEvent.InstallFailed(FailedUpdate.Reason.Failed.FailedToInstall(tool.toolName))
            }
        } finally {
            // Runs after every outcome once the tracker exists, including the UninstallFailed and
            // CannotMoveFiles returns.
            tracker.installationFinished()
        }
    }

    /**
     * @return the first channel directory under [baseDirectory] for [build] that does not exist yet,
     * trying indices 1 to 128, or null if all of them are taken
     */
    private fun allocateNewChannelDirectory(baseDirectory: Path, build: ToolBuild): Path? {
        val maxChannels = 128
        for (index in 1..maxChannels) {
            // Names come from the build and the current OS plus the index; for example, if the
            // names for indices 1 and 2 exist, the directory for index 3 is returned.
            val directoryName = build.directoryName(os, index)
            val directory = baseDirectory.resolve(directoryName)

            // The directory is only checked, not created, so it stays free only until something
            // else creates it.
            if (!fileSystem.exists(directory)) {
                return directory
            }
        }
        return null
    }

    /**
     * Chooses the path to move on macOS, based on what the unpacked directory contains.
     */
    private fun resolveAppInTmpDir(installerDirectory: Path): Path {
        // listOrNull gives null when the directory cannot be listed; that case and an empty
        // listing both fall back to the directory itself.
        val children = fileSystem.listOrNull(installerDirectory)

        if (children.isNullOrEmpty()) {
            // Return the directory where we expect the app to be
            return installerDirectory
        }

        // A single Contents directory means the unpacked directory is itself the bundle, so it is
        // moved whole.
        if (children.size == 1 && children.single().name == "Contents" && fileSystem.metadataOrNull(children.single())?.isDirectory == true) {
            return installerDirectory
        }

        // Find the first .app bundle in the directory
        return children.firstOrNull { it.name.endsWith(".app") }
            ?: installerDirectory
    }
}

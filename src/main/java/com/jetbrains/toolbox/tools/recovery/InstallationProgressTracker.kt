/*
 * Writes one JSON record per installation directory into the recovery directory when an
 * installation starts, and rewrites it as the backup and move steps are reported. It deletes the
 * record when the installation ends. The tracker from the factory closes over the current
 * progress, and each step saves a changed copy of it, so every write carries the earlier steps'
 * fields too.
 */
package com.jetbrains.toolbox.tools.recovery

import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ToolBuild
import kotlinx.datetime.Clock
import okio.FileSystem
import okio.Path

/** Records the steps of one installation, so that a later start can recover from an interruption. */
interface InstallationProgressTracker {
    fun backupStarted(backupDirectory: Path?)

    fun backupFinished()

    fun moveStarted(targetDirectory: Path)

    fun moveFinished()

    /** The installation ended, well or not: its record goes. */
    fun installationFinished()

    fun interface Factory {
        fun installationStarted(build: ToolBuild, installationDirectory: Path, unpackedDirectory: Path): InstallationProgressTracker
    }
}

class InstallationProgressTrackerFactory(
    private val recoveryDirectory: Path,
    private val fileSystem: FileSystem,
    private val recoveryManager: RecoveryManager,
) : InstallationProgressTracker.Factory {
    /**
     * The record is written before the tracker is returned, so an interruption before any backup
     * leaves a record with no stage, which recovery treats as failed.
     */
    override fun installationStarted(build: ToolBuild, installationDirectory: Path, unpackedDirectory: Path): InstallationProgressTracker {
        // The name is hashed from the installation directory, so a second installation into the
        // same directory overwrites the first one's record.
        val file = recordPath(recoveryDirectory, installationDirectory)
        var progress = InstallationProgress(installationDirectory, unpackedDirectory, build, Clock.System.now())

        fun save(changed: InstallationProgress) {
            // The progress is set before the write, so the next step copies from this state.
            progress = changed
            fileSystem.createDirectories(recoveryDirectory)
            fileSystem.write(file) { writeUtf8(recoveryJson.encodeToString(InstallationProgress.serializer(), changed)) }
        }
        save(progress)

        return object : InstallationProgressTracker {
            override fun backupStarted(backupDirectory: Path?) = save(progress.copy(backupDirectory = backupDirectory))

            override fun backupFinished() = save(progress.copy(stage = ChannelEvent.ResumeInstallation.Stage.BackupFinished))

            // The target is the installation directory the record is kept under.
            override fun moveStarted(targetDirectory: Path) = save(progress)

            override fun moveFinished() = save(progress.copy(stage = ChannelEvent.ResumeInstallation.Stage.MoveFinished))

            override fun installationFinished() = fileSystem.delete(file)
        }
    }
}

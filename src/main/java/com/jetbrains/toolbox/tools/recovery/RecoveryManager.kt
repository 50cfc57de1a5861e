package com.jetbrains.toolbox.tools.recovery

import com.jetbrains.toolbox.FileUtils
import com.jetbrains.toolbox.common.serialization.OkioPathSerializer
import com.jetbrains.toolbox.tools.ChannelStateWorker
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.ToolBuild
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import okio.ByteString.Companion.encodeUtf8
import okio.FileSystem
import okio.Path
import org.tinylog.kotlin.Logger

/**
 * Finds the installations that an earlier run left half done (the program stopped while it backed up the old files
 * or moved the new ones in) and brings each channel back to a state it can go on from.
 */
interface RecoveryManager {
    /**
     * Forgets the records of every directory not in [installationDirectories] and returns those of
     * [installationDirectories] that have one: their channels start in recovery.
     */
    fun retain(installationDirectories: Collection<Path>): Set<Path>
}

/** How far one installation had come; kept in the recovery directory until it finishes. */
@Serializable
internal data class InstallationProgress(
    @Serializable(OkioPathSerializer::class) val installationDirectory: Path,
    @Serializable(OkioPathSerializer::class) val unpackedDirectory: Path,
    val build: ToolBuild,
    val startedAt: Instant,
    @Serializable(OkioPathSerializer::class) val backupDirectory: Path? = null,
    val stage: ChannelEvent.ResumeInstallation.Stage? = null,
)

internal val recoveryJson = Json { ignoreUnknownKeys = true }

/** One record a directory, named by a hash of the directory's path. */
internal fun recordPath(recoveryDirectory: Path, installationDirectory: Path): Path =
    recoveryDirectory.resolve(installationDirectory.toString().encodeUtf8().sha256().hex() + ".json")

internal fun FileSystem.readProgress(file: Path): InstallationProgress? = try {
    recoveryJson.decodeFromString(InstallationProgress.serializer(), read(file) { readUtf8() })
} catch (e: Exception) {
    Logger.warn(e) { "Can't read installation record $file" }
    null
}

class RecoveryManagerImpl(
    private val recoveryDirectory: Path,
    private val fileSystem: FileSystem,
    private val fileUtils: FileUtils,
    private val clock: Clock,
) : RecoveryManager, ChannelStateWorker<ChannelState.Recovering> {
    override val state = ChannelState.Recovering::class

    private fun records(): Map<Path, InstallationProgress?> =
        if (!fileSystem.exists(recoveryDirectory)) emptyMap()
        else fileSystem.list(recoveryDirectory).filter { it.name.endsWith(".json") }.associateWith { fileSystem.readProgress(it) }

    override fun retain(installationDirectories: Collection<Path>): Set<Path> {
        val kept = mutableSetOf<Path>()
        records().forEach { (file, progress) ->
            if (progress != null && progress.installationDirectory in installationDirectories) {
                kept += progress.installationDirectory
            } else {
                fileSystem.delete(file)
            }
        }
        return kept
    }

    /**
     * Resumes an installation whose old files were already backed up or whose new files were already moved in;
     * any other interrupted one fails, and the channel refreshes from what is on disk.
     */
    override suspend fun handle(state: ChannelState.Recovering): ChannelEvent {
        val file = recordPath(recoveryDirectory, state.channel.installationDirectory)
        val progress = if (fileSystem.exists(file)) fileSystem.readProgress(file) else null
        fileSystem.delete(file)
        val stage = progress?.stage
        if (progress == null || stage == null) {
            Logger.warn { "Installation into ${state.channel.installationDirectory} was interrupted; refreshing" }
            return ChannelEvent.Failed()
        }
        if (stage == ChannelEvent.ResumeInstallation.Stage.BackupFinished && !fileSystem.exists(progress.unpackedDirectory)) {
            Logger.warn { "Unpacked files of ${progress.build.getDisplayName()} are gone; refreshing" }
            return ChannelEvent.Failed()
        }
        Logger.info { "Resuming installation of ${progress.build.getDisplayName()} (started ${progress.startedAt})" }
        return ChannelEvent.ResumeInstallation(state.channel, progress.unpackedDirectory, progress.build, stage)
    }
}

/*
 * Measures the download directory, the leftover IDE directories, every channel's backup
 * directories and the install directories of channels whose tool is
 * WellKnownApplications.jetBrainsClient, and publishes the result through the cache's flow as
 * state. update and both clean-ups run their work through withStatus, which holds one mutex, shows
 * the running job in status and moves the work to the IO dispatcher. Each clean-up deletes first
 * and then measures again, so state matches what is left on disk.
 */
package com.jetbrains.toolbox.diskUsage

import com.jetbrains.toolbox.common.io.calculateSizeRecursively
import com.jetbrains.toolbox.manager.CacheManager
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.network.BasicDownloadManager
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.model.ChannelBackupOptions
import com.jetbrains.toolbox.tools.model.ChannelState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okio.FileSystem
import okio.Path
import org.tinylog.kotlin.Logger

/**
 * Keeps the last measurement in [cache], so the settings show sizes at once after a start.
 */
class DiskUsageManagerImpl(
    private val fileSystem: FileSystem,
    private val downloadManager: BasicDownloadManager,
    private val leftoverIdeDirectoryProvider: LeftoverIDEDirectoryProvider,
    private val toolManager: ToolManager,
    private val cache: CacheManager<DiskUsage>,
    private val coroutineScope: CoroutineScope,
) : DiskUsageManager {
    /**
     * One lock is shared by measuring and both clean-ups. update may skip when the lock is held,
     * but the clean-ups never skip on it; they wait behind it instead.
     */
    private val lock = Mutex()
    private val _status = MutableStateFlow<DiskUsageManager.Status>(DiskUsageManager.Status.Idle)

    /**
     * The published state is the cache's own flow, so the value measure writes is what collectors
     * see.
     */
    override val state: StateFlow<DiskUsage> = cache.cache.asStateFlow()
    override val status: StateFlow<DiskUsageManager.Status> = _status.asStateFlow()

    override suspend fun update(force: Boolean) {
        // Without force, a running measurement or clean-up makes this return at once. With force,
        // it waits for the lock and measures afterwards.
        if (!force && lock.isLocked) return
        withStatus(DiskUsageManager.Status.Updating) { measure() }
    }

    override suspend fun cleanUpDownloadCache(force: Boolean) {
        // With force, the deletion goes ahead even while some channel has a target build.
        if (!force && isBusy()) return
        withStatus(DiskUsageManager.Status.Cleaning(DiskUsageManager.Status.Cleaning.Target.DOWNLOAD_CACHE)) {
            val directory = downloadManager.downloadDirectory
            // Only the directory's children are deleted, so the directory itself stays. listOrNull
            // gives null for a missing directory, and then nothing is deleted.
            fileSystem.listOrNull(directory)?.forEach { delete(it) }
            measure()
        }
    }

    override suspend fun cleanUpBackups(force: Boolean) {
        if (!force && isBusy()) return
        withStatus(DiskUsageManager.Status.Cleaning(DiskUsageManager.Status.Cleaning.Target.BACKUP_DIRECTORIES)) {
            // Channels without backup entries are left untouched. For the others, the backup
            // directories are deleted and their backup options are reset, so the model stops
            // listing them.
            toolManager.model.value.forEach { (channelId, state) ->
                val entries = state.channel.backupOptions.entries
                if (entries.isNotEmpty()) {
                    entries.forEach { delete(it.directory) }
                    toolManager.changeChannelSettings(channelId) { it.copy(backupOptions = ChannelBackupOptions()) }
                }
            }
            measure()
        }
    }

    /** A channel on its way to a build may be reading the download cache or writing a backup. */
    private fun isBusy() = toolManager.model.value.values.any { it is ChannelState.HasTargetBuild }

    /**
     * The status is set only after the lock is taken, so a waiting call can't overwrite the status
     * of the running one. The finally block restores Idle even on failure or cancellation.
     */
    private suspend fun withStatus(status: DiskUsageManager.Status, block: suspend () -> Unit) = lock.withLock {
        _status.value = status
        try {
            withContext(Dispatchers.IO) { block() }
        }
        finally {
            _status.value = DiskUsageManager.Status.Idle
        }
    }

    private suspend fun measure() {
        val downloadDirectory = downloadManager.downloadDirectory
        val downloadCache = DiskUsageEntry(downloadDirectory.toString(), fileSystem.calculateSizeRecursively(downloadDirectory).bytes)
        // distinct keeps a directory shared by several leftover tools to one entry, so
        // totalFileSize counts it once.
        val leftovers = leftoverIdeDirectoryProvider.getLeftoverIDEDirectoryPaths().values.flatten().distinct()
        val backups = toolManager.model.value.values.flatMap { state -> state.channel.backupOptions.entries.map { it.directory } }
        val frontends = toolManager.model.value.values.filter { it.tool.toolId == WellKnownApplications.jetBrainsClient }.map { it.channel.installationDirectory }
        cache.cache.value = DiskUsage(
            downloadCache = downloadCache,
            leftoverIDEDirectories = DiskUsageEntries(leftovers.map(::entry)),
            backups = DiskUsageEntries(backups.map(::entry)),
            frontendTools = DiskUsageEntries(frontends.map(::entry)),
        )
    }

    /**
     * Each size is computed recursively at measuring time; nothing is kept between measurements.
     */
    private fun entry(path: Path) = DiskUsageEntry(path.toString(), fileSystem.calculateSizeRecursively(path).bytes)

    /**
     * Only okio IOException is logged and swallowed, so one undeletable path doesn't stop the
     * loops above; other exceptions propagate out of withStatus.
     */
    private fun delete(path: Path) {
        try {
            fileSystem.deleteRecursively(path)
        }
        catch (e: okio.IOException) {
            Logger.warn(e) { "Cannot delete $path" }
        }
    }
}

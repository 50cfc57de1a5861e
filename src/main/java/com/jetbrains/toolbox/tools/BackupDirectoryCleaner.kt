/*
 * Runs on each tool refresh to prune the channel's backup entries to the configured limit.
 * Directories of dropped entries are deleted, and the entry set is updated to match.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.FileUtils
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolRefreshHandler
import kotlinx.coroutines.flow.StateFlow
import okio.FileSystem
import org.tinylog.kotlin.Logger

/**
 * Keeps a tool's roll-back copies within the backup limit of the settings: the newest stay, the older ones are
 * deleted, and entries whose directory is gone are dropped.
 */
class BackupDirectoryCleaner(
    private val fileSystem: FileSystem,
    private val fileUtils: FileUtils,
    private val settings: StateFlow<SelfSettings>,
) : ToolRefreshHandler {
    override suspend fun onRefresh(toolInstance: ToolInstance): ToolInstance {
        val entries = toolInstance.channel.backupOptions.entries
        if (entries.isEmpty()) return toolInstance
        // Entries whose directory is missing are dropped first. The rest are ranked newest first,
        // and the first backupLimit are kept. For example, with a limit of 2 and four existing
        // entries, the two newest stay and the two oldest are removed; a limit of 0 or less keeps
        // none.
        val (kept, removed) = entries
            .filter { fileSystem.exists(it.directory) }
            .sortedByDescending { it.createdAt }
            .withIndex()
            .partition { it.index < settings.value.backupLimit }
        removed.forEach { (_, entry) ->
            Logger.info("Removing backup ${entry.directory} of ${toolInstance.tool.toolId} ${entry.buildNumber}")
            fileUtils.asyncDelete(entry.directory.toNioPath())
        }
        val keptEntries = kept.map { it.value }.toSet()
        // If no entry was dropped, the same instance is returned and no copy is made.
        if (keptEntries == entries) return toolInstance
        return toolInstance.copy(
            channel = toolInstance.channel.copy(backupOptions = toolInstance.channel.backupOptions.copy(entries = keptEntries))
        )
    }
}

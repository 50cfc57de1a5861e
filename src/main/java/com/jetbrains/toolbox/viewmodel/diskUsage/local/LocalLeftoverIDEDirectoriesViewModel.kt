/*
 * Scans the leftover directories on this machine when built and again after each cleaning. Each
 * scan runs on the IO dispatcher. It keeps the provider's raw map in leftovers and publishes, per
 * tool, the paths, their total size and their newest modification time. The clean methods log a
 * usage counter, then delete the paths from the last scan and scan again.
 */
package com.jetbrains.toolbox.viewmodel.diskUsage.local

import com.jetbrains.toolbox.common.io.FileSize
import com.jetbrains.toolbox.common.io.calculateSizeRecursively
import com.jetbrains.toolbox.diskUsage.LeftoverIDEDirectoryProvider
import com.jetbrains.toolbox.diskUsage.LeftoverTool
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.viewmodel.diskUsage.LeftoverIDEDirectoriesViewModel
import com.jetbrains.toolbox.viewmodel.diskUsage.LeftoverIDEDirectoriesViewState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlin.time.Instant
import okio.FileSystem
import okio.Path
import org.tinylog.kotlin.Logger

/**
 * The leftover directories on this machine: scanned when built and again after each cleaning.
 */
class LocalLeftoverIDEDirectoriesViewModel(
    private val leftoverIDEDirectoryProvider: LeftoverIDEDirectoryProvider,
    private val fileSystem: FileSystem,
    private val osIntegrationManager: OSIntegrationManager,
    private val statisticsManager: StatisticsManager,
    private val coroutineScope: CoroutineScope,
) : LeftoverIDEDirectoriesViewModel {
    /**
     * Null until the first scan finishes.
     */
    override val state = MutableStateFlow<LeftoverIDEDirectoriesViewState?>(null)
    /**
     * Written by each scan and read by clean; cleaning all uses its keys, so only tools from the
     * last scan are cleaned.
     */
    private var leftovers: Map<LeftoverTool, Set<Path>> = emptyMap()

    init {
        rescan()
    }

    private fun rescan() = coroutineScope.launch(Dispatchers.IO) {
        leftovers = leftoverIDEDirectoryProvider.getLeftoverIDEDirectoryPaths()
        // Sizes are summed from zero over every path. The time is the largest modification time
        // any path reports. Example: [1000 ms, 5000 ms, no metadata] gives 5000; no metadata at
        // all gives DISTANT_PAST.
        state.value = LeftoverIDEDirectoriesViewState(osIntegrationManager.fileManagerName, leftovers.map { (tool, paths) ->
            LeftoverIDEDirectoriesViewState.ToolWithInfo(
                tool,
                paths.map { it.toString() },
                paths.fold(FileSize.ZERO) { total, path -> total + fileSystem.calculateSizeRecursively(path) },
                paths.mapNotNull { fileSystem.metadataOrNull(it)?.lastModifiedAtMillis }.maxOrNull()
                    ?.let { Instant.fromEpochMilliseconds(it) } ?: Instant.DISTANT_PAST,
            )
        })
    }

    override fun cleanLeftoverDirectories(tool: LeftoverTool, generator: FusEnums.UIGenerator) {
        statisticsManager.logger.logVararg(Fus.Counters.UI.leftoverIDEDirectories) {
            action = FusEnums.UIAction.DELETE
            this.generator = generator
            // Only the single-tool counter carries the tool id; the clean-all counter marks all
            // instead.
            this.tool = tool.toolId
            all = false
        }
        clean(listOf(tool))
    }

    override fun cleanAllLeftoverDirectories(generator: FusEnums.UIGenerator) {
        statisticsManager.logger.logVararg(Fus.Counters.UI.leftoverIDEDirectories) {
            action = FusEnums.UIAction.DELETE
            this.generator = generator
            all = true
        }
        clean(leftovers.keys.toList())
    }

    override fun openInFileManager(path: Path) = osIntegrationManager.openPath(path)

    private fun clean(tools: List<LeftoverTool>) {
        // The paths are collected before the launch, so this batch stays as it is when a later
        // scan replaces leftovers.
        val paths = tools.flatMap { leftovers[it].orEmpty() }
        coroutineScope.launch(Dispatchers.IO) {
            paths.forEach { path ->
                runCatching { fileSystem.deleteRecursively(path) }.onFailure { Logger.warn(it, "Cannot delete $path") }
            }
            // The scan runs after every deletion, so the state shows whatever is left.
            rescan()
        }
    }
}

/*
 * Keeps a state flow of projects found in the recent-projects files of installed tools, and
 * rescans when a watched file changes, a refresh is requested, a channel's intellij data changes,
 * or the available tool list changes. Each scan lists the recent-projects files for the current
 * tool model and the non-hidden available tools. It then brings the file watcher in line with that
 * list under a mutex, and reads each distinct file once. The last file list is shared by all four
 * collectors and is only changed inside the lock.
 */
package com.jetbrains.toolbox.project.intellij

import com.jetbrains.toolbox.common.coroutines.flow.onChange
import com.jetbrains.toolbox.common.io.FileSystemWatcher
import com.jetbrains.toolbox.intellij.intellij
import com.jetbrains.toolbox.intellij.intellijExtension
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.project.DetectedProject
import com.jetbrains.toolbox.project.ProjectDetector
import com.jetbrains.toolbox.project.ProjectRefreshTrigger
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.provider.AvailableToolsFacade
import com.jetbrains.toolbox.tools.provider.ToolPredicate
import com.jetbrains.toolbox.tools.provider.queryToolsInfoOrNull
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.tinylog.kotlin.Logger

/**
 * Class that scans the local machine for previously opened projects of the currently installed tools.
 */
class IntelliJProjectDetector(
    private val availableToolsFacade: AvailableToolsFacade,
    private val toolManager: ToolManager,
    private val intelliJProjectScanner: IntelliJProjectScanner,
    private val fileSystemWatcher: FileSystemWatcher,
    private val projectRefreshTrigger: ProjectRefreshTrigger,
    coroutineScope: CoroutineScope,
) : ProjectDetector {

    /**
     * The file list from the last scan, compared with each new list to decide which paths to start
     * and stop watching.
     */
    private var recentProjectsFiles: Collection<RecentProjectsFile> = emptySet()
    private val fileWatcherLock = Mutex()

    private val _state = MutableStateFlow<Collection<DetectedProject>>(emptySet())
    override val state: StateFlow<Collection<DetectedProject>> = _state.asStateFlow()

    init {
        // Scan whenever a watched file changes
        coroutineScope.launch {
            fileSystemWatcher.events.collect {
                _state.value = doScan()
            }
        }

        // Scan when a refresh is requested
        coroutineScope.launch(start = CoroutineStart.UNDISPATCHED) {
            // UNDISPATCHED starts collecting at once, before the constructor returns;
            // collectLatest cancels an unfinished scan when a newer refresh arrives.
            projectRefreshTrigger.events.collectLatest {
                _state.value = doScan()
            }
        }

        // Rescan if the installed tools changed
        coroutineScope.launch {
            toolManager.model.onChange { prev, next ->
                if (shouldScanOnModelChange(prev, next)) {
                    _state.value = doScan()
                }
            }
        }

        // Rescan whenever the list of available tools changes
        coroutineScope.launch {
            availableToolsFacade.observeAvailableToolsVersion().collectLatest {
                Logger.trace { "Available tools changed, rescanning projects" }
                _state.value = doScan()
            }
        }
    }

    /**
     * True if channels were added or removed, or any channel is new or has a changed intellij
     * value or tool extension. For example, with equal sizes where id B replaced id A, prev[B] is
     * null, so the result is true.
     */
    internal fun shouldScanOnModelChange(
        prev: Map<ChannelId, ChannelState>,
        next: Map<ChannelId, ChannelState>,
    ) = prev.size != next.size || next.any { (channelId, channelState) ->
        val prevState = prev[channelId]
        prevState == null || !(prevState.channel.intellij == channelState.channel.intellij
            && prevState.tool.intellijExtension == channelState.tool.intellijExtension)
    }

    internal suspend fun doScan(filesToScan: Collection<RecentProjectsFile>): Set<DetectedProject> =
        buildSet {
            // Grouping by path reads a file shared by several tools only once: two entries with
            // the same path for tools A and B give one call with [A, B]. The set drops duplicate
            // projects.
            for ((file, toolFiles) in filesToScan.groupBy { it.path }) {
                val tools = toolFiles.map { it.tool }
                addAll(intelliJProjectScanner.detectProjectsFromFile(file, tools))
            }
        }

    internal suspend fun doScan(): Set<DetectedProject> {
        val toolsState = toolManager.model.value
        val availableTools = availableToolsFacade
            .tools
            .queryToolsInfoOrNull(ToolPredicate.Not(ToolPredicate.Hidden))
            ?.associateBy { it.toolId } ?: emptyMap()
        val projectFiles = intelliJProjectScanner.getRecentProjectsFiles(toolsState, availableTools)

        // Scans from different collectors can run at once; the lock keeps their watch and stop
        // calls and the update of the stored list from interleaving.
        fileWatcherLock.withLock {
            if (projectFiles != recentProjectsFiles) {
                val old = recentProjectsFiles.map { it.path }.toSet()
                val new = projectFiles.map { it.path }.toSet()

                // Only the difference is passed: old {a, b} and new {b, c} watch c and stop
                // watching a.
                fileSystemWatcher.watch(*(new - old).toTypedArray())
                fileSystemWatcher.stopWatching(*(old - new).toTypedArray())
                recentProjectsFiles = projectFiles
            }
        }

        // Files are read after the lock is released.
        return doScan(projectFiles)
    }
}

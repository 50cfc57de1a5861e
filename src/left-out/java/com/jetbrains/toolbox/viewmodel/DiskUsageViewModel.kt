/*
 * Exposes disk-usage status and figures to the UI and forwards cleanup requests to the disk usage
 * manager. Construction starts a refresh with update(false) on the given scope. Each cleanup
 * action launches a coroutine there without waiting, so results reach the UI only through the
 * combined state flow.
 */
package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import com.jetbrains.toolbox.diskUsage.DiskUsage
import com.jetbrains.toolbox.diskUsage.DiskUsageManager
import com.jetbrains.toolbox.diskUsage.LeftoverTool
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class DiskUsageViewModel(
    private val diskUsageManager: DiskUsageManager,
    private val scope: CoroutineScope,
) {
    init {
        scope.launch {
            diskUsageManager.update(false)
        }
    }

    /**
     * Re-emits whenever either manager flow changes, pairing the latest status with the latest
     * usage.
     */
    val state: StateFlow<DiskUsageViewState> = combineStates(
        diskUsageManager.status,
        diskUsageManager.state
    ) { s1: DiskUsageManager.Status, s2: DiskUsage -> DiskUsageViewState(s1, s2) }

    fun cleanDownloadCache() {
        scope.launch {
            diskUsageManager.cleanUpDownloadCache()
        }
    }

    fun cleanLeftoverDirectories(tool: LeftoverTool) {
        scope.launch {
            diskUsageManager.cleanUpLeftoverDirectories(tool)
        }
    }

    fun cleanAllLeftoverDirectories() {
        scope.launch {
            diskUsageManager.cleanUpLeftoverDirectories()
        }
    }

    fun cleanBackups() {
        scope.launch {
            diskUsageManager.cleanUpBackups(true)
        }
    }
}

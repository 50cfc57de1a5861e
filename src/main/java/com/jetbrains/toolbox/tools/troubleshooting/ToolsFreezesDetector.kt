/*
 * Watches the internal `detectToolsFreezes` setting and feeds `ToolsFreezesCollector`. While the
 * setting is on, the collector receives the live IDE status map; while it is off, it receives a
 * single empty map, which clears all reports. Collection starts in `init` and runs as long as the
 * given scope. The collector calls back into `getChannelId` and `isFrozen` for each pid.
 */
package com.jetbrains.toolbox.tools.troubleshooting

import com.jetbrains.toolbox.intellij.IntelliJDiscoveryStatusManager
import com.jetbrains.toolbox.platform.os.process.model.Pid
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.tools.ToolProcessManager
import com.jetbrains.toolbox.tools.model.ToolProcessState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.launch

class ToolsFreezesDetector(
    private val toolStatusManager: IntelliJDiscoveryStatusManager,
    private val toolProcessManager: ToolProcessManager,
    private val settingsManager: SettingsManager,
    scope: CoroutineScope,
) {

    init {
        scope.launch {
            settingsManager.settings
                .map { it.internal.detectToolsFreezes }
                .transformLatest { detectFreezes ->
                    if (detectFreezes) {
                        emitAll(toolStatusManager.status)
                    } else {
                        emitAll(flowOf(emptyMap()))
                    }
                }
                .collect(ToolsFreezesCollector(this@ToolsFreezesDetector))
        }
    }

    /**
     * A reported status is frozen only when its UI thread is not responsive.
     */
    internal fun isFrozen(
        pid: Pid,
        status: IntelliJDiscoveryStatusManager.Status,
    ): Boolean =
        when (status) {
            is IntelliJDiscoveryStatusManager.Status.Value -> !status.value.isUiThreadResponsive
            // A timed-out status counts as a freeze while the process is still alive
            is IntelliJDiscoveryStatusManager.Status.Timeout -> isProcessAlive(pid)
        }

    /**
     * Returns null when no process is known for the pid, its state has no value, or the state is
     * not a `MaybeHasChannelId`.
     */
    internal suspend fun getChannelId(pid: Pid) =
        toolProcessManager.findByPid(pid)?.state?.value?.let { (it as? ToolProcessState.MaybeHasChannelId)?.channelId }

    /**
     * `ProcessHandle.of` gives an empty Optional when no such process exists, so a vanished pid
     * counts as not alive.
     */
    private fun isProcessAlive(pid: Pid) = ProcessHandle.of(pid.value)
        .map { it.isAlive }
        .orElse(false)
}

/*
 * Lists the installed frontend tools with their disk usage and deletes them on request. Channel
 * data arrives from the tool manager's model through ChannelDataCollector into a StateFlow that
 * starts empty; every new set is mapped on the IO dispatcher to view entries whose size is the
 * install directory plus the logs directory. Deletions look up the current snapshot of that set,
 * uninstall each channel and remove its logs, then record one statistics event.
 */
package com.jetbrains.toolbox.viewmodel.tools.impl

import com.jetbrains.toolbox.common.io.calculateSizeRecursively
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.viewmodel.tools.FrontendToolCleanupViewModel
import com.jetbrains.toolbox.viewmodel.tools.FrontendToolCleanupViewState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import okio.FileSystem
import okio.Path
import kotlin.time.Instant

/**
 * The installed frontends (clients of remote IDEs) with the size of their install and log directories.
 */
class FrontendToolCleanupViewModelImpl(
    private val toolManager: ToolManager,
    private val statisticsManager: StatisticsManager,
    private val fileSystem: FileSystem,
    coroutineScope: CoroutineScope,
) : FrontendToolCleanupViewModel {

    /**
     * A data class, so two entries with the same fields count as one in the set.
     */
    data class ChannelData(
        val channelId: ChannelId,
        val toolName: String,
        val buildNumber: BuildNumber,
        val installDirectory: Path,
        val logsDirectory: Path?,
        val lastUsedAt: Instant?,
    )

    private val channels: StateFlow<Set<ChannelData>> =
        flow { toolManager.model.collect(ChannelDataCollector(this)) }
            .stateIn(coroutineScope, SharingStarted.Eagerly, emptySet())

    /**
     * Every new set recomputes all sizes by walking the directories. Example: an install of 800 MB
     * with no logs directory gives 800 MB plus FileSize.ZERO; with a 50 MB logs directory it gives
     * 850 MB.
     */
    override val state: StateFlow<FrontendToolCleanupViewState> =
        channels.map { data ->
            FrontendToolCleanupViewState(data.map { channel ->
                val size = fileSystem.calculateSizeRecursively(channel.installDirectory) +
                    (channel.logsDirectory?.let { fileSystem.calculateSizeRecursively(it) } ?: com.jetbrains.toolbox.common.io.FileSize.ZERO)
                // The id is the channel id's string, which deleteFrontendTool matches against.
                FrontendToolCleanupViewState.FrontendTool(channel.channelId.value, "${channel.toolName} ${channel.buildNumber}", size, channel.lastUsedAt)
            })
        }.flowOn(Dispatchers.IO).stateIn(coroutineScope, SharingStarted.Eagerly, FrontendToolCleanupViewState(emptyList()))

    override fun deleteFrontendTool(tool: FrontendToolCleanupViewState.FrontendTool, generator: FusEnums.UIGenerator) {
        // An id missing from the current snapshot returns quietly and logs no statistics.
        val channel = channels.value.firstOrNull { it.channelId.value == tool.id } ?: return
        delete(channel)
        statisticsManager.logger.logVararg(Fus.Counters.UI.frontendToolsCleanup) {
            action = FusEnums.UIAction.DELETE
            this.generator = generator
            version = channel.buildNumber
            all = false
        }
    }

    override fun deleteAllFrontendTools(generator: FusEnums.UIGenerator) {
        // Deletes every channel of the current snapshot; one event is logged for the whole batch,
        // with no version, even when the set is empty.
        channels.value.forEach(::delete)
        statisticsManager.logger.logVararg(Fus.Counters.UI.frontendToolsCleanup) {
            action = FusEnums.UIAction.DELETE
            this.generator = generator
            all = true
        }
    }

    // Uninstalling removes the install directory; the logs go with it.
    private fun delete(channel: ChannelData) {
        toolManager.uninstall(channel.channelId)
        // Any exception from deleting the logs directory is caught and dropped; one from uninstall
        // is not caught here.
        channel.logsDirectory?.let { runCatching { fileSystem.deleteRecursively(it) } }
    }
}

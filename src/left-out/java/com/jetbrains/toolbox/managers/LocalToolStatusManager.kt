/*
 * Builds three status maps, each as a StateFlow created only on first access. Channel and project
 * statuses come from IntelliJStatusManager's per-channel IDE reports; update statuses come from
 * the ToolManager model. Each IDE report becomes RUNNING if its UI thread responds and ERROR
 * otherwise. Shutdown requests go straight to IntelliJStatusManager.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.manager.tool.ProjectPath
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.manager.tool.ToolStatus
import com.jetbrains.toolbox.manager.tool.ToolStatusManager
import com.jetbrains.toolbox.manager.tool.ToolUpdateStatus
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.IntelliJStatusJson
import com.jetbrains.toolbox.tools.model.IntelliJStatusManager
import com.jetbrains.toolbox.tools.model.IntelliJStatusProject

import kotlinx.coroutines.flow.StateFlow

/**
 * class which implements [ToolStatusManager] for local Toolbox
 */
class LocalToolStatusManager(private val intelliJStatusManager: IntelliJStatusManager, toolManager: ToolManager) : ToolStatusManager {

    override val status: StateFlow<Map<ChannelId, ToolStatus>> by lazy {
        intelliJStatusManager.ideStatusesPerChannel.mapState { statusMap ->
            statusMap.mapValues { toolStatus -> toolStatus.value.toStatus() }
        }
    }

    /**
     * Keyed by project path rather than channel, so a project open in several IDEs gets one folded
     * status.
     */
    override val statusPerProject: StateFlow<Map<ProjectPath, ToolStatus>> by lazy {
        intelliJStatusManager.ideStatusesPerChannel.mapState { statusMap ->
            val highWatermarkWithProjectPath: MutableMap<ProjectPath, ToolStatus> = mutableMapOf()
            statusMap.values.forEach { ideState: IntelliJStatusJson ->
                val status = ideState.toStatus()
                ideState.openProjects.forEach projectsStatuses@{ projectStatus: IntelliJStatusProject ->
                    val path = projectStatus.path ?: return@projectsStatuses
                    // minOf compares enum declaration order (RUNNING, STOPPED, ERROR, UNKNOWN), so
                    // the best status wins. A first entry starts from UNKNOWN and takes the IDE's
                    // status. A project open in one responsive and one unresponsive IDE ends as
                    // RUNNING.
                    highWatermarkWithProjectPath.compute(ProjectPath(path)
                    ) { _: ProjectPath, currentToolStatus: ToolStatus? -> minOf(status, currentToolStatus ?: ToolStatus.UNKNOWN) }
                }
            }

            highWatermarkWithProjectPath
        }
    }


    override val updateStatus: StateFlow<Map<ChannelId, ToolUpdateStatus>> by lazy {
        toolManager.model.mapState { channelMap ->
            buildMap {
                // The keys are reused unchanged, so this map has the same channels as the model.
                channelMap.forEach { (toolUID, state) ->
                    this[toolUID] = ToolUpdateStatus.fromChannelState(state)
                }
            }
        }
    }

    /**
     * shutdown the ide running on this channel
     *
     * @param channelId
     */
    override fun shutdown(channelId: ChannelId) = intelliJStatusManager.shutdown(channelId)

    companion object {
        private fun IntelliJStatusJson.toStatus(): ToolStatus {
            return if (isUiThreadResponsive) ToolStatus.RUNNING else ToolStatus.ERROR
        }
    }
}

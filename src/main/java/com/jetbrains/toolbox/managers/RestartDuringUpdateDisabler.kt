package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.AppRestartInhibitor
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.WellKnownChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds a restart of the program back while a tool is being installed or updated (an update that only waits for the
 * tool to be closed does not hold it), and lets it go once that work ends.
 */
class RestartDuringUpdateDisabler(toolManager: ToolManager, restartInhibitor: AppRestartInhibitor, coroutineScope: CoroutineScope) {
    init {
        coroutineScope.launch {
            var blocked = emptySet<AppRestartInhibitor.BlockOwner>()
            toolManager.model.collect { model ->
                val updating = model.filter { (id, state) ->
                    id != WellKnownChannelId.toolbox && state is ChannelState.HasTargetBuild && state !is ChannelState.PendingToolUpdate
                }.keys.mapTo(mutableSetOf<AppRestartInhibitor.BlockOwner>()) { AppRestartInhibitor.BlockOwner.UpdatingTool(it) }
                (updating - blocked).forEach(restartInhibitor::preventRestart)
                (blocked - updating).forEach(restartInhibitor::enableRestart)
                blocked = updating
            }
        }
    }
}

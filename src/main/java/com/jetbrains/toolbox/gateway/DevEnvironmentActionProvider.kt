package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.api.ui.actions.ActionDescription
import com.jetbrains.toolbox.gateway.states.AgentState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow

/** Adds the program's own actions to every environment's menu. */
interface DevEnvironmentActionProvider {
    fun getActions(id: DevEnvironmentId, agentState: StateFlow<AgentState>, environmentScope: CoroutineScope): StateFlow<List<ActionDescription>>
}

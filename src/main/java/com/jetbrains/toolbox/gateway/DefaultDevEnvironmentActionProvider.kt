/*
 * Supplies two actions for a dev environment: Settings, enabled only while the agent is connected
 * or in error, and Collect logs. Both start their work as coroutines in the environment's scope,
 * so cancelling that scope cancels their pending work; log collection runs on Dispatchers.IO.
 */
package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.UIEvent
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.api.ui.actions.ActionDescription
import com.jetbrains.toolbox.api.ui.actions.RunnableActionDescription
import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.gateway.log.RemoteDevLogArchiveCollector
import com.jetbrains.toolbox.gateway.states.AgentState
import com.jetbrains.toolbox.gateway.states.StandardAgentState
import com.jetbrains.toolbox.gateway.utils.toUIDevEnvironmentId
import com.jetbrains.toolbox.gateway.wrapper.simpleAction
import com.jetbrains.toolbox.i18n.trl
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

internal class DefaultDevEnvironmentActionProvider(
    private val remoteLogCollector: RemoteDevLogArchiveCollector,
    private val uiState: UIGlobalState,
) : DevEnvironmentActionProvider {
    override fun getActions(
        id: DevEnvironmentId,
        agentState: StateFlow<AgentState>,
        environmentScope: CoroutineScope
    ): StateFlow<List<ActionDescription>> {
        // SingleStateFlow exposes the list as a StateFlow; the list itself is built once per
        // getActions call.
        return SingleStateFlow(listOf(object : RunnableActionDescription, BuiltinActionDescription {

            override val id: BuiltinActionId = BuiltinActionId.OPEN_SETTINGS
            override val label: LocalizableString = trl("Settings")
            override var isSuitableForEnvironmentView = false
            // The agent state is read once, when the object is built, not observed: if built while
            // Connecting, this stays false even after the agent reaches Connected.
            override val isEnabled: Boolean =
                agentState.value == StandardAgentState.Connected || agentState.value == StandardAgentState.Error

            override fun run() {
                environmentScope.launch {
                    uiState.processEvent(UIEvent.OpenSettings(id.toUIDevEnvironmentId()))
                }
            }
        }, simpleAction(BuiltinActionId.COLLECT_LOGS, trl("Collect logs")) {
            environmentScope.launch(Dispatchers.IO) {
                remoteLogCollector.collectAllLogs(id, null)
            }
        }))
    }
}

package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.agentNetworkApi.tools.dto.ToolProcessStateDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.ToolRemoteDevStatusDto
import com.jetbrains.toolbox.common.extensions.parseFragment
import com.jetbrains.toolbox.jbclient.clientLink.JBClientConnectionHandleManager
import java.net.URI
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * On every new connection, finds the clients still running for the environment's IDEs (by the "fp" of the IDE's join
 * link) and associates them with their tools again, so a reconnect keeps them.
 */
suspend fun ToolToConnectionAssociationManager.ToolToConnectionAssociation.watchToolRecoveryLifetime(
    rawInterfaces: StateFlow<RawInterfaces?>,
    clientHandleManager: JBClientConnectionHandleManager,
) {
    rawInterfaces.collectLatest { interfaces ->
        val processService = interfaces?.toolProcessService ?: return@collectLatest
        try {
            processService.processes().collectLatest { ids ->
                coroutineScope {
                    ids.forEach { id ->
                        launch {
                            processService.getState(id).collect { state ->
                                val (channelId, status) = when (state) {
                                    is ToolProcessStateDto.ProcExistsDto -> state.channelId to state.remoteDevStatus
                                    is ToolProcessStateDto.ToolActiveDto -> state.channelId to state.remoteDevStatus
                                    is ToolProcessStateDto.ToolErrorDto -> state.channelId to state.remoteDevStatus
                                    else -> null to null
                                }
                                val joinLink = (status as? ToolRemoteDevStatusDto.IntelliJRemoteDevStatusDto)?.joinLink
                                if (channelId != null && joinLink != null && getConnectionForTool(channelId) == null) {
                                    clientHandleManager.findConnectionByFingerprint(URI(joinLink).parseFragment()["fp"])
                                        ?.let { registerConnectionForTool(channelId, it) }
                                }
                            }
                        }
                    }
                }
            }
            awaitCancellation()
        } finally {
            // This connection ended or was replaced: the clients it found are found again by the next one.
            innerMap.clear()
        }
    }
}

/**
 * Forgets the tools' clients when the connection ends: the tools are unknown until the next connection, whose recovery
 * (see watchToolRecoveryLifetime) associates the clients that still run.
 */
suspend fun ToolToConnectionAssociationManager.ToolToConnectionAssociation.watchConnectionLifetime(
    rawInterfaces: StateFlow<RawInterfaces?>,
    @Suppress("UNUSED_PARAMETER") clientHandleManager: JBClientConnectionHandleManager,
) {
    // A connection that came and went before this watcher saw it is forgotten by watchToolRecoveryLifetime.
    rawInterfaces.collect { interfaces -> if (interfaces == null) innerMap.clear() }
}

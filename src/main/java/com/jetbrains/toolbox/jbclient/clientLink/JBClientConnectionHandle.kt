package com.jetbrains.toolbox.jbclient.clientLink

import com.jetbrains.toolbox.agentNetworkApi.tools.dto.RemoteChannelId
import com.jetbrains.toolbox.gateway.ToolToConnectionAssociationManager
import com.jetbrains.toolbox.jbclient.clientLink.stateMachines.JBClientEvent
import com.jetbrains.toolbox.jbclient.clientLink.stateMachines.JBClientState
import com.jetbrains.toolbox.jbclient.clientLink.stateMachines.clientStateMachine
import java.net.URI
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import org.tinylog.kotlin.Logger

/** A thin client started for a remote IDE, followed through [clientStateMachine]. */
class JBClientConnectionHandle internal constructor(info: JBClientCreationInfo) {
    private val stateMachine = clientStateMachine()
    val state: StateFlow<JBClientState> = stateMachine.state

    @Volatile
    var info: JBClientCreationInfo = info
        private set

    /** The link the running client joined with; its fragment carries the backend's "fp". */
    val currentJoinLink: URI get() = info.backendConnectionUri

    @Volatile
    private var process: ProcessHandle? = null

    internal fun processStarted(started: ProcessHandle) {
        process = started
        stateMachine.queue(JBClientEvent.ProcessLaunched)
        started.onExit().thenRun {
            // A process replaced by a restart ends without ending the handle.
            if (process === started) stateMachine.queue(JBClientEvent.ProcessTerminated)
        }
    }

    /** Stops the running client for a restart with [newInfo]. */
    internal fun replace(newInfo: JBClientCreationInfo) {
        info = newInfo
        stateMachine.queue(JBClientEvent.JoinLinkUpdated)
        process?.also { process = null }?.destroy()
    }

    internal fun failedToStart() {
        stateMachine.queue(JBClientEvent.Termination(false))
    }

    suspend fun awaitClose() {
        state.first { it is JBClientState.Terminated }
    }

    fun focusClient() {
        // The client has no channel back to the program here: it stays where it is.
        Logger.info("Client ${info.uid} is already running for ${info.backendConnectionUri.host}:${info.backendConnectionUri.port}")
    }

    /** Stops the client and ends the handle. */
    fun close() {
        stateMachine.queue(JBClientEvent.Termination(false))
        process?.destroy()
    }

    /** Keeps the association of [channelId] with this handle while the handle is open. */
    internal suspend fun registerConnectionForToolBody(
        association: ToolToConnectionAssociationManager.ToolToConnectionAssociation,
        channelId: RemoteChannelId,
    ) {
        try {
            awaitClose()
        } finally {
            association.innerMap.remove(channelId, this)
        }
    }
}

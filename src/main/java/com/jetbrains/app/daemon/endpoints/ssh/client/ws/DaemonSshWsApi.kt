package com.jetbrains.app.daemon.endpoints.ssh.client.ws

import com.jetbrains.app.daemon.client.DaemonClient
import com.jetbrains.app.daemon.client.DaemonConnectionState
import com.jetbrains.app.daemon.endpoints.ssh.shared.ws.PromptResponse
import com.jetbrains.app.daemon.endpoints.ssh.shared.ws.SshEventMessage
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Stand-in for the daemon's SSH websocket endpoint. The daemon program is not part of this tree and runs no SSH
 * connections, so no events arrive: the channel stays open while the daemon is connected, and answers sent back
 * are dropped.
 */
class DaemonSshWsApi internal constructor(private val client: DaemonClient) {
    /** Runs [block] with the events of the connection [handle] and a channel for the answers to its prompts. */
    suspend fun events(handle: String, block: suspend (ReceiveChannel<SshEventMessage>, SendChannel<PromptResponse>) -> Unit) {
        val events = Channel<SshEventMessage>(Channel.UNLIMITED)
        val answers = Channel<PromptResponse>(Channel.UNLIMITED)
        coroutineScope {
            launch {
                client.connectionState.first { it == DaemonConnectionState.Disconnected }
                events.close()
            }
            launch { for (answer in answers) Unit }
            block(events, answers)
            answers.close()
            coroutineContext.cancelChildren()
        }
    }
}

fun DaemonClient.daemonSshWsApi(): DaemonSshWsApi = DaemonSshWsApi(this)

@JvmName("daemonSshWsApiOf")
fun daemonSshWsApi(client: DaemonClient): DaemonSshWsApi = DaemonSshWsApi(client)

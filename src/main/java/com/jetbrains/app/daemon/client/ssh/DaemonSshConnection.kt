/*
 * Tracks the processes run over one daemon-held SSH connection and routes the connection's events
 * to them. The init block reads the event stream of the handle while the scope lives. Process
 * events go to the matching DaemonSshProcess. Prompt events go to the prompt handler with a sink
 * that sends answers back. executeCommand asks the daemon to start a command and wraps the reply
 * in a DaemonSshProcess, then registers it. An event may arrive before that registration, so
 * events for unknown ids are buffered and replayed once the process exists. Lookup, buffering and
 * registration share the buffer's lock, so such an event is either buffered or delivered.
 */
package com.jetbrains.app.daemon.client.ssh

import com.jetbrains.app.daemon.endpoints.ssh.client.SSHApi
import com.jetbrains.app.daemon.endpoints.ssh.client.ws.DaemonSshWsApi
import com.jetbrains.app.daemon.endpoints.ssh.shared.model.ExecuteCommandError
import com.jetbrains.app.daemon.endpoints.ssh.shared.model.ExecuteCommandRequest
import com.jetbrains.app.daemon.endpoints.ssh.shared.model.ExecuteCommandResponse
import com.jetbrains.app.daemon.endpoints.ssh.shared.model.ExecuteCommandSuccess
import com.jetbrains.app.daemon.endpoints.ssh.shared.ws.PromptEvent
import com.jetbrains.app.daemon.endpoints.ssh.shared.ws.PromptResponse
import com.jetbrains.app.daemon.endpoints.ssh.shared.ws.SshEventMessage
import com.jetbrains.app.daemon.openssh.SshConnection
import com.jetbrains.app.daemon.openssh.SshConnectionId
import com.jetbrains.app.daemon.openssh.SshProcess
import com.jetbrains.app.logger.Level
import com.jetbrains.app.logger.LogMessage
import com.jetbrains.app.logger.Logger
import com.jetbrains.toolbox.gateway.ssh.daemon.DaemonSshProcess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** Answers the prompts that `ssh` raises on the daemon's side; each answer goes to the sink. */
interface PromptEventHandler {
    /**
     * The sink sends the answer over the connection's answers channel.
     */
    fun handlePromptEvent(promptEvent: PromptEvent, sink: suspend (PromptResponse) -> Unit)
}

/**
 * An SSH connection the daemon holds under [connectionHandle]: commands run as daemon processes, their exits and
 * errors arrive as events, and prompts go to [promptEventHandler]. The events are read while [scope] lives.
 */
class DaemonSshConnection(
    private val logger: Logger,
    private val sshApi: SSHApi,
    private val sshWsApi: DaemonSshWsApi,
    private val connectionHandle: String,
    private val promptEventHandler: PromptEventHandler,
    scope: CoroutineScope,
) : SshConnection {
    /**
     * The connection is identified by the handle itself.
     */
    override val sshConnectionId = SshConnectionId(connectionHandle)

    /**
     * Holds processes that are registered and not yet seen exiting; update replaces the whole map
     * atomically.
     */
    private val processes = MutableStateFlow<Map<String, DaemonSshProcess>>(emptyMap())

    /** Events that arrived before their process was registered; replayed when it is. */
    private val earlyProcessEvents =
        HashMap<String, MutableList<com.jetbrains.app.daemon.endpoints.ssh.shared.ws.ProcessEvent>>()

    init {
        scope.launch {
            sshWsApi.events(connectionHandle) { events, answers ->
                for (message in events) {
                    when (message) {
                        is SshEventMessage.ProcessEventMessage -> {
                            val event = message.processEvent
                            // Looking up and buffering happen in one step under the lock that
                            // registration also takes, so an event seen before registration lands
                            // in the buffer that executeCommand drains.
                            val process = synchronized(earlyProcessEvents) {
                                processes.value[event.processId].also {
                                    if (it == null) earlyProcessEvents.getOrPut(event.processId) { mutableListOf() }.add(event)
                                }
                            }
                            // After an exit the process leaves the map, so any later event for
                            // that id is treated as unknown and buffered.
                            if (event is com.jetbrains.app.daemon.endpoints.ssh.shared.ws.ProcessEvent.ProcessExited) {
                                processes.update { it - event.processId }
                            }
                            // An unknown event is logged here, but its buffered copy is still
                            // delivered if the process registers later.
                            if (process == null) {
                                logger.log(LogMessage(Level.WARN, "Event for unknown process ${event.processId}"))
                            } else {
                                process.handleProcessEvent(event)
                            }
                        }
                        is SshEventMessage.PromptEventMessage ->
                            promptEventHandler.handlePromptEvent(message.promptEvent) { answers.send(it) }
                    }
                }
            }
        }
    }

    override suspend fun executeCommand(
        command: Array<String>,
        redirectStderrToStdout: Boolean,
        allocateDynamicProxy: Boolean,
        allocatePty: Boolean,
    ): SshProcess {
        val response = sshApi.executeCommand(ExecuteCommandRequest {
            this.command = command.toList()
            this.connectionHandle = this@DaemonSshConnection.connectionHandle
            this.redirectStderrToStdout = redirectStderrToStdout
            this.allocateDynamicProxy = allocateDynamicProxy
            this.allocatePty = allocatePty
        })
        // Used only in the error messages below.
        val commandText = command.joinToString(" ")
        // Both the error reply and the Unknown reply become an IllegalStateException naming the
        // command.
        return when (response) {
            is ExecuteCommandError -> throw IllegalStateException("Failed to execute command '$commandText': ${response.error}")
            ExecuteCommandResponse.Unknown -> throw IllegalStateException("Failed to execute command '$commandText': unknown response")
            is ExecuteCommandSuccess -> DaemonSshProcess(
                sshApi = sshApi,
                id = response.processId,
                connectionHandle = connectionHandle,
                command = command,
                stdinStdoutSocketPath = response.stdinStdoutSocketPath,
                stderrSocketPath = response.stderrSocketPath,
                dynamicProxyPort = response.dynamicProxyPort,
            ).also { process ->
                val early = synchronized(earlyProcessEvents) {
                    // Draining the buffer and registering happen in one locked step, so an event
                    // that arrives next is found in the map rather than buffered again.
                    earlyProcessEvents.remove(response.processId).orEmpty().also { early ->
                        // A process whose exit came first is not tracked.
                        if (early.none { it is com.jetbrains.app.daemon.endpoints.ssh.shared.ws.ProcessEvent.ProcessExited }) {
                            // If an exit is already buffered, the process is never added, so the
                            // map holds no process that has ended.
                            processes.update { it + (response.processId to process) }
                        }
                    }
                }
                // The buffered events are replayed in arrival order, outside the lock, so
                // handleProcessEvent never runs while the lock is held.
                early.forEach { process.handleProcessEvent(it) }
            }
        }
    }
}

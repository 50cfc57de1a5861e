/*
 * Adapts an SSH session held by a daemon to SshConnection, identified by the handle string.
 * Commands are started through sshApi. A websocket event stream for the same handle sends prompts
 * to DaemonPromptHandler and process events to the DaemonSshProcess with the matching id. The
 * event loop and executeCommand share the process tracking, guarded by trackingLock, so an exit
 * that arrives before its process is registered is kept and not lost. The subscription starts at
 * construction, before any command runs.
 */
package com.jetbrains.toolbox.gateway.ssh.daemon

import com.jetbrains.app.daemon.endpoints.ssh.client.SSHApi
import com.jetbrains.app.daemon.endpoints.ssh.client.ws.DaemonSshWsApi
import com.jetbrains.app.daemon.endpoints.ssh.shared.model.ExecuteCommandError
import com.jetbrains.app.daemon.endpoints.ssh.shared.model.ExecuteCommandRequest
import com.jetbrains.app.daemon.endpoints.ssh.shared.model.ExecuteCommandResponse
import com.jetbrains.app.daemon.endpoints.ssh.shared.model.ExecuteCommandSuccess
import com.jetbrains.app.daemon.endpoints.ssh.shared.ws.ProcessEvent
import com.jetbrains.app.daemon.endpoints.ssh.shared.ws.PromptEvent
import com.jetbrains.app.daemon.endpoints.ssh.shared.ws.PromptResponse
import com.jetbrains.app.daemon.endpoints.ssh.shared.ws.SshEventMessage
import com.jetbrains.app.daemon.openssh.SshConnection
import com.jetbrains.app.daemon.openssh.SshConnectionId
import com.jetbrains.app.daemon.openssh.SshProcess
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.manager.DialogManager
import com.jetbrains.toolbox.platform.daemon.DaemonClientHolder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.tinylog.kotlin.Logger

class DaemonSshConnection(
    private val devEnvironmentId: DevEnvironmentId,
    private val dialogManager: DialogManager,
    private val holder: DaemonClientHolder,
    private val handle: String,
    private val connectionScope: CoroutineScope
) : SshConnection {

    private val sshApi: SSHApi = holder.sshApi()
    private val sshWsApi: DaemonSshWsApi = holder.sshWsApi()
    override val sshConnectionId = SshConnectionId(handle)
    /**
     * Live processes keyed by daemon process id; the map is replaced as a whole through update,
     * never mutated in place.
     */
    private val ongoingProcesses = MutableStateFlow<Map<String, DaemonSshProcess>>(emptyMap())
    /**
     * A plain mutable map, read and written only while trackingLock is held.
     */
    private val earlyExits = mutableMapOf<String, ProcessEvent>()
    private val trackingLock = Mutex()

    private val promptHandler = DaemonPromptHandler(devEnvironmentId, dialogManager)

    init {
        // Launched in connectionScope, so event delivery for every process of this connection
        // stops when that scope is cancelled.
        subscribeToSshMessages(connectionScope)
    }

    private fun subscribeToSshMessages(scope: CoroutineScope) {
        scope.launch {
            sshWsApi.events(handle = handle) { msgChannel, sink ->
                for (msg in msgChannel) {
                    // Messages are handled one at a time in arrival order, so a slow process event
                    // handler delays every later message.
                    when (msg) {
                        is SshEventMessage.ProcessEventMessage -> handleProcessEvent(msg.processEvent)
                        is SshEventMessage.PromptEventMessage -> handlePromptEvent(msg.promptEvent) { sink.send(it) }
                    }
                }
            }
        }
    }

    private suspend fun handleProcessEvent(processEvent: ProcessEvent) {
        // Both event kinds carry a process id, which is all that routing needs.
        val pid = when (processEvent) {
            is ProcessEvent.ErrorEvent -> processEvent.processId
            is ProcessEvent.ProcessExited -> processEvent.processId
        }

        // Lookup, removal and parking happen under the same lock as registration in
        // executeCommand. Example: the daemon answers with process "7" and its exit arrives before
        // registration; here tracked is null, so the exit is stored in earlyExits and
        // executeCommand later picks it up.
        val currentProcess = trackingLock.withLock {
            val tracked = ongoingProcesses.value[pid]
            if (processEvent is ProcessEvent.ProcessExited) {
                ongoingProcesses.update { it - processEvent.processId }
                // Only exits are parked; an ErrorEvent for an unregistered id is dropped after
                // logging.
                if (tracked == null) earlyExits[pid] = processEvent
            }
            tracked
        }

        // Events for a pid that is not tracked are logged; an exit is kept for a process still
        // being registered, other events are dropped.
        if (currentProcess == null) {
            Logger.error("Received error event for unknown process $pid")
            return
        }

        // Delivered after the lock is released, so the process's own handling never holds up
        // tracking.
        currentProcess.handleProcessEvent(processEvent)
    }

    private fun handlePromptEvent(promptEvent: PromptEvent, sink: suspend (PromptResponse) -> Unit) {
        // A separate coroutine keeps a prompt dialog that waits on the user from stalling the
        // event loop; a null answer sends nothing back.
        connectionScope.launch {
            promptHandler.handlePromptEvent(promptEvent)?.let {
                sink(it)
            }
        }
    }

    override suspend fun executeCommand(
        command: Array<String>,
        redirectStderrToStdout: Boolean,
        allocateDynamicProxy: Boolean,
        allocatePty: Boolean
    ): SshProcess {
        val resp = sshApi.executeCommand(ExecuteCommandRequest {
            this.command = command.toList()
            this.connectionHandle = handle
            this.redirectStderrToStdout = redirectStderrToStdout
            this.allocateDynamicProxy = allocateDynamicProxy
            this.allocatePty = allocatePty
        })
        // Used only in the error messages below.
        val commandStr = command.joinToString(" ")
        when (resp) {
            is ExecuteCommandError -> {
                throw IllegalStateException("Failed to execute command '$commandStr': ${resp.error}")
            }
            ExecuteCommandResponse.Unknown -> {
                throw IllegalStateException("Failed to execute command '$commandStr': unknown response")
            }
            is ExecuteCommandSuccess -> {
                val process = DaemonSshProcess(
                    holder = holder,
                    processId = resp.processId,
                    sshHandle = handle,
                    command = command.toList().toTypedArray(),
                    stdinStdoutSocketPath = resp.stdinStdoutSocketPath,
                    stderrSocketPath = resp.stderrSocketPath,
                    dynamicProxyPort = resp.dynamicProxyPort
                )
                // A process is tracked only after the daemon reports success. It stays in the map
                // until its ProcessExited event arrives; an exit that came first is delivered at once.
                val earlyExit = trackingLock.withLock {
                    // If an exit was parked, the process is never added to ongoingProcesses;
                    // otherwise it is added and the block yields null.
                    earlyExits.remove(resp.processId)
                        ?: run { ongoingProcesses.update { it + (resp.processId to process) }; null }
                }
                // Runs outside the lock and before returning, so the caller receives a process
                // that has already handled its exit.
                earlyExit?.let { process.handleProcessEvent(it) }
                return process
            }
        }
    }

}

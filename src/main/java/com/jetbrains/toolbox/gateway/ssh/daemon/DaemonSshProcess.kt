/*
 * Runs a command through a daemon's SSH endpoint and presents it as an SshProcess. Standard input
 * and output share one Unix domain socket and standard error uses a second; both are connected
 * when the object is built. Errors and the exit code do not come from the sockets: a caller passes
 * ProcessEvents to handleProcessEvent, which feeds the error state flow and the exit-code deferred
 * behind isFinished and awaitFinished. closeInput and close are requests to the daemon API, and
 * close then closes both sockets.
 */
package com.jetbrains.toolbox.gateway.ssh.daemon

import com.jetbrains.app.daemon.endpoints.ssh.client.SSHApi
import com.jetbrains.app.daemon.endpoints.ssh.shared.model.CloseInputRequest
import com.jetbrains.app.daemon.endpoints.ssh.shared.model.TerminateCommandRequest
import com.jetbrains.app.daemon.endpoints.ssh.shared.ws.ProcessEvent
import com.jetbrains.app.daemon.openssh.ForwardedPort
import com.jetbrains.app.daemon.openssh.SshError
import com.jetbrains.app.daemon.openssh.SshEvent
import com.jetbrains.app.daemon.openssh.SshProcess
import com.jetbrains.app.daemon.openssh.impl.util.InputStreamRepeatableFlow
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.runBlocking
import org.tinylog.kotlin.Logger
import java.io.InputStream
import java.io.OutputStream
import java.nio.channels.Channels
import java.nio.channels.SocketChannel
import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress

class DaemonSshProcess(
    private val sshApi: SSHApi,
    override val id: String,
    private val connectionHandle: String,
    override val command: Array<String>,
    private val stdinStdoutSocketPath: String,
    private val stderrSocketPath: String,
    private val dynamicProxyPort: Int?,
) : SshProcess {

    private val errorsState = MutableStateFlow<List<SshError>>(emptyList())
    private val exitCodeDeferred = CompletableDeferred<Int>()

    /**
     * The stdin/stdout socket is connected first; if connecting stderr then fails, it is closed
     * before the error is rethrown, so a failed constructor leaves no open channel.
     */
    private val stdinStdoutSocket = connectToSocket(stdinStdoutSocketPath)
    private val stderrSocket = try {
        connectToSocket(stderrSocketPath)
    } catch (e: Throwable) {
        stdinStdoutSocket.close()
        throw e
    }

    /**
     * This read stream and the write stream below both use the same channel, so output and input
     * share one connection.
     */
    private val stdout = InputStreamRepeatableFlow("$id stdout", Channels.newInputStream(stdinStdoutSocket))
    private val stderr = InputStreamRepeatableFlow("$id stderr", Channels.newInputStream(stderrSocket))
    private val os: OutputStream = Channels.newOutputStream(stdinStdoutSocket)

    fun handleProcessEvent(event: ProcessEvent) {
        when (event) {
            is ProcessEvent.ErrorEvent -> {
                val error = event.error.toInternal()
                // toInternal gives null only for UnknownError; such events are logged and dropped,
                // leaving errors unchanged.
                if (error == null) {
                    Logger.error("Received unknown error event: $event")
                    return
                }
                // update swaps in a new list atomically, so concurrent events are not lost;
                // repeated errors are kept as separate entries.
                errorsState.update { it + error }
            }

            is ProcessEvent.ProcessExited -> {
                // complete has no effect once the deferred is done, so only the first exit code
                // received counts.
                exitCodeDeferred.complete(event.exitCode)
            }
        }
    }

    private fun connectToSocket(path: String): SocketChannel {
        val channel = SocketChannel.open(StandardProtocolFamily.UNIX)
        // Any failure while configuring or connecting closes the channel before rethrowing.
        try {
            channel.configureBlocking(true)
            channel.connect(UnixDomainSocketAddress.of(path))

            // In blocking mode connect returns only after connecting or throws, so this loop only
            // completes a connection that is still pending.
            while (!channel.isConnected) {
                channel.finishConnect()
            }
        } catch (e: Throwable) {
            channel.close()
            throw e
        }
        return channel
    }

    override val isFinished: Boolean get() {
        return exitCodeDeferred.isCompleted
    }

    override suspend fun awaitFinished(): Int {
        return exitCodeDeferred.await()
    }

    /**
     * transferTo copies until the stream ends but neither flushes nor closes os; ending input is
     * done through closeInput.
     */
    override fun consumeInput(input: InputStream) {
        input.transferTo(os)
    }

    override fun consumeInput(array: ByteArray) {
        // Flushing sends the bytes right away instead of leaving them in a buffer.
        os.write(array)
        os.flush()
    }

    override suspend fun closeInput() {
        // Input is closed by asking the daemon, identified by process id and connection handle,
        // not by shutting down the local socket.
        sshApi.closeInput(
            CloseInputRequest {
                processId = id
                connectionHandle = this@DaemonSshProcess.connectionHandle
            },
        )
    }

    override suspend fun getOutput(): Flow<String> {
        return stdout.flow
    }

    override suspend fun getErrorOutput(): Flow<String> {
        return stderr.flow
    }

    override val events: Flow<SshEvent>
        get() = flowOf()

    override fun close(forcefully: Boolean) {
        // runBlocking holds the calling thread until the daemon replies to the terminate request.
        runBlocking {
            val response = sshApi.terminateCommand(
                TerminateCommandRequest {
                    processId = id
                    connectionHandle = this@DaemonSshProcess.connectionHandle
                },
            )
            // A failed termination is only logged; the sockets below are closed in either case.
            if (response.success) {
                Logger.info("SSH process $id terminated")
            } else {
                Logger.warn("SSH process $id failed to terminate")
            }
        }
        stdinStdoutSocket.close()
        stderrSocket.close()
    }

    override val dynamicForwardingPort: Int? get() {
        return dynamicProxyPort
    }

    fun getLocalForwardingPorts(): List<ForwardedPort> {
        return listOf()
    }

    override val errors: StateFlow<List<SshError>>
        get() = errorsState.asStateFlow()
}

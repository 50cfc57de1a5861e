package com.jetbrains.toolbox.ipc

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.ToolboxApplication
import com.jetbrains.toolbox.log.BootstrapLogger
import java.net.BindException
import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.channels.ClosedChannelException
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel
import java.nio.file.Files
import java.nio.file.Path
import kotlin.concurrent.thread
import kotlin.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withTimeout

/**
 * Serves the secondary instances on the Unix-domain socket: each connection carries one request
 * (a pid query or a command line) and gets one response. The accepting thread is not a daemon, so
 * it keeps the process alive. Every [selfCheckInterval] the socket file is checked and bound again
 * if something removed it.
 */
class MainInstanceImpl(
    private val logger: BootstrapLogger,
    private val pid: Long,
    @Volatile private var serverChannel: ServerSocketChannel,
    private val socketPath: Path,
    private val socketTimeout: Duration,
    private val selfCheckInterval: Duration,
) : MainInstance {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    companion object {
        /**
         * Binds the socket; null when its file is already there (a main instance or a stale file).
         */
        fun tryGetServerChannel(logger: BootstrapLogger, socketPath: Path): ServerSocketChannel? {
            val channel = try {
                ServerSocketChannel.open(StandardProtocolFamily.UNIX)
            } catch (e: UnsupportedOperationException) {
                throw IpcUdsNotSupportedException(e)
            }
            return try {
                Files.createDirectories(socketPath.toAbsolutePath().parent)
                channel.bind(UnixDomainSocketAddress.of(socketPath))
            } catch (e: BindException) {
                logger.info("The socket $socketPath is taken: ${e.message}")
                channel.close()
                null
            }
        }
    }

    override fun startIpc(toolboxApplication: ToolboxApplication) {
        logger.info("Starting IPC on $socketPath")
        thread(name = "IPC server", isDaemon = false) {
            while (true) {
                val current = serverChannel
                val connection = try {
                    current.accept()
                } catch (e: ClosedChannelException) {
                    if (current === serverChannel) break else continue
                }
                scope.launch { serve(connection, toolboxApplication) }
            }
        }
        scope.launch {
            while (isActive) {
                delay(selfCheckInterval)
                if (!Files.exists(socketPath)) rebind()
            }
        }
    }

    private fun rebind() {
        logger.warn("The socket file $socketPath is gone, binding it again")
        val newChannel = tryGetServerChannel(logger, socketPath) ?: return
        val old = serverChannel
        serverChannel = newChannel
        old.close()
    }

    private suspend fun serve(connection: SocketChannel, toolboxApplication: ToolboxApplication) {
        try {
            connection.use {
                val request = withTimeout(socketTimeout) { runInterruptible { it.readMessage<IpcRequest>() } }
                val response = if (request.pidOnly) {
                    IpcResponse(pid)
                } else {
                    if (request.hasChanged) logger.info("The secondary instance reports a changed installation")
                    // An agent answers every command line with 54: the app has to replace it
                    val result = toolboxApplication.handleMessageFromSecondInstance(Build.isAgent, request.args.toTypedArray())
                    IpcResponse(pid, result.result, result.output, result.error)
                }
                withTimeout(socketTimeout) { runInterruptible { it.writeMessage(response) } }
            }
        } catch (e: Throwable) {
            logger.warn(e, "Failed to serve an IPC connection")
        }
    }
}

/** Used where Unix-domain sockets are not supported: nothing can reach this main instance. */
class MainInstanceNoOpFake(private val logger: BootstrapLogger) : MainInstance {
    override fun startIpc(toolboxApplication: ToolboxApplication) {
        logger.warn("IPC is not available, messages from other instances will not be received")
    }
}

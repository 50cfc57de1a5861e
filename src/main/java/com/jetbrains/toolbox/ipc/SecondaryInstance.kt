/*
 * Asks the main instance for its pid or hands it a command line, then turns the reply into a
 * result. Both public calls go through exchange, which opens a new connection, writes one
 * length-prefixed IpcRequest, reads one IpcResponse and closes the channel. The whole round trip
 * is bounded by socketTimeout.
 */
package com.jetbrains.toolbox.ipc

import com.jetbrains.toolbox.ApplicationStartInfo
import com.jetbrains.toolbox.CommandLineResult
import com.jetbrains.toolbox.log.BootstrapLogger
import java.net.UnixDomainSocketAddress
import java.nio.channels.SocketChannel
import java.nio.file.Path
import kotlin.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withTimeout
import org.tinylog.Level

/**
 * A process that found a main instance running: it hands its command line to the main instance
 * over the socket. Connecting throws java.net.ConnectException when nobody listens on the socket.
 */
class SecondaryInstance(
    private val logger: BootstrapLogger,
    private val pid: Long,
    private val socketPath: Path,
    private val socketTimeout: Duration,
) : IpcStartResult {

    suspend fun sendToMain(hasChanged: Boolean, commandLine: ApplicationStartInfo): CommandLineResult {
        logger.info("Sending the command line to the main instance (pid: $pid)")
        // pidOnly = false makes the server pass args to handleMessageFromSecondInstance instead of
        // answering with its pid alone.
        val response = exchange(IpcRequest(pidOnly = false, hasChanged, commandLine.arguments.toList()))
        return CommandLineResult(response.result, response.output, response.error)
    }

    suspend fun getMainInstancePid(level: Level): Long {
        val mainPid = exchange(IpcRequest(pidOnly = true)).pid
        // The pid is logged only when level's ordinal is at or past INFO's in the Level enum.
        if (level.ordinal >= Level.INFO.ordinal) logger.info("main instance pid: $mainPid")
        return mainPid
    }

    private suspend fun exchange(request: IpcRequest): IpcResponse = withTimeout(socketTimeout) {
        // The blocking socket calls run on the IO dispatcher. When withTimeout cancels,
        // runInterruptible interrupts the thread, and that closes the interruptible channel and
        // ends the blocked read.
        runInterruptible(Dispatchers.IO) {
            // use closes the channel on success, failure or timeout, so every request gets its own
            // connection, as the server expects.
            SocketChannel.open(UnixDomainSocketAddress.of(socketPath)).use { channel ->
                channel.writeMessage(request)
                channel.readMessage<IpcResponse>()
            }
        }
    }
}

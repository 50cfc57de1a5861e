/*
 * Decides whether this process becomes the main IPC instance that owns a Unix domain socket, or a
 * secondary one that talks to it. The constructor checks the socket path length and turns it into
 * a NIO path. main() makes up to ten attempts to bind a server channel. When binding fails, it
 * asks the current holder for its pid to see whether that holder is alive. A refused connection
 * means the socket file is stale, so the file is deleted and binding is tried again.
 */
package com.jetbrains.toolbox.ipc

import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.AppFlavor
import com.jetbrains.toolbox.common.ToolboxSocket
import com.jetbrains.toolbox.log.BootstrapLogger
import java.net.ConnectException
import java.nio.file.Files
import java.nio.file.Path
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import org.tinylog.Level

/**
 * A missing or non-integer override variable falls back to 5000 ms.
 */
class IpcInstanceFactory(
    private val logger: BootstrapLogger,
    private val pid: Long,
    socketOkioPath: okio.Path,
    private val socketTimeout: Duration = (
        System.getenv("TOOLBOX_IPC_SOCKET_TIMEOUT_OVERRIDE_MS")?.toIntOrNull()
            ?: 5_000
        ).milliseconds,
) {
    companion object {
        internal const val BUFFER_CAPACITY = 16 * 1024
    }

    private val socketPath: java.nio.file.Path

    init {
        this.socketPath = socketOkioPath.toNioPath()
        // The lambda runs only when the path is invalid, so secondary-instance logging starts just
        // before the IllegalArgumentException is thrown.
        require(ToolboxSocket.isValidPath(socketOkioPath)) {
            logger.startLoggingWithTinyLog(AppFlavor.SecondaryInstance)
            "Unix domain socket path is too long: ${socketPath.toAbsolutePath()}"
        }
    }

    fun secondary() = SecondaryInstance(logger, pid, socketPath, socketTimeout)

    suspend fun main(selfCheckInterval: Duration = 10.seconds): MainInstance {
        logger.info("pid: $pid")

        // Each attempt returns, throws, or deletes a stale socket file and loops; ten stale files
        // in a row end in the error below.
        repeat(10) {
            val serverChannel = try {
                MainInstanceImpl.tryGetServerChannel(logger, socketPath)
            } catch (e: IpcUdsNotSupportedException) {
                logger.warn(e, "UDS is not supported on this platform, will use a no-op main instance. No external messages will be received.")
                // Without UDS no socket can be bound or probed, so a no-op instance is returned at
                // once.
                return MainInstanceNoOpFake(logger)
            }

            // A null channel means binding did not succeed, so the code below probes whether a
            // live main instance answers.
            if (serverChannel != null) {
                logger.info("Instance type: main")
                logger.info("Acquired server channel")
                return MainInstanceImpl(logger, pid, serverChannel, socketPath, socketTimeout, selfCheckInterval)
            }

            try {
                logger.info("checking if the main instance is alive")

                val secondary = SecondaryInstance(logger, pid, socketPath, socketTimeout)
                val mainInstancePid = secondary.getMainInstancePid(Level.TRACE)
                logger.info("main instance pid: $mainInstancePid")
                // Windows gets a dedicated exception carrying the pid; other systems get an
                // IllegalStateException from error().
                if (Os.isWindows()) {
                    throw IpcMainInstanceIsAlreadyRunningException(mainInstancePid)
                }
                error("main instance is alive (pid=$mainInstancePid), cannot bind twice")
            } catch (e: ConnectException) {
                // nobody answers on the socket: remove the stale socket file and retry binding
                Files.deleteIfExists(socketPath)
            }
        }
        error("failed to bind or exchange healthcheck message with the main instance in 10 attempts")
    }
}

/*
 * Starts the askpass service for a handler. It asks the deployer for the executable path and, only
 * if one exists, creates a socket at the configured path and runs it in the caller's coroutine
 * scope. It then returns the script location along with environment variables that describe that
 * socket.
 */
package com.jetbrains.app.daemon.openssh.askpass.impl

import com.jetbrains.app.daemon.openssh.askpass.AskpassHandler
import com.jetbrains.app.daemon.openssh.askpass.AskpassServiceInfo
import com.jetbrains.app.daemon.openssh.askpass.AskpassServiceStarter
import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.warn

import java.nio.file.Path

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class SocketBasedAskpassServiceStarterImpl(
    private val scriptDeployer: SocketBasedAskpassScriptDeployer,
    private val providedAskpassSocketPath: Path,
) : AskpassServiceStarter {
    override fun start(askpassHandler: AskpassHandler, scope: CoroutineScope): AskpassServiceInfo {
        val script = scriptDeployer.askpassExecutableLocation

        // When no executable is found, no socket is created and the returned info carries a null
        // script and an empty environment.
        if (script == null) {
            Logger.warn("Askpass executable not found. SSH functionality may not work properly")

            return AskpassServiceInfo(
                null,
                emptyMap(),
            )
        }

        val askpassSocket = AskpassSocketImpl(askpassHandler, providedAskpassSocketPath)

        // The launch returns at once, so start does not wait for the socket to run.
        scope.launch {
            askpassSocket.run()
        }

        return AskpassServiceInfo(
            scriptLocation = script.toString(),
            environment = getEnvironment(askpassSocket),
        )
    }

    /**
     * Both values are read from the same socket instance that was launched, so the advertised path
     * matches the running socket.
     */
    private fun getEnvironment(askpassSocketImpl: AskpassSocketImpl): Map<String, String> =
        mutableMapOf<String, String>().also {
            it["TB_ASKPASS_SOCKET_PATH"] = askpassSocketImpl.socketPath.toString()
            it["TB_ASKPASS_CONNECTION_KEY_SEPARATOR"] = askpassSocketImpl.separator
        }
}

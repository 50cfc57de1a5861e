/*
 * Opens an SSH connection through the local daemon rather than in-process. It waits for the daemon
 * client and preprocesses the plugin connection info. It then copies that info into a daemon
 * ConnectRequest and sends it. A successful response is wrapped in a DaemonSshConnection that
 * routes prompts to the Toolbox prompt handler. Every failure path goes through fail, which logs,
 * notifies and throws DaemonSshUnavailableException, so connect either returns a live connection
 * or throws.
 */
package com.jetbrains.toolbox.gateway.ssh.daemon

import com.jetbrains.app.daemon.client.DaemonConnectionState
import com.jetbrains.app.daemon.client.ssh.DaemonSshConnection
import com.jetbrains.app.daemon.endpoints.ssh.client.daemonSshApi
import com.jetbrains.app.daemon.endpoints.ssh.client.ws.daemonSshWsApi
import com.jetbrains.app.daemon.endpoints.ssh.shared.model.ConnectError
import com.jetbrains.app.daemon.endpoints.ssh.shared.model.ConnectRequest
import com.jetbrains.app.daemon.endpoints.ssh.shared.model.ConnectResponse
import com.jetbrains.app.daemon.endpoints.ssh.shared.model.ConnectSuccess
import com.jetbrains.app.daemon.endpoints.ssh.shared.model.ConnectionInfo
import com.jetbrains.app.daemon.endpoints.ssh.shared.model.OpenSshConfig
import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.warn
import com.jetbrains.toolbox.api.remoteDev.ssh.SshConnectionInfo
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.ssh.PluginApiConnectionInfoPreprocessor
import com.jetbrains.toolbox.gateway.ssh.SshClient
import com.jetbrains.toolbox.gateway.ssh.ToolboxSshPromptHandlerFactory
import com.jetbrains.toolbox.platform.daemon.DaemonClientHolder
import fleet.kernel.waitForNotNullWithTimeoutOrNull
import kotlinx.coroutines.CoroutineScope
import java.util.concurrent.CancellationException

/** How long to wait for the daemon client to become available. */
private const val DAEMON_WAIT_TIMEOUT_IN_MILLIS = 15_000L

/**
 * Daemon-backed implementation of [SshClient]. Issues the endpoint connect against the daemon.
 *
 * Failures are logged, reported through the notifier and thrown as [DaemonSshUnavailableException].
 */
class DaemonSshClient(
    private val pluginApiConnectionInfoPreprocessor: PluginApiConnectionInfoPreprocessor,
    private val sshPromptHandlerFactory: ToolboxSshPromptHandlerFactory,
    private val notifier: DaemonSshFailureNotifier,
    private val scope: CoroutineScope,
) : SshClient {

    override suspend fun connect(
        devEnvironmentId: DevEnvironmentId,
        sshConnectionInfo: SshConnectionInfo,
    ): DaemonSshConnection {
        // The lambda polls for the single registered holder. If none turns up within
        // DAEMON_WAIT_TIMEOUT_IN_MILLIS (15 s), the result is null and the start phase fails with
        // no reason, version or cause.
        val daemonClientHolder = waitForNotNullWithTimeoutOrNull<DaemonClientHolder>(DAEMON_WAIT_TIMEOUT_IN_MILLIS) {
            DaemonClientHolder.singleOrNull()
        }
            ?: fail(DaemonSshFailurePhase.DAEMON_START_FAILED, null, null, null)

        val daemonClient = daemonClientHolder.daemonClient
        // The version is known only while the state is Connected. In any other state it stays null
        // and is passed as-is into the failure diagnostics below.
        val daemonVersion = (daemonClient.connectionState.value as? DaemonConnectionState.Connected)?.version

        val daemonSshApi = daemonSshApi(daemonClient)

        // Connect fields are read from the preprocessed info, not from the caller's
        // sshConnectionInfo, so the preprocessor must run before the request is built.
        val pluginApiConnectionInfo = pluginApiConnectionInfoPreprocessor.preprocess(sshConnectionInfo)

        val connectionInfo = ConnectionInfo {
            host = pluginApiConnectionInfo.host
            port = pluginApiConnectionInfo.port
            userName = pluginApiConnectionInfo.userName
            environment = pluginApiConnectionInfo.environment
            privateKeyPaths = pluginApiConnectionInfo.privateKeys
            sshConfigPath = pluginApiConnectionInfo.sshConfigPath
            shouldAskForPassword = pluginApiConnectionInfo.shouldAskForPassword
            shouldUseSystemSshAgent = pluginApiConnectionInfo.shouldUseSystemSshAgent
            shouldUseSystemConfiguration = pluginApiConnectionInfo.shouldUseSystemSshConfig
            askpassExecutablePath = pluginApiConnectionInfo.askpassExecutablePath
            sshExecutablePath = pluginApiConnectionInfo.sshExecutablePath
            connectionTimeoutMillis = pluginApiConnectionInfo.connectionTimeoutMilliseconds
        }

        val connectRequest = ConnectRequest {
            this.connectionInfo = connectionInfo
            this.openSshConfig = OpenSshConfig {}
        }

        // Transport failures while waiting for a response (e.g. daemon WebSocket dropped mid-flight) throw
        // instead of returning a value; they are reported as connect failures, classified by the daemon
        // connection state
        val response = try {
            daemonSshApi.connect(connectRequest)
        } catch (exception: CancellationException) {
            // Coroutine cancellation is rethrown untouched so that a cancelled connect is not
            // logged and reported as a daemon failure.
            throw exception
        } catch (exception: Throwable) {
            // A Disconnected state at the time of the throw is classified as a broken channel. Any
            // other state, including Connected, counts as the daemon becoming unavailable
            // mid-connect. The reason is the exception class name, falling back to its message
            // only when the class has no simple name, such as an anonymous class.
            val sshFailurePhase = if (daemonClient.connectionState.value is DaemonConnectionState.Disconnected) {
                DaemonSshFailurePhase.AUTH_CHANNEL_BROKEN
            } else {
                DaemonSshFailurePhase.DAEMON_UNAVAILABLE_DURING_CONNECT
            }
            fail(
                phase = sshFailurePhase,
                reasonCategory = exception::class.simpleName ?: exception.message,
                daemonVersion = daemonVersion,
                cause = exception,
            )
        }

        // The when covers all three response kinds. Only ConnectSuccess produces a value; both
        // other branches call fail, whose Nothing return type lets them fit into the expression.
        return when (response) {
            is ConnectSuccess -> {
                // One prompt handler is kept per dev environment, so repeated connects for the
                // same id share it.
                val sshPromptHandler = sshPromptHandlerFactory.getOrCreate(devEnvironmentId)

                // The connection pairs the request API and the WebSocket API of the same daemon
                // client with the handle the daemon returned. Prompt events are forwarded to the
                // Toolbox handler on the shared scope.
                val daemonConnection = DaemonSshConnection(
                    Logger,
                    daemonSshApi,
                    daemonSshWsApi(daemonClient),
                    response.connectionHandle,
                    ToolboxPromptEventHandler(sshPromptHandler, scope),
                    scope,
                )

                daemonConnection
            }
            is ConnectError -> fail(
                phase = DaemonSshFailurePhase.DAEMON_UNAVAILABLE_DURING_CONNECT,
                reasonCategory = response.error.toString(),
                daemonVersion = daemonVersion,
                cause = null,
            )
            // Unknown is a response the client could not map to a known type. It gets a fixed
            // reason text because it carries no error of its own.
            ConnectResponse.Unknown -> fail(
                phase = DaemonSshFailurePhase.DAEMON_UNAVAILABLE_DURING_CONNECT,
                reasonCategory = "unknown response",
                daemonVersion = daemonVersion,
                cause = null,
            )
        }
    }

    /** Logs the diagnostics, reports them and throws [DaemonSshUnavailableException]. Never returns. */
    private fun fail(
        phase: DaemonSshFailurePhase,
        reasonCategory: String?,
        daemonVersion: String?,
        cause: Throwable?,
    ): Nothing {
        // The same diagnostics object is both logged with the cause and handed to the notifier, so
        // both outputs show identical phase, reason and version.
        val diagnostics = buildDaemonSshDiagnostics(
            phase,
            reasonCategory,
            true,
            daemonVersion,
        )
        Logger.warn(diagnostics, cause)
        notifier.report(diagnostics)
        // The thrown exception keeps the phase, reason and original cause, so callers can tell why
        // the connect failed without parsing the log.
        throw DaemonSshUnavailableException(phase, reasonCategory, cause)
    }

}

/*
 * Serializable request and response types for the daemon's SSH endpoint: connecting to a host,
 * running a command over that connection, closing a command's input and terminating it. Each
 * request class hides its constructor. It is made only through its companion invoke, which runs a
 * block on a fresh mutable Builder and copies the builder's fields into the immutable request. The
 * connectionHandle of a ConnectSuccess is what later requests carry, and the processId of an
 * ExecuteCommandSuccess is what CloseInputRequest and TerminateCommandRequest name.
 * ConnectResponse and ExecuteCommandResponse are sealed, so a reply decodes to one of their listed
 * subtypes.
 */
package com.jetbrains.app.daemon.endpoints.ssh.shared.model

import com.jetbrains.app.daemon.endpoints.ssh.shared.ws.SshError
import kotlinx.serialization.Serializable

/** How the daemon reaches a host with `ssh`, as the daemon's SSH endpoint takes it. */
@Serializable
class ConnectionInfo private constructor(
    val host: String,
    val port: Int?,
    val userName: String?,
    val environment: Map<String, String>,
    val privateKeyPaths: List<String>,
    val sshConfigPath: String?,
    val shouldAskForPassword: Boolean,
    val shouldUseSystemSshAgent: Boolean,
    val shouldUseSystemConfiguration: Boolean,
    val askpassExecutablePath: String?,
    val sshExecutablePath: String?,
    val connectionTimeoutMillis: Long?,
) {
    /**
     * Builder defaults: host starts as "", so a block that never sets it yields a request with an
     * empty host. The three should* flags start as true, and every other field starts as null or
     * empty.
     */
    class Builder {
        var host: String = ""
        var port: Int? = null
        var userName: String? = null
        var environment: Map<String, String> = emptyMap()
        var privateKeyPaths: List<String> = emptyList()
        var sshConfigPath: String? = null
        var shouldAskForPassword: Boolean = true
        var shouldUseSystemSshAgent: Boolean = true
        var shouldUseSystemConfiguration: Boolean = true
        var askpassExecutablePath: String? = null
        var sshExecutablePath: String? = null
        var connectionTimeoutMillis: Long? = null
    }

    companion object {
        /**
         * Builder().apply(block) runs the caller's settings, then run passes the fields by
         * position. For example, ConnectionInfo { host = "h"; port = 22 } gives host "h", port 22,
         * userName null and an empty environment. A new field needs a Builder var and a slot here
         * in the constructor's order.
         */
        operator fun invoke(block: Builder.() -> Unit): ConnectionInfo = Builder().apply(block).run {
            ConnectionInfo(
                host, port, userName, environment, privateKeyPaths, sshConfigPath, shouldAskForPassword,
                shouldUseSystemSshAgent, shouldUseSystemConfiguration, askpassExecutablePath, sshExecutablePath,
                connectionTimeoutMillis,
            )
        }
    }
}

/** OpenSSH options of a connection; none are set by the program. */
@Serializable
class OpenSshConfig private constructor(val options: Map<String, String>) {
    class Builder {
        var options: Map<String, String> = emptyMap()
    }

    companion object {
        /**
         * OpenSshConfig {} gives an empty options map, which is the value ConnectRequest.Builder
         * falls back to.
         */
        operator fun invoke(block: Builder.() -> Unit): OpenSshConfig = OpenSshConfig(Builder().apply(block).options)
    }
}

@Serializable
class ConnectRequest private constructor(val connectionInfo: ConnectionInfo, val openSshConfig: OpenSshConfig) {
    class Builder {
        lateinit var connectionInfo: ConnectionInfo
        var openSshConfig: OpenSshConfig = OpenSshConfig {}
    }

    companion object {
        /**
         * connectionInfo is lateinit, so a block that does not set it makes the read inside let
         * throw UninitializedPropertyAccessException instead of producing a request.
         */
        operator fun invoke(block: Builder.() -> Unit): ConnectRequest =
            Builder().apply(block).let { ConnectRequest(it.connectionInfo, it.openSshConfig) }
    }
}

/** The daemon's answer to [ConnectRequest]: a handle naming the connection, an error, or an answer this client can't read. */
@Serializable
sealed interface ConnectResponse {
    @Serializable
    data object Unknown : ConnectResponse
}

@Serializable
data class ConnectSuccess(val connectionHandle: String) : ConnectResponse

@Serializable
data class ConnectError(val error: SshError) : ConnectResponse

/** Runs [command] over the connection [connectionHandle]. */
@Serializable
class ExecuteCommandRequest private constructor(
    val command: List<String>,
    val connectionHandle: String,
    val redirectStderrToStdout: Boolean,
    val allocateDynamicProxy: Boolean,
    val allocatePty: Boolean,
) {
    class Builder {
        var command: List<String> = emptyList()
        /**
         * Defaults to ""; a working request sets it to the connectionHandle of a ConnectSuccess.
         */
        var connectionHandle: String = ""
        var redirectStderrToStdout: Boolean = false
        var allocateDynamicProxy: Boolean = false
        /**
         * With no flag set, stderr stays a stream of its own and no proxy port or terminal is
         * requested.
         */
        var allocatePty: Boolean = false
    }

    companion object {
        operator fun invoke(block: Builder.() -> Unit): ExecuteCommandRequest = Builder().apply(block).run {
            ExecuteCommandRequest(command, connectionHandle, redirectStderrToStdout, allocateDynamicProxy, allocatePty)
        }
    }
}

@Serializable
sealed interface ExecuteCommandResponse {
    @Serializable
    data object Unknown : ExecuteCommandResponse
}

/** The command runs as [processId]; its stdin and stdout share one Unix socket, stderr has its own. */
@Serializable
data class ExecuteCommandSuccess(
    val processId: String,
    val stdinStdoutSocketPath: String,
    val stderrSocketPath: String,
    val dynamicProxyPort: Int?,
) : ExecuteCommandResponse

@Serializable
data class ExecuteCommandError(val error: SshError) : ExecuteCommandResponse

/** Names one process of one connection. */
@Serializable
class CloseInputRequest private constructor(val processId: String, val connectionHandle: String) {
    class Builder {
        /**
         * Both ids default to "". processId comes from an ExecuteCommandSuccess and
         * connectionHandle from a ConnectSuccess.
         */
        var processId: String = ""
        var connectionHandle: String = ""
    }

    companion object {
        operator fun invoke(block: Builder.() -> Unit): CloseInputRequest =
            Builder().apply(block).let { CloseInputRequest(it.processId, it.connectionHandle) }
    }
}

@Serializable
class TerminateCommandRequest private constructor(val processId: String, val connectionHandle: String) {
    class Builder {
        var processId: String = ""
        var connectionHandle: String = ""
    }

    companion object {
        operator fun invoke(block: Builder.() -> Unit): TerminateCommandRequest =
            Builder().apply(block).let { TerminateCommandRequest(it.processId, it.connectionHandle) }
    }
}

/**
 * Only a flag: unlike ConnectError and ExecuteCommandError, a failed terminate carries no
 * SshError.
 */
@Serializable
data class TerminateCommandResponse(val success: Boolean)

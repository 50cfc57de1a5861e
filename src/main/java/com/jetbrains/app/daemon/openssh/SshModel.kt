package com.jetbrains.app.daemon.openssh

import com.jetbrains.app.network.PortRange
import java.io.InputStream
import kotlin.time.Duration
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withTimeout

/** Identifies one SSH connection of the program. */
data class SshConnectionId(val id: String) {
    /** The id with only characters that file names allow. */
    fun normalized(): String = id.replace(Regex("[^A-Za-z0-9._-]"), "_")
}

/** What the `ssh` process reports on its error output, as events. */
sealed interface SshEvent {
    data class AuthenticationStarted(val host: String, val user: String? = null) : SshEvent
    data class AuthenticationMethodStarted(val method: String) : SshEvent
    data object AuthenticationFinished : SshEvent
    data object AuthenticationFailed : SshEvent
    data object AskpassRequested : SshEvent
    data class SshErrorEvent(val error: SshError) : SshEvent
    data class OutputEvent(val line: String) : SshEvent
}

/** Why an SSH connection failed. */
sealed interface SshError : SshEvent {
    data object AuthenticationError : SshError
    data object ConnectionRefused : SshError
    data object ConnectionTimeout : SshError
    data object HostUnreachable : SshError
    data object ForwardingProhibited : SshError
    data class HostKeyVerificationFailed(val host: String) : SshError
    /** A key or config file could not be read; [type] is "key" or "config". */
    data class InaccessibleFile(val type: String, val path: String, val reason: String) : SshError
    data class TooWidePermissions(val keyPath: String) : SshError
    data class UnresolvedHostname(val hostname: String, val reason: String) : SshError
    /** The config names an agent other than the one in SSH_AUTH_SOCK. */
    data class SshAgentConflict(val identityAgentPath: String?, val sshAuthSock: String?) : SshError
}

/** A question that `ssh` asks through askpass. */
sealed class SshPrompt(val originalPrompt: String) {
    class Password(originalPrompt: String, val host: String) : SshPrompt(originalPrompt)
    class Passphrase(originalPrompt: String, val keyPath: String?) : SshPrompt(originalPrompt)
    class Fingerprint(originalPrompt: String, val host: String?, val fingerprint: String?) : SshPrompt(originalPrompt)
}

/** The user's answer to an [SshPrompt]. */
sealed interface SshPromptAnswer {
    sealed interface Auth : SshPromptAnswer {
        data class Answer(val value: String) : Auth
        data object Skip : Auth
        data object Cancel : Auth
    }

    enum class Fingerprint : SshPromptAnswer { YES, NO }
}

/** Asks the user what `ssh` asks. */
interface SshPromptHandler {
    suspend fun handle(sessionId: String, prompt: SshPrompt.Password): SshPromptAnswer.Auth
    suspend fun handle(sessionId: String, prompt: SshPrompt.Passphrase): SshPromptAnswer.Auth
    suspend fun handle(sessionId: String, prompt: SshPrompt.Fingerprint): SshPromptAnswer.Fingerprint
    suspend fun shouldAddKeyToSshAgent(keyPath: String): Boolean
    suspend fun notifyAddKeyToAgentFailed(keyPath: String, error: String)
    /** The last answer of the session was wrong. */
    suspend fun reportError(sessionId: String, error: String)
    suspend fun onAuthSessionClose(sessionId: String)
}

/** A running `ssh` command. */
interface SshProcess {
    val id: String
    val command: Array<String>
    /** The local SOCKS port of the dynamic forward, when one was asked for. */
    val dynamicForwardingPort: Int?
    val isFinished: Boolean
    val events: Flow<SshEvent>
    val errors: StateFlow<List<SshError>>

    suspend fun awaitFinished(): Int
    fun consumeInput(input: InputStream)
    fun consumeInput(array: ByteArray)
    suspend fun closeInput()
    suspend fun getOutput(): Flow<String>
    suspend fun getErrorOutput(): Flow<String>
    fun close(forcefully: Boolean)
}

/** The exit code, or null after killing the process when it runs longer than [timeout]. */
suspend fun SshProcess.awaitOrKill(timeout: Duration): Int? = try {
    withTimeout(timeout) { awaitFinished() }
} catch (_: TimeoutCancellationException) {
    close(forcefully = true)
    null
}

/** An SSH connection to one host; each command runs as its own `ssh` process. */
interface SshConnection {
    val sshConnectionId: SshConnectionId

    suspend fun executeCommand(
        command: Array<String>,
        redirectStderrToStdout: Boolean,
        allocateDynamicProxy: Boolean,
        allocatePty: Boolean,
    ): SshProcess

    /** Runs [command] plainly: its own error output, no proxy, no terminal. */
    suspend fun executeCommand(vararg command: String): SshProcess = executeCommand(arrayOf(*command), false, false, false)
}

/** A local port forwarded to [remoteHost]:[remotePort] of the remote side. */
data class ForwardedPort(val localPort: Int, val remoteHost: String, val remotePort: Int)

/** How to reach a host with `ssh`. */
data class ConnectionInfo(
    val host: String,
    val userName: String? = null,
    val port: Int? = null,
    val privateKeys: List<String> = emptyList(),
    val sshConfigPath: String? = null,
    val shouldUseSystemSshConfig: Boolean = true,
    val shouldUseSystemSshAgent: Boolean = true,
    val shouldAskForPassword: Boolean = true,
    val askpassExecutablePath: String? = null,
    val sshExecutablePath: String? = null,
    val environment: Map<String, String> = emptyMap(),
    val connectionTimeoutMilliseconds: Long? = null,
)

/** SSH failed to connect or run. */
sealed class SshException(message: String, cause: Throwable? = null) : Exception(message, cause)

/** The `ssh` executable at [path] cannot be run. */
class SshExecutableException(val path: String) : SshException("SSH executable '$path' is not usable")

/** No `ssh` executable was found. */
class SshExecutableMissingException : SshException("No SSH executable found")

/** `ssh -G` failed to print the effective config. */
class SshConfigDumpException(message: String, cause: Throwable? = null) : SshException(message, cause)

/** No free local port in [portRange] for the dynamic (SOCKS) forward. */
class SshDynamicPortForwardingException(val portRange: PortRange) : SshException("No free port in $portRange for dynamic port forwarding")

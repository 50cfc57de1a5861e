/*
 * Starts OpenSSH client processes for a validated connection and runs the helpers around them.
 * SshCommandBuilder turns a ConnectionInfo into ssh options and an environment that sends password
 * questions to the askpass program. SshConfigDumperImpl runs ssh -G with the same options, and
 * SshConfigParser and SshAgentConflictDetectorImpl read that dump for identity files and the agent
 * socket. SshAddService hands keys to an agent through ssh-add. The runner from
 * OpenSshRunnerFactoryImpl.create makes a run id, lets listeners adjust the environment before
 * start and after exit, and may pick a SOCKS port. It then builds the argv and wraps the process
 * so its events come from stderr.
 */
package com.jetbrains.app.daemon.openssh.impl.runner

import com.jetbrains.app.daemon.openssh.ConnectionInfo
import com.jetbrains.app.daemon.openssh.OpenSshConfig
import com.jetbrains.app.daemon.openssh.SshConfigDumpException
import com.jetbrains.app.daemon.openssh.SshDefaults
import com.jetbrains.app.daemon.openssh.SshDynamicPortForwardingException
import com.jetbrains.app.daemon.openssh.SshError
import com.jetbrains.app.daemon.openssh.SshEvent
import com.jetbrains.app.daemon.openssh.SshProcess
import com.jetbrains.app.daemon.openssh.SshPromptHandler
import com.jetbrains.app.daemon.openssh.impl.SshEventParser.toEventFlow
import com.jetbrains.app.logger.debug
import java.net.InetAddress
import java.net.ServerSocket
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** What the runner is asked to run. */
internal sealed interface OpenSshCommand {
    /**
     * Answers the askpass questions of the process started for this command.
     */
    val promptHandler: SshPromptHandler

    /** Runs [command] on the remote host; a dynamic (SOCKS) forward is opened when [dynPortFwdOrProxyRequest]. */
    data class Execute(
        val command: List<String>,
        val ptyAllocation: Boolean,
        val dynPortFwdOrProxyRequest: Boolean,
        val redirectStderrToStdout: Boolean,
        override val promptHandler: SshPromptHandler,
    ) : OpenSshCommand
}

/** An `ssh` process with the prompt handler that answers its askpass questions. */
interface OpenSshProcess : SshProcess {
    val promptHandler: SshPromptHandler
}

/** Starts `ssh` processes for one validated connection. */
internal interface OpenSshRunner {
    suspend fun createProcess(command: OpenSshCommand): OpenSshProcess
}

internal interface OpenSshRunnerFactory {
    fun create(config: ValidatedSshConfig, openSshConfig: OpenSshConfig, sshListeners: List<SshListener>): OpenSshRunner
}

/** The keys found for a connection: those handed to the agent, and those still given to `ssh` with -i. */
internal data class ResolvedKeys(
    val originalKeys: List<String>,
    val remainingKeys: List<String>,
    val keysAddedToAgent: List<String>,
)

/** One `ssh-add` run; a listener may [cancel] it or add to its [environment]. */
class SshAddContext(val id: String, val keyPath: String, var environment: Map<String, String>) {
    /**
     * Only cancel can set it, and nothing sets it back.
     */
    var isCancelled: Boolean = false
        private set

    fun cancel() {
        isCancelled = true
    }
}

sealed interface SshAddResult {
    data object Success : SshAddResult
    data object CancelledByUser : SshAddResult
    data class Failure(val errorMessage: String) : SshAddResult
}

/** One `ssh` run; listeners may add to its [environment]. */
class SshContext(val id: String, var environment: Map<String, String>)

internal interface SshKeyResolver {
    suspend fun resolveKeys(
        identityFiles: List<String>,
        connectionInfo: ConnectionInfo,
        shouldUseAgent: Boolean,
        identityAgentPath: String?,
        sshListeners: List<SshListener>,
    ): ResolvedKeys
}

/** The value of SSH_AUTH_SOCK that `ssh` would use. */
internal fun interface SshAuthSockProvider {
    fun get(): String?
}

internal class EnvironmentSshAuthSockProvider : SshAuthSockProvider {
    override fun get(): String? = System.getenv("SSH_AUTH_SOCK")
}

/** Builds the command lines and environments of `ssh` and `ssh-add`. */
internal class SshCommandBuilder {
    /** The environment of an `ssh` for [connectionInfo], with [extra] on top. */
    fun buildEnvironment(connectionInfo: ConnectionInfo, extra: Map<String, String> = emptyMap()): Map<String, String> = buildMap {
        // Later puts win: the connection's environment goes in first, the askpass variables over
        // it, and extra over both. For example, with SSH_ASKPASS in the connection environment and
        // askpassExecutablePath "/a", ssh gets "/a".
        putAll(connectionInfo.environment)
        connectionInfo.askpassExecutablePath?.let {
            put("SSH_ASKPASS", it)
            // "force" makes OpenSSH use the askpass program even when a terminal is available.
            put("SSH_ASKPASS_REQUIRE", "force")
            // Checks the daemon's own environment, not connectionInfo.environment. A DISPLAY set
            // only by the connection is therefore replaced by ":0".
            if (System.getenv("DISPLAY") == null) put("DISPLAY", ":0")
        }
        putAll(extra)
    }

    /** The options that select the host, user, config and keys. */
    fun connectionOptions(connectionInfo: ConnectionInfo, keys: List<String>): List<String> = buildList {
        connectionInfo.port?.let { add("-p"); add(it.toString()) }
        connectionInfo.userName?.let { add("-l"); add(it) }
        when {
            // An explicit config path wins; "-F none" is used only when there is no path and
            // shouldUseSystemSshConfig is false.
            connectionInfo.sshConfigPath != null -> { add("-F"); add(connectionInfo.sshConfigPath) }
            !connectionInfo.shouldUseSystemSshConfig -> { add("-F"); add("none") }
        }
        keys.forEach { add("-i"); add(it) }
        // Milliseconds are rounded up to whole seconds: 1500 gives (1500 + 999) / 1000 = 2, 1000
        // gives 1 and 1 gives 1.
        connectionInfo.connectionTimeoutMilliseconds?.let { add("-o"); add("ConnectTimeout=${(it + 999) / 1000}") }
        if (!connectionInfo.shouldAskForPassword) { add("-o"); add("PasswordAuthentication=no") }
        if (!connectionInfo.shouldUseSystemSshAgent) { add("-o"); add("IdentityAgent=none") }
    }
}

/** Runs `ssh -G` to print the configuration that applies to the host. */
internal interface SshConfigDumper {
    suspend fun dumpConfig(executable: String, connectionInfo: ConnectionInfo): String
}

internal class SshConfigDumperImpl(private val commandBuilder: SshCommandBuilder) : SshConfigDumper {
    override suspend fun dumpConfig(executable: String, connectionInfo: ConnectionInfo): String = withContext(Dispatchers.IO) {
        // Uses connectionInfo.privateKeys as given, with -G so ssh prints the configuration it
        // would apply to the host.
        val command = listOf(executable, "-G") + commandBuilder.connectionOptions(connectionInfo, connectionInfo.privateKeys) + connectionInfo.host
        val process = try {
            ProcessBuilder(command).apply { environment().putAll(commandBuilder.buildEnvironment(connectionInfo)) }.start()
        } catch (e: java.io.IOException) {
            throw SshConfigDumpException("Cannot run ${command.joinToString(" ")}", e)
        }
        var output = ""
        var errors = ""
        // Each pipe is drained on its own thread while waitFor runs, so a process that fills one
        // pipe is not left blocked writing to it.
        val readers = listOf(
            thread(isDaemon = true) { output = process.inputStream.bufferedReader().readText() },
            thread(isDaemon = true) { errors = process.errorStream.bufferedReader().readText() },
        )
        // After thirty seconds the process is killed and the call fails. Because the reader
        // threads are daemon threads, they cannot keep the JVM alive.
        if (!process.waitFor(30, TimeUnit.SECONDS)) {
            process.destroyForcibly()
            throw SshConfigDumpException("ssh -G did not finish")
        }
        // join makes the threads' writes to output and errors visible here before they are read.
        readers.forEach { it.join() }
        if (process.exitValue() != 0) throw SshConfigDumpException("ssh -G failed: $errors")
        output
    }
}

/** Reads the output of `ssh -G`: one lower-case keyword and its value a line. */
internal class SshConfigParser(dump: String) {
    /**
     * "IdentityFile ~/.ssh/id_x" becomes ("identityfile", "~/.ssh/id_x"), and a line with no space
     * gets the value "".
     */
    private val entries: List<Pair<String, String>> = dump.lineSequence()
        .map { it.trim() }
        .filter { it.isNotEmpty() }
        .map { line -> line.substringBefore(' ').lowercase() to line.substringAfter(' ', "").trim() }
        .toList()

    /**
     * Only a leading "~/" is expanded, so "~other/key" stays as written.
     */
    private fun expand(path: String): String =
        if (path.startsWith("~/")) System.getProperty("user.home") + path.substring(1) else path

    fun getIdentityFiles(): List<String> = entries.filter { it.first == "identityfile" }.map { expand(it.second) }

    /** The agent socket the config names; null when it names none or turns the agent off. */
    fun getIdentityAgent(): String? = entries.firstOrNull { it.first == "identityagent" }?.second
        ?.takeUnless { it.equals("none", ignoreCase = true) || it == "SSH_AUTH_SOCK" }
        ?.let(::expand)
}

/** Whether the config names an agent other than the one in SSH_AUTH_SOCK. */
internal interface SshAgentConflictDetector {
    fun detectConflict(dumpedConfig: String, connectionInfo: ConnectionInfo): SshError.SshAgentConflict?
}

internal class SshAgentConflictDetectorImpl(
    private val sshAuthSockProvider: SshAuthSockProvider = EnvironmentSshAuthSockProvider(),
) : SshAgentConflictDetector {
    override fun detectConflict(dumpedConfig: String, connectionInfo: ConnectionInfo): SshError.SshAgentConflict? {
        val identityAgent = SshConfigParser(dumpedConfig).getIdentityAgent() ?: return null
        // The connection's SSH_AUTH_SOCK is preferred over the daemon's. If the config names no
        // agent, or no socket is known, there is no conflict.
        val authSock = connectionInfo.environment["SSH_AUTH_SOCK"] ?: sshAuthSockProvider.get() ?: return null
        // Plain string comparison: "/tmp/agent" against "/tmp/agent/" counts as a conflict.
        return if (identityAgent != authSock) SshError.SshAgentConflict(identityAgent, authSock) else null
    }
}

/** Talks to an SSH agent through `ssh-add`. */
internal interface SshAgentInterface {
    /** Whether the agent already holds the key at [keyPath]. */
    suspend fun hasKey(keyPath: String): Boolean
    suspend fun addKey(keyPath: String): SshAddResult
}

internal interface SshAgentInterfaceFactory {
    fun create(environment: Map<String, String>, listeners: List<SshListener>, scope: CoroutineScope): SshAgentInterface
}

internal class SshAddAgentInterfaceFactory(private val sshAddExecutable: () -> String?) : SshAgentInterfaceFactory {
    override fun create(environment: Map<String, String>, listeners: List<SshListener>, scope: CoroutineScope): SshAgentInterface =
        SshAddAgentInterface(sshAddExecutable() ?: "ssh-add", environment, listeners)
}

private class SshAddAgentInterface(
    private val executable: String,
    private val environment: Map<String, String>,
    private val listeners: List<SshListener>,
) : SshAgentInterface {
    private fun run(args: List<String>, env: Map<String, String>): Pair<Int, String> {
        val process = ProcessBuilder(listOf(executable) + args).redirectErrorStream(true)
            .apply { environment().putAll(env) }.start()
        // Closing stdin at once means any read from it sees end of input instead of waiting.
        process.outputStream.close()
        // stderr is merged into this stream, and it is read to the end before waitFor, so a full
        // pipe cannot stall the process.
        val output = process.inputStream.bufferedReader().readText()
        return process.waitFor() to output
    }

    override suspend fun hasKey(keyPath: String): Boolean = withContext(Dispatchers.IO) {
        // Takes the second space-separated field of "<key>.pub": "ssh-ed25519 AAAA... me" gives
        // "AAAA...". With no .pub file, the key counts as not held.
        val publicKey = java.io.File("$keyPath.pub").takeIf { it.isFile }?.readText()?.trim()?.split(" ")?.getOrNull(1)
            ?: return@withContext false
        val (code, output) = run(listOf("-L"), environment)
        // A key counts as held when ssh-add -L exits with 0 and its listing contains that key
        // text.
        code == 0 && output.contains(publicKey)
    }

    override suspend fun addKey(keyPath: String): SshAddResult {
        val context = SshAddContext(UUID.randomUUID().toString(), keyPath, environment)
        // Listeners run in list order, and any of them may cancel or rewrite the environment.
        // afterSshAdd receives the result in every case, including a cancel.
        listeners.forEach { it.beforeSshAdd(context) }
        val result = if (context.isCancelled) {
            SshAddResult.CancelledByUser
        } else withContext(Dispatchers.IO) {
            // The environment is the one listeners left. TB_ASKPASS_CONNECTION_KEY is added last,
            // so it overrides any value a listener set for it.
            val (code, output) = run(listOf(keyPath), context.environment + ("TB_ASKPASS_CONNECTION_KEY" to context.id))
            if (code == 0) SshAddResult.Success else SshAddResult.Failure(output.trim())
        }
        listeners.forEach { it.afterSshAdd(context, result) }
        return result
    }
}

/** Hands keys to the agent; returns the keys it does not hold afterwards. */
internal class SshAddService(private val agent: SshAgentInterface, private val listeners: List<SshListener>) {
    /**
     * hasKey is checked first, and addKey runs only for keys not already held. For keys [a, b],
     * with a held and b failing to add, the result is [b].
     */
    suspend fun addKeysToAgent(keys: List<String>): List<String> = keys.filter { key ->
        !agent.hasKey(key) && agent.addKey(key) != SshAddResult.Success
    }
}

/** Starts `ssh` with the connection's options, a verbose log on stderr for the event parser, and askpass. */
internal class OpenSshRunnerFactoryImpl(
    private val commandBuilder: SshCommandBuilder,
    private val scope: CoroutineScope,
) : OpenSshRunnerFactory {
    override fun create(config: ValidatedSshConfig, openSshConfig: OpenSshConfig, sshListeners: List<SshListener>): OpenSshRunner =
        object : OpenSshRunner {
            override suspend fun createProcess(command: OpenSshCommand): OpenSshProcess = when (command) {
                is OpenSshCommand.Execute -> execute(config, openSshConfig, sshListeners, command)
            }
        }

    private suspend fun execute(
        config: ValidatedSshConfig,
        openSshConfig: OpenSshConfig,
        listeners: List<SshListener>,
        command: OpenSshCommand.Execute,
    ): OpenSshProcess {
        // Reads the flow's current value on each call. A null fails before any id or environment
        // is made.
        val executable = config.executablePathFlow.value ?: throw com.jetbrains.app.daemon.openssh.SshExecutableMissingException()
        val id = UUID.randomUUID().toString()
        val info = config.connectionInfo
        // The run's id serves as both the context id and TB_ASKPASS_CONNECTION_KEY. beforeSsh
        // listeners may then replace context.environment, and that environment is what the process
        // gets.
        val context = SshContext(id, commandBuilder.buildEnvironment(info, mapOf("TB_ASKPASS_CONNECTION_KEY" to id)))
        listeners.forEach { it.beforeSsh(context) }

        val dynamicPort = if (command.dynPortFwdOrProxyRequest) {
            val range = openSshConfig.dynamicForwardingPortRangeOverride.value ?: SshDefaults.defaultDynamicForwardingPortRange
            // The override replaces the default 49152..65535. If no free port is found, the call
            // ends before ssh starts.
            freePortIn(range.start, range.end) ?: throw SshDynamicPortForwardingException(range)
        } else null

        val argv = buildList {
            add(executable)
            // -v makes ssh write its debug log to stderr, which is where this process's events are
            // read from.
            add("-v")
            // Only keys the agent does not hold are passed with -i.
            addAll(commandBuilder.connectionOptions(info, config.resolvedKeys.remainingKeys))
            dynamicPort?.let { add("-D"); add("127.0.0.1:$it") }
            // -tt forces a pseudo-terminal even without a local one; -T turns it off.
            add(if (command.ptyAllocation) "-tt" else "-T")
            add(info.host)
            // "--" ends ssh's option parsing, so a remote command starting with "-" is not read as
            // an ssh option.
            if (command.command.isNotEmpty()) { add("--"); addAll(command.command) }
        }
        com.jetbrains.app.daemon.openssh.impl.runner.LOG.debug("Running ${argv.joinToString(" ")}")
        val builder = ProcessBuilder(argv).redirectErrorStream(command.redirectStderrToStdout)
        builder.environment().putAll(context.environment)

        val process = withContext(Dispatchers.IO) {
            OpenSshProcessImpl(id, argv.toTypedArray(), dynamicPort, emptyList(), builder, config.sshAgentConflict, scope)
        }
        // afterSsh runs in scope once the process ends; createProcess returns without waiting for
        // it.
        scope.launch {
            process.awaitFinished()
            listeners.forEach { it.afterSsh(context) }
        }
        return ParsedOpenSshProcess(process, command.promptHandler)
    }

    /**
     * Tries at most 200 ports drawn at random from the range (16384 for the default), each by
     * binding and closing a loopback ServerSocket. Returns null when none binds. The port is
     * released again before ssh binds it.
     */
    private fun freePortIn(start: Int, end: Int): Int? = (start..end).shuffled().take(200).firstOrNull { port ->
        runCatching { ServerSocket(port, 1, InetAddress.getLoopbackAddress()).close() }.isSuccess
    }
}

/** The process, with its events read from the verbose log by [com.jetbrains.app.daemon.openssh.impl.SshEventParser]. */
private class ParsedOpenSshProcess(
    private val process: OpenSshProcessImpl,
    override val promptHandler: SshPromptHandler,
) : OpenSshProcess, SshProcess by process {
    /**
     * The flow is cold: getErrorOutput is called afresh each time a collector starts.
     */
    override val events: Flow<SshEvent> = flow { emitAll(process.getErrorOutput().toEventFlow()) }
}

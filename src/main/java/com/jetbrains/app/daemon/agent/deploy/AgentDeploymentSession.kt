/*
 * Deploys the agent over an SSH connection and waits for the first decisive line the deployment
 * prints. deployEverything settles Windows versus Unix, starts the script, and launches two
 * coroutines in agentConnectionScope that read stderr and stdout. Each stdout line goes through
 * handleLine, which may serve a download, record the main instance pid, or complete the shared
 * CompletableDeferred with an outcome. The first outcome completed decides whether
 * deployEverything returns the running process or throws. Output keeps being read and logged after
 * that, for as long as the process prints.
 */
package com.jetbrains.app.daemon.agent.deploy

import com.jetbrains.app.daemon.openssh.SshConnection
import com.jetbrains.app.daemon.openssh.SshProcess
import com.jetbrains.app.daemon.openssh.awaitOrKill
import com.jetbrains.app.daemon.ssh.deploy.DeploymentTarget
import com.jetbrains.app.daemon.ssh.deploy.SharedDeployUtil
import com.jetbrains.app.daemon.ssh.deploy.ShouldRedeployException
import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.debug
import com.jetbrains.app.logger.info
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

/**
 * One deployment of the agent over [sshConnection]: finds out the host's system, runs the deployment script there
 * with [variablesToSet], serves the files it asks for through [downloadHandler], and returns the running agent
 * process with what the agent printed about how to reach it. The agent's output is read and logged in
 * [agentConnectionScope] for as long as it runs.
 */
open class AgentDeploymentSession(
    private val useInteractiveSsh: Boolean,
    private val deploymentTarget: DeploymentTarget,
    protected val sshConnection: SshConnection,
    private val agentConnectionScope: CoroutineScope,
    private val variablesToSet: Map<String, String>,
    private val environmentId: String,
    private val logger: Logger,
    private val downloadHandler: AgentDeploymentDownloadRequestHandler,
    private val loggingCallbacks: AgentDeploymentLoggingCallbacks,
) {
    /**
     * Null until deployEverything settles it, so isWindowsHost answers from deploymentTarget
     * before then, which gives false for Auto.
     */
    private var windowsHost: Boolean? = null
    @Volatile private var mainInstancePid: Long = -1

    /** Whether the host runs Windows, known once [deployEverything] has started. */
    fun isWindowsHost(): Boolean = windowsHost ?: (deploymentTarget == DeploymentTarget.Windows)

    /** The process id of the app already running on the host as the agent reported it, or -1. */
    fun mainInstancePid(): Long = mainInstancePid

    private sealed interface Outcome {
        class Started(val details: DaemonConnectionDetails) : Outcome
        object Redeploy : Outcome
        object PowershellCore : Outcome
        class Failed(val cause: Throwable) : Outcome
        class Exited(val exitCode: Int) : Outcome
    }

    /**
     * When the outcome is Started, the process is returned still running, and its output keeps
     * being collected and logged in agentConnectionScope.
     */
    open suspend fun deployEverything(): Pair<SshProcess, DaemonConnectionDetails?> {
        // The cached value means uname runs at most once per session, even if deployEverything is
        // called again.
        val windows = windowsHost ?: when (deploymentTarget) {
            DeploymentTarget.Windows -> true
            DeploymentTarget.NotWindows -> false
            DeploymentTarget.Auto -> detectWindowsHost()
        }.also { windowsHost = it }
        logger.info("Deploying Toolbox Agent for $environmentId to a ${if (windows) "Windows" else "Unix"} host")

        val command = if (windows) {
            SharedDeployUtil.powershellEncodedCommand(ToolboxAgentDeployUtils.windowsScript(variablesToSet))
        } else {
            // sh -s reads its commands from standard input, so the Unix script is fed to the
            // process next rather than passed as an argument.
            arrayOf("sh", "-s")
        }
        val process = sshConnection.executeCommand(command, false, true, useInteractiveSsh)
        if (!windows) process.consumeInput(ToolboxAgentDeployUtils.unixScript(variablesToSet).toByteArray(Charsets.UTF_8))

        val outcome = CompletableDeferred<Outcome>()
        agentConnectionScope.launch {
            process.getErrorOutput().collect { logger.debug(loggingCallbacks.getLogMessagePrefix(environmentId, "stderr") + it) }
        }
        agentConnectionScope.launch {
            // Trimming a trailing carriage return lets CRLF lines from Windows hosts match exact
            // markers such as "REDEPLOY".
            process.getOutput().collect { line -> handleLine(line.trimEnd('\r'), process, windows, outcome) }
            // Reached only after stdout ends. complete does nothing if an outcome was already set,
            // so a later exit never overrides Started.
            outcome.complete(Outcome.Exited(process.awaitFinished()))
        }

        // Suspends until the first outcome is completed. Any outcome completed after it is
        // ignored.
        return when (val result = outcome.await()) {
            is Outcome.Started -> process to result.details
            Outcome.Redeploy -> {
                process.awaitOrKill(10.seconds)
                throw ShouldRedeployException("The Toolbox Agent installation on the host is broken, deploying again")
            }
            Outcome.PowershellCore -> throw DeployExceptions.PowershellCoreNotSupported()
            is Outcome.Failed -> {
                // Only this failure closes the process forcefully before throwing. Exited throws
                // at once, with the SSH errors collected so far.
                process.close(forcefully = true)
                throw DeployExceptions.UploadError(result.cause)
            }
            is Outcome.Exited -> throw DeployAgentFailed(process.errors.value, result.exitCode)
        }
    }

    private suspend fun handleLine(line: String, process: SshProcess, windows: Boolean, outcome: CompletableDeferred<Outcome>) {
        when {
            line.startsWith(DOWNLOAD_FILE) -> {
                // For "DOWNLOAD FILE u /tmp/a b" the url is "u" and remotePath is "/tmp/a b". A
                // line with no second space yields an empty remotePath.
                val (url, remotePath) = line.removePrefix(DOWNLOAD_FILE).split(' ', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
                try {
                    downloadHandler.handleDownloadRequest(url, remotePath, sshConnection, process, windows)
                } catch (e: Exception) {
                    // Cancellation is rethrown so a cancelled scope stops collecting instead of
                    // being reported as an upload failure.
                    if (e is kotlinx.coroutines.CancellationException) throw e
                    outcome.complete(Outcome.Failed(e))
                }
            }
            line.startsWith(CONNECTION_DETAILS) -> try {
                outcome.complete(Outcome.Started(json.decodeFromString<DaemonConnectionDetails>(line.removePrefix(CONNECTION_DETAILS))))
            } catch (e: Exception) {
                outcome.complete(Outcome.Failed(e))
            }
            // For "MAIN INSTANCE PID 42 " the pid becomes 42. Text that does not parse as a number
            // sets -1.
            line.startsWith(MAIN_INSTANCE_PID) -> mainInstancePid = line.removePrefix(MAIN_INSTANCE_PID).trim().toLongOrNull() ?: -1
            line == "REDEPLOY" -> outcome.complete(Outcome.Redeploy)
            line == "POWERSHELL CORE" -> outcome.complete(Outcome.PowershellCore)
            // Marker lines are matched first, so they are never logged. Any other line is logged
            // with the prefix unless the callback has already logged it as a structured record.
            !loggingCallbacks.tryLogFromStructuredLoggingOutput(line, environmentId) ->
                logger.info(loggingCallbacks.getLogMessagePrefix(environmentId, "AgentDeploymentSession") + line)
        }
    }

    /** A host whose shell knows no `uname` is taken for Windows. */
    private suspend fun detectWindowsHost(): Boolean {
        val process = sshConnection.executeCommand(arrayOf("uname", "-s"), false, false, false)
        val output = process.getOutput().toList()
        val exitCode = process.awaitOrKill(30.seconds)
        logger.debug("uname -s on the host: exit code $exitCode, output $output")
        // A nonzero exit code, or output that is only blank lines, counts as Windows.
        return exitCode != 0 || output.none { it.isNotBlank() }
    }

    private companion object {
        const val DOWNLOAD_FILE = "DOWNLOAD FILE "
        const val CONNECTION_DETAILS = "CONNECTION DETAILS "
        const val MAIN_INSTANCE_PID = "MAIN INSTANCE PID "
        /**
         * ignoreUnknownKeys lets the agent add fields to its connection details without breaking
         * decoding here.
         */
        val json = Json { ignoreUnknownKeys = true }
    }
}

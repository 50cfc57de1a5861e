package com.jetbrains.app.daemon.agent.deploy

import com.jetbrains.app.daemon.openssh.SshConnection
import com.jetbrains.app.daemon.openssh.SshError
import com.jetbrains.app.daemon.openssh.SshProcess
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Where the agent listens for one of its servers, as the agent reports it. */
@Serializable
sealed class DaemonListenOn {
    @Serializable @SerialName("uds")
    data class Uds(val path: String) : DaemonListenOn()

    @Serializable @SerialName("tcp")
    data class Tcp(val address: String, val port: Int) : DaemonListenOn()

    @Serializable @SerialName("udp")
    data class Udp(val address: String, val port: Int) : DaemonListenOn()
}

/** What a started agent prints about itself: its RPC and REST servers and the token they ask for. */
@Serializable
data class DaemonConnectionDetails(
    val rpcListenOn: DaemonListenOn,
    val restListenOn: DaemonListenOn? = null,
    val authToken: String,
)

/** Serves a file that the deployment script asks for, then tells the script it is there. */
interface AgentDeploymentDownloadRequestHandler {
    suspend fun handleDownloadRequest(url: String, remotePath: String, sshConnection: SshConnection, command: SshProcess, isWindowsHost: Boolean)
}

/** How the program logs the output of the agent. */
interface AgentDeploymentLoggingCallbacks {
    /** True when [line] was a structured log record of the agent and has been logged. */
    fun tryLogFromStructuredLoggingOutput(line: String, environmentId: String): Boolean
    fun getLogMessagePrefix(environmentId: String, className: String): String
}

/** The deployment script or the agent ended with [exitCode] before the agent was reachable. */
class DeployAgentFailed(val sshErrors: List<SshError>, val exitCode: Int?) :
    Exception("Toolbox Agent deployment failed with exit code $exitCode${if (sshErrors.isEmpty()) "" else ", SSH errors: $sshErrors"}")

object DeployExceptions {
    class UploadError(cause: Throwable) : Exception("Failed to upload a file to the host", cause)
    class PowershellCoreNotSupported : Exception("The host's PowerShell is PowerShell Core, which the deployment does not support")
}

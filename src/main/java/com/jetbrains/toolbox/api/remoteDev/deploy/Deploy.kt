package com.jetbrains.toolbox.api.remoteDev.deploy

import com.jetbrains.toolbox.api.core.Arch
import com.jetbrains.toolbox.api.core.OS
import java.net.URI
import java.nio.file.Path

/** The system that the agent is built for. */
enum class DeploymentTarget { AUTO, WINDOWS, MACOS, LINUX }

/** How the agent is deployed over SSH. */
data class DeploymentSettings(
    val deploymentTarget: DeploymentTarget? = null,
    val useInteractiveSsh: Boolean = false,
    /** A path of the remote command-line tool to use instead of the one deployed. */
    val tbcliLocationOverride: String? = null,
)

/** Where to fetch a distribution, and its SHA-256 checksum. */
data class DistributionInfo(val uri: URI, val sha256: String?)

/** The agent and runtime builds for each remote system. */
interface AgentDistributionProvider {
    suspend fun getAgentDistribution(os: OS, arch: Arch, jreIncluded: Boolean): DistributionInfo?
    suspend fun getJreDistribution(os: OS, arch: Arch): DistributionInfo?
    suspend fun getAgentBuild(os: OS, arch: Arch): String
}

/** Adds a plugin's own files to the logs that the user collects. */
interface DiagnosticInfoCollector {
    suspend fun collectAdditionalDiagnostics(logsRootFolder: Path)
}

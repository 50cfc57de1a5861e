/*
 * Translates OS, CPU architecture, distribution info, deployment target and listen addresses
 * between the Toolbox API types and the daemon module's types. The AgentDistributionProvider
 * adapter builds on the enum mappings: each call converts daemon Os and CpuArch down to API
 * values, asks the wrapped provider, then converts the result back. All functions are stateless.
 */
package com.jetbrains.toolbox.gateway.deploy

import com.jetbrains.app.daemon.agent.deploy.DaemonAgentDistributionProvider
import com.jetbrains.app.daemon.agent.deploy.DaemonConnectionDetails
import com.jetbrains.app.daemon.agent.deploy.DaemonDistributionInfo
import com.jetbrains.app.daemon.agent.deploy.DaemonListenOn
import com.jetbrains.app.daemon.ssh.deploy.DeploymentTarget
import com.jetbrains.app.os.CpuArch
import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.agent.ConnectionDetails
import com.jetbrains.toolbox.agent.ListenOn
import com.jetbrains.toolbox.api.core.Arch
import com.jetbrains.toolbox.api.core.OS
import com.jetbrains.toolbox.api.remoteDev.deploy.AgentDistributionProvider
import com.jetbrains.toolbox.api.remoteDev.deploy.DistributionInfo

/**
 * Conversions between Toolbox [agent API][com.jetbrains.toolbox.api.remoteDev.deploy.AgentDistributionProvider] types and
 * their [com.jetbrains.app.daemon]-module counterparts.
 */

fun OS.toOs() = when (this) {
    OS.Linux -> Os.Linux
    OS.MacOS -> Os.Mac
    OS.Windows -> Os.Windows
}

/**
 * Inverse of toOs, so Linux, Mac and Windows each round-trip to the same value.
 */
fun Os.toApiOs() = when (this) {
    Os.Linux -> OS.Linux
    Os.Mac -> OS.MacOS
    Os.Windows -> OS.Windows
}

fun Arch.toCpuArch() = when (this) {
    Arch.X64 -> CpuArch.X86_64
    Arch.ARM64 -> CpuArch.ARM64
}

fun CpuArch.toApiArch() = when (this) {
    CpuArch.X86_64 -> Arch.X64
    CpuArch.ARM64 -> Arch.ARM64
}

fun DaemonDistributionInfo.toInfo() = DistributionInfo(uri, sha256)

fun DistributionInfo.toDaemon() = DaemonDistributionInfo(uri, sha256)

/**
 * Null and AUTO both give Auto; every value other than AUTO, null and WINDOWS takes the else
 * branch and becomes NotWindows.
 */
fun com.jetbrains.toolbox.api.remoteDev.deploy.DeploymentTarget?.toDaemon() = when (this) {
    com.jetbrains.toolbox.api.remoteDev.deploy.DeploymentTarget.AUTO, null -> DeploymentTarget.Auto
    com.jetbrains.toolbox.api.remoteDev.deploy.DeploymentTarget.WINDOWS -> DeploymentTarget.Windows
    else -> DeploymentTarget.NotWindows
}

/**
 * The when has no else, so it must cover every DaemonListenOn subtype; each case copies its fields
 * into the same-named ListenOn variant.
 */
private fun DaemonListenOn.toListenOn():ListenOn {
    return when (this){
        is DaemonListenOn.Uds -> ListenOn.Uds(path = path)
        is DaemonListenOn.Tcp -> ListenOn.Tcp(address = address ,port = port)
        is DaemonListenOn.Udp -> ListenOn.Udp(address = address ,port = port)
    }
}

/**
 * rpcListenOn is always converted, a null restListenOn stays null through the safe call, and
 * authToken is copied as is.
 */
fun DaemonConnectionDetails.toConnectionDetails() =
    ConnectionDetails(
        rpcListenOn = rpcListenOn.toListenOn(),
        restListenOn = restListenOn?.toListenOn(),
        authToken = authToken,
    )

/**
 * Returns a new wrapper on each call that holds the receiver and delegates every method to it.
 */
fun AgentDistributionProvider.toDaemon() = object : DaemonAgentDistributionProvider {
    override suspend fun getAgentDistribution(os: Os, arch: CpuArch, jreIncluded: Boolean): DaemonDistributionInfo? {
        // A null from the wrapped provider stays null rather than being replaced.
        return getAgentDistribution(os.toApiOs(), arch.toApiArch(), jreIncluded)?.toDaemon()
    }

    override suspend fun getJreDistribution(os: Os, arch: CpuArch): DaemonDistributionInfo? {
        return getJreDistribution(os.toApiOs(), arch.toApiArch())?.toDaemon()
    }

    override suspend fun getAgentBuild(os: Os, arch: CpuArch): String {
        return getAgentBuild(os.toApiOs(), arch.toApiArch())
    }
}

package com.jetbrains.app.daemon.agent.deploy

import com.jetbrains.app.os.CpuArch
import com.jetbrains.app.os.Os
import java.net.URI

/** Where to fetch a distribution, and its SHA-256 checksum when known. */
data class DaemonDistributionInfo(val uri: URI, val sha256: String?)

/** The agent builds (and runtimes) for each system the agent may be deployed to. */
interface DaemonAgentDistributionProvider {
    suspend fun getAgentDistribution(os: Os, arch: CpuArch, jreIncluded: Boolean): DaemonDistributionInfo?
    suspend fun getJreDistribution(os: Os, arch: CpuArch): DaemonDistributionInfo?
    suspend fun getAgentBuild(os: Os, arch: CpuArch): String
}

/** The key of a system in distribution file names and in the deployment script. */
fun Os.distributionKey(): String = when (this) {
    Os.Linux -> "linux"
    Os.Mac -> "macos"
    Os.Windows -> "windows"
}

fun CpuArch.distributionKey(): String = when (this) {
    CpuArch.X86_64 -> "x86_64"
    CpuArch.ARM64 -> "aarch64"
}

/** Where agent builds are published; the setting "toolbox.agent.distribution.url" points it elsewhere. */
internal val agentDistributionBaseUrl: String
    get() = (System.getProperty("toolbox.agent.distribution.url") ?: "https://download.example/toolbox-agent").trimEnd('/')

/**
 * The runtime the agent needs where its archive has none: at least [minimalMajor]. Its archive lies beside the
 * agent builds; no checksum is published for it, so the host checks none.
 */
class JbrDistributionProvider {
    val minimalMajor: Int = 21

    suspend fun getJbrDistribution(os: Os, arch: CpuArch): DaemonDistributionInfo? =
        DaemonDistributionInfo(URI("$agentDistributionBaseUrl/jbr/jbr-$minimalMajor-${os.distributionKey()}-${arch.distributionKey()}.tar.gz"), null)
}

/** The published agent builds: each archive has a ".sha256" file beside it that names its checksum. */
object DownloadableToolboxAgentDistributionUtils {
    /** The build is not published for the system asked for. */
    class AgentNotFoundException : Exception("Toolbox Agent build not found")

    fun archiveUrl(build: String, os: Os, arch: CpuArch, jreIncluded: Boolean): String =
        "$agentDistributionBaseUrl/$build/toolbox-agent-$build-${os.distributionKey()}-${arch.distributionKey()}${if (jreIncluded) "" else "-nojre"}.tar.gz"

    /**
     * Fetches the checksum file of the archive through [fetch]; null when the build is not published
     * ([AgentNotFoundException]), any other failure is thrown.
     */
    suspend fun resolveDownloadableClient(
        build: String,
        os: Os,
        arch: CpuArch,
        jreIncluded: Boolean,
        fetch: suspend (url: String) -> Result<String>,
    ): DaemonDistributionInfo? {
        val url = archiveUrl(build, os, arch, jreIncluded)
        val text = fetch("$url.sha256").getOrElse { if (it is AgentNotFoundException) return null else throw it }
        val sha256 = text.trim().substringBefore(' ').lowercase()
        check(sha256.matches(Regex("[0-9a-f]{64}"))) { "Malformed checksum of $url: '$text'" }
        return DaemonDistributionInfo(URI(url), sha256)
    }
}

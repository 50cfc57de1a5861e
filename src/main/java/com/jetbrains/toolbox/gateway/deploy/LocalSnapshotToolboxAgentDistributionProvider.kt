/*
 * Uses a local Bazel runfile archive, picked by OS and architecture, as the Toolbox agent
 * distribution. The result is the file URI together with the archive's SHA-256. That same hash
 * also serves as the agent build identifier, so each call to getAgentDistribution or getAgentBuild
 * re-checks the file and hashes it again. If the archive is missing, check throws
 * IllegalStateException instead of returning null.
 */
package com.jetbrains.toolbox.gateway.deploy

import com.jetbrains.app.bazel.util.BazelRuntimeDeps
import com.jetbrains.app.daemon.agent.deploy.JbrDistributionProvider
import com.jetbrains.toolbox.api.core.Arch
import com.jetbrains.toolbox.api.core.OS
import com.jetbrains.toolbox.api.remoteDev.deploy.AgentDistributionProvider
import com.jetbrains.toolbox.api.remoteDev.deploy.DistributionInfo
import com.jetbrains.toolbox.common.security.sha256
import okio.FileSystem
import okio.Path.Companion.toOkioPath
import org.tinylog.kotlin.Logger

/**
 * Remote Dev: the Toolbox-Agent distribution is taken from a locally built Bazel runfile and
 * handed over as a local file, with no remote fetch. The JBR runtime is still resolved through
 * the [JbrDistributionProvider].
 */
class LocalSnapshotToolboxAgentDistributionProvider(
  private val jbrDistributionProvider: JbrDistributionProvider,
  private val fileSystem: FileSystem,
) : AgentDistributionProvider {

  override suspend fun getAgentDistribution(os: OS, arch: Arch, jreIncluded: Boolean): DistributionInfo? = resolveLocallyBuiltClient(os, arch, jreIncluded)

  private fun resolveLocallyBuiltClient(os: OS, arch: Arch, jreIncluded: Boolean): DistributionInfo {
    // For example, Linux on X64 gives dist_cli_nojre_linux_x86_64.tar.gz under
    // _main/toolbox/cli/distribution.
    val rloc = "_main/toolbox/cli/distribution/dist_cli_nojre_${os.bazelKey()}_${arch.bazelKey()}.tar.gz"
    val path = BazelRuntimeDeps.resolveRunfilePath(rloc)
    val local = path.toOkioPath()
    check(fileSystem.exists(local)) {
      "Locally built Toolbox-Agent missing at '$local' (rlocationpath '$rloc'). " +
        "Remote Dev requires the 'Toolbox: Run (Remote Dev)' run configuration " +
        "(target //toolbox/app/bazel:run_app_remote_dev)."
    }

    // The hex digest covers the whole archive, so a rebuilt archive gets a new hash.
    val sha256 = fileSystem.sha256(local).toHexString()
    val result = DistributionInfo(local.toNioPath().toUri(), sha256)
    Logger.debug("Resolved agent distribution: $result")
    return result
  }

  override suspend fun getJreDistribution(os: OS, arch: Arch) = jbrDistributionProvider.getJbrDistribution(os.toOs(), arch.toCpuArch())?.toInfo()

  /**
   * The build id is the archive hash, so rebuilding the agent changes the reported build. The
   * non-null assertion relies on the hash set in resolveLocallyBuiltClient.
   */
  override suspend fun getAgentBuild(os: OS, arch: Arch): String = resolveLocallyBuiltClient(os, arch, jreIncluded = false).sha256!!

  suspend fun getMinimalJreMajor(os: OS, arch: Arch) = jbrDistributionProvider.minimalMajor
}

/**
 * This maps each OS to the Bazel platform token used in the archive name.
 */
private fun OS.bazelKey() = when (this) {
  OS.Linux -> "linux"; OS.Windows -> "windows"; OS.MacOS -> "macos"
}

/**
 * For example, ARM64 maps to aarch64, the token used in the archive name.
 */
private fun Arch.bazelKey() = when (this) {
  Arch.X64 -> "x86_64"; Arch.ARM64 -> "aarch64"
}

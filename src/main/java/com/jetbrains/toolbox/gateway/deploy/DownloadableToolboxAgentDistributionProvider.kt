/*
 * Resolves the Toolbox agent and JRE distributions for a remote deploy. The agent is looked up for
 * the configured build number through a callback that fetches a URL and reports the outcome as a
 * Kotlin Result; the JRE comes from the injected JbrDistributionProvider. In offline mode no agent
 * is resolved. When no agent is found, the optional snackbar reports the unavailable build.
 */
package com.jetbrains.toolbox.gateway.deploy

import com.jetbrains.app.daemon.agent.deploy.DownloadableToolboxAgentDistributionUtils
import com.jetbrains.app.daemon.agent.deploy.JbrDistributionProvider
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.api.core.Arch
import com.jetbrains.toolbox.api.core.OS
import com.jetbrains.toolbox.api.remoteDev.deploy.AgentDistributionProvider
import com.jetbrains.toolbox.api.remoteDev.deploy.DistributionInfo
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.network.DownloadResult
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import org.tinylog.kotlin.Logger

internal open class DownloadableToolboxAgentDistributionProvider(
    private val downloadManager: DownloadManager,
    private val snackbarManager: SnackbarManager? = null,
    private val buildNumber: BuildNumber = Build.buildNumber,
    private val jbrDistributionProvider: JbrDistributionProvider,
    private val isOfflineMode: Boolean = false,
) : AgentDistributionProvider {

  override suspend fun getAgentDistribution(
      os: OS,
      arch: Arch,
      jreIncluded: Boolean,
  ): DistributionInfo? {
    // This returns before any download session is opened, so callers get null and no snackbar is
    // shown.
    if (isOfflineMode) return null

    val distributionInfo =
        DownloadableToolboxAgentDistributionUtils.resolveDownloadableClient(
            buildNumber.value,
            os.toOs(),
            arch.toCpuArch(),
            jreIncluded,
        ) { url ->
          val session = downloadManager.createSession()
          val (result, bytes) = session.getAsync(url, 1_000_000L)
          // The body is decoded as UTF-8 before the status check, but the text is only returned
          // when the request succeeds.
          val text = bytes.toString(Charsets.UTF_8)
          if (result.isSuccessful) {
            Result.success(text)
          } else if (result is DownloadResult.Failed && result.code == 404) {
            Result.failure(DownloadableToolboxAgentDistributionUtils.AgentNotFoundException())
          } else {
            // Error and Cancelled results get fixed messages; any other unsuccessful result falls
            // back to its toString.
            val message =
                when (result) {
                  is DownloadResult.Error -> "Request failed: ${result.error}"
                  is DownloadResult.Cancelled -> "Request has been cancelled"
                  else -> result.toString()
                }
            Result.failure(Exception(message))
          }
        }

    if (distributionInfo == null) {
      // The snackbar is optional, so without one a missing build is reported only through the null
      // return.
      snackbarManager?.toolboxAgentBuildUnavailable(buildNumber.value)
    } else {
      Logger.debug("Resolved agent distribution: $distributionInfo")
    }
    return distributionInfo?.toInfo()
  }

  override suspend fun getJreDistribution(os: OS, arch: Arch) =
      jbrDistributionProvider.getJbrDistribution(os.toOs(), arch.toCpuArch())?.toInfo()

  /**
   * The build is the configured build number, whatever the OS and architecture.
   */
  override suspend fun getAgentBuild(os: OS, arch: Arch): String = buildNumber.value

  open suspend fun getMinimalJreMajor(os: OS, arch: Arch) = jbrDistributionProvider.minimalMajor
}

/*
 * Deploys the Toolbox agent to a remote host over SSH and turns deployment failures into
 * user-facing errors. The companion create prepares the variables to set and the candidate
 * download URLs, then builds a session that passes them, with a download handler and logging
 * callbacks, to the base AgentDeploymentSession. deployEverything runs the base deployment and
 * maps its exceptions: upload and PowerShell Core errors map directly, while a DeployAgentFailed
 * is first checked for SSH validation failures and otherwise classified by exit code. For two exit
 * codes the resulting error carries a deferred action that kills a Toolbox process on the host
 * over the same SSH connection.
 */
package com.jetbrains.toolbox.gateway.deploy.ssh

import com.jetbrains.app.daemon.agent.deploy.AgentDeploymentSession
import com.jetbrains.app.daemon.agent.deploy.DaemonConnectionDetails
import com.jetbrains.app.daemon.agent.deploy.DeployAgentFailed
import com.jetbrains.app.daemon.agent.deploy.DeployExceptions
import com.jetbrains.app.daemon.agent.deploy.ToolboxAgentDeployUtils
import com.jetbrains.app.daemon.openssh.awaitOrKill
import com.jetbrains.app.daemon.openssh.SshConnection
import com.jetbrains.app.daemon.openssh.SshError
import com.jetbrains.app.daemon.openssh.SshProcess
import com.jetbrains.toolbox.api.remoteDev.deploy.AgentDistributionProvider
import com.jetbrains.toolbox.api.remoteDev.deploy.DeploymentSettings
import com.jetbrains.toolbox.api.remoteDev.states.EnvironmentDescription
import com.jetbrains.toolbox.gateway.deploy.toDaemon
import com.jetbrains.toolbox.gateway.error.ConnectionError
import com.jetbrains.toolbox.gateway.error.DeployError
import com.jetbrains.toolbox.gateway.ssh.SshUtil
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.network.DownloadManager
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.toList
import okio.FileSystem
import org.tinylog.kotlin.Logger

/**
 * Constructor parameters are only forwarded to the base class; the download handler is built here
 * from the file system, distribution provider, download manager, description state, URL map and
 * logger, so it uses the same logger as the session.
 */
class SshToolboxAgentDeploymentSession(
  fileSystem: FileSystem,
  agentDistributionProvider: AgentDistributionProvider,
  downloadManager: DownloadManager,
  sshConnection: SshConnection,
  deploymentSettings: DeploymentSettings,
  agentConnectionScope: CoroutineScope,
  descriptionState: MutableStateFlow<EnvironmentDescription>,
  environmentId: String,
  variablesToSet: Map<String, String>,
  possibleUrlsToDownload: Map<String, String>,
  logger: AppLoggerBridge = AppLoggerBridge()
) : AgentDeploymentSession(
  useInteractiveSsh = deploymentSettings.useInteractiveSsh,
  deploymentTarget = deploymentSettings.deploymentTarget.toDaemon(),
  sshConnection = sshConnection,
  agentConnectionScope = agentConnectionScope,
  variablesToSet = variablesToSet,
  environmentId = environmentId,
  logger = logger,
  downloadHandler = SshToolboxAgentDeploymentDownloadRequestHandler(
    fileSystem, agentDistributionProvider, downloadManager, descriptionState, possibleUrlsToDownload, logger
  ),
  loggingCallbacks = SshToolboxAgentDeploymentLoggingCallbacks
) {
  companion object {
    /**
     * Builds a session in two steps: prepareVariablesToSet computes the variables and possible
     * download URLs from the distribution provider and settings, with forcefulDeploy passed as
     * forceToOverride, and the result goes to the constructor, which uses the default logger.
     */
    suspend fun create(
      fileSystem: FileSystem,
      agentDistributionProvider: AgentDistributionProvider,
      downloadManager: DownloadManager,
      expectedFreeDiskSpaceMB: Int,
      isOfflineMode: Boolean,
      sshConnection: SshConnection,
      deploymentSettings: DeploymentSettings,
      agentConnectionScope: CoroutineScope,
      descriptionState: MutableStateFlow<EnvironmentDescription>,
      environmentId: String,
      forcefulDeploy: Boolean,
    ): SshToolboxAgentDeploymentSession {
      val (variablesToSet, possibleUrlsToDownload) = ToolboxAgentDeployUtils
        .prepareVariablesToSet(
          agentDistributionProvider.toDaemon(),
          forceToOverride = forcefulDeploy,
          tbcliLocationOverride = deploymentSettings.tbcliLocationOverride,
          isOfflineMode = isOfflineMode,
          expectedFreeDiskSpaceMB = expectedFreeDiskSpaceMB,
        )

      return SshToolboxAgentDeploymentSession(
        fileSystem,
        agentDistributionProvider,
        downloadManager,
        sshConnection,
        deploymentSettings,
        agentConnectionScope,
        descriptionState,
        environmentId,
        variablesToSet,
        possibleUrlsToDownload
      )
    }
  }

  override suspend fun deployEverything(): Pair<SshProcess, DaemonConnectionDetails?> =
    try {
      super.deployEverything()
    } catch (e: DeployExceptions.UploadError) {
      throw DeployError.UploadError()
    } catch (e: DeployExceptions.PowershellCoreNotSupported) {
      throw DeployError.PowershellCoreNotSupported()
    } catch (e: DeployAgentFailed) {
      // SSH validation failures take priority; only when none are found does the exit code decide
      // the error.
      throw errorFromProvider(e.sshErrors) ?: errorFromExitCode(e.exitCode)
    }

  /**
   * Returns null when the SSH errors yield no validation failures, which lets the caller fall back
   * to the exit code.
   */
  private fun errorFromProvider(sshErrors: List<SshError>): Throwable? {
    val failures = with(SshUtil) { sshErrors.toSshValidationFailures() }
    return if (failures.isNotEmpty()) {
      ConnectionError.fromSshValidationFailure(failures.toList())
    } else {
      null
    }
  }

  /**
   * Codes not listed here, including a null exit code, are logged and become a generic
   * SshDeployFailed.
   */
  private fun errorFromExitCode(exitCode: Int?): DeployError {
    return when (exitCode) {
      82 -> DeployError.NoDiskSpace()
      83 -> DeployError.DownloadError()
      84 -> DeployError.LaunchError("toolbox-cli")
      85 -> DeployError.SelfCheckError()
      86 -> DeployError.JavaIsMissingError("21")
      // When mainInstancePid returns -1 the error gets no kill action; otherwise it carries one
      // bound to that pid, so pid 4242 yields a lambda that kills 4242 when invoked.
      54 -> DeployError.ToolboxAppRunning(mainInstancePid().takeIf { it != -1L }?.let { killToolboxAction(it) })
      55 -> DeployError.MalformedCliResponse(mainInstancePid().takeIf { it != -1L }?.let { killToolboxAction(it) })
      87 -> DeployError.UnsupportedOSError()
      88 -> DeployError.UntarError()
      89 -> DeployError.TarMissing()
      90 -> DeployError.DownloadError(trl("Toolbox Agent distribution is not available"))
      else -> {
        Logger.warn("Unexpected SSH deployment exit code: $exitCode")
        DeployError.SshDeployFailed()
      }
    }
  }

  /**
   * Returns a suspend lambda, so nothing runs on the host until the caller invokes it; the result
   * is true only when the kill command exits with code 0 within the timeout.
   */
  private fun killToolboxAction(pid: Long): suspend () -> Boolean = {
    val cmd = if (isWindowsHost()) {
      arrayOf("taskkill.exe", "/F", "/PID $pid")
    } else {
      arrayOf("kill", "-KILL", pid.toString())
    }
    val killProcess = sshConnection.executeCommand(*cmd)
    // Give the kill command up to 10 seconds to finish
    val killedCorrectly = killProcess.awaitOrKill(10.seconds) == 0
    val out = killProcess.getOutput().toList().joinToString("\n")
    val err = killProcess.getErrorOutput().toList().joinToString("\n")
    if (!killedCorrectly) {
      // Output and error streams are collected after the wait only to be included in this warning.
      Logger.warn("Failed to kill Toolbox at PID '$pid'. Output: $out\n Error: $err")
    }
    killedCorrectly
  }
}

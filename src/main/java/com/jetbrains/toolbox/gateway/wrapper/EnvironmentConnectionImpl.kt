/*
 * Connects to a remote development environment and returns either its RPC-backed interfaces or a
 * request to redeploy the agent. connectImpl times getRpcClient, which picks a path by the kind of
 * contents view. An agent-connection view hands over a connection handle directly, while an SSH
 * view first opens an SSH session and deploys the agent. Both paths then go through
 * handleAgentConnection and establishRpcConnection. Those tie the handle's cleanup, the
 * transport-statistics collector and the RPC client to environmentConnectionScope. Failures are
 * classified into a span event and a usage counter, and some handshake failures are turned into
 * ConnectionResult.Redeploy instead of being rethrown.
 */
package com.jetbrains.toolbox.gateway.wrapper

import com.jetbrains.app.daemon.openssh.SshException
import com.jetbrains.app.os.CpuArch
import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.api.remoteDev.connection.AgentConnectionHandle
import com.jetbrains.toolbox.api.remoteDev.connection.HostTunnelConnector
import com.jetbrains.toolbox.api.remoteDev.deploy.DeploymentTarget
import com.jetbrains.toolbox.api.remoteDev.environments.AgentConnectionBasedEnvironmentContentsView
import com.jetbrains.toolbox.api.remoteDev.environments.EnvironmentContentsView
import com.jetbrains.toolbox.api.remoteDev.environments.ManualEnvironmentContentsView
import com.jetbrains.toolbox.api.remoteDev.environments.SshEnvironmentContentsView
import com.jetbrains.toolbox.api.remoteDev.states.EnvironmentDescription
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums.CpuArchitectureType
import com.jetbrains.toolbox.fus.FusEnums.OSType
import com.jetbrains.toolbox.fus.FusEnums.RemoteDevConnectionType
import com.jetbrains.toolbox.fus.FusEnums.RemoteDevEnvironmentConnectionError
import com.jetbrains.toolbox.gateway.CONNECTION_FAILED_REASON_KEY
import com.jetbrains.toolbox.gateway.DevEnvironment
import com.jetbrains.toolbox.gateway.DevEnvironmentFeature
import com.jetbrains.toolbox.gateway.ENVIRONMENT_ID_KEY
import com.jetbrains.toolbox.gateway.PROVIDER_ID_KEY
import com.jetbrains.toolbox.gateway.RawInterfacesFactory
import com.jetbrains.toolbox.gateway.RpcError
import com.jetbrains.toolbox.gateway.deploy.DeployProcess
import com.jetbrains.toolbox.gateway.error.ConnectionError
import com.jetbrains.toolbox.gateway.error.DeployError
import com.jetbrains.toolbox.gateway.fusId
import com.jetbrains.toolbox.gateway.ssh.SshClient
import com.jetbrains.toolbox.gateway.states.AgentState
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.platform.telemetry.SpanDataSink
import com.jetbrains.toolbox.platform.telemetry.invoke
import com.jetbrains.toolbox.platform.telemetry.span
import com.jetbrains.toolbox.rpc.RemoteToolboxClientFactory
import com.jetbrains.toolbox.rpc.RpcConnectionResult
import com.jetbrains.toolbox.rpc.ToolboxKrpcClient
import com.jetbrains.toolbox.rpc.TransportStatistics
import com.jetbrains.toolbox.rpc.model.HandshakeResult

import java.util.concurrent.CancellationException

import kotlin.time.TimeSource
import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.tinylog.kotlin.Logger

/**
 * The redeploy flag is used in two ways. It forces a fresh agent deployment (forcefulDeploy,
 * getAgentConnectionHandle). It also makes every failure rethrow, so a failing redeploy attempt
 * never produces yet another Redeploy result.
 */
class EnvironmentConnectionImpl(
  devEnvironment: DevEnvironment,
  private val devEnvironmentFeatures: List<DevEnvironmentFeature>,
  private val contentsView: EnvironmentContentsView,
  private val agentState: MutableStateFlow<AgentState>,
  private val descriptionState: MutableStateFlow<EnvironmentDescription>,
  private val forcedDeployTarget: DeploymentTarget,
  private val redeploy: Boolean,
  private val outerScope: CoroutineScope,
  private val deployProcess: DeployProcess,
  private val clientFactory: RemoteToolboxClientFactory,
  private val rawInterfacesFactory: RawInterfacesFactory,
  private val statisticsManager: StatisticsManager,
  private val sshClient: SshClient,
) : AbstractEnvironmentConnection(
  devEnvironment,
  agentState,
  descriptionState,
  outerScope
) {
  /**
   * Stays null until the remote process reports its first statistics; after that, the collector
   * launched in establishRpcConnection overwrites it with each new value.
   */
  private val transportStatsFlowSource: MutableStateFlow<TransportStatistics?> = MutableStateFlow(null)
  /**
   * Exposes the same flow instance as the private source, so the value written by the collector is
   * what readers of transportStats observe.
   */
  override val transportStats: MutableStateFlow<TransportStatistics?> = transportStatsFlowSource

  /**
   * Recomputed on each read from the contents view type. The agent-connection check comes first,
   * so a view implementing both traits reports AGENT_CONNECTION; views of any other type report
   * UNKNOWN.
   */
  private val fusConnectionType: RemoteDevConnectionType
    get() =
      when (contentsView) {
        is AgentConnectionBasedEnvironmentContentsView ->
          RemoteDevConnectionType.AGENT_CONNECTION

        is SshEnvironmentContentsView -> RemoteDevConnectionType.SSH
        else -> RemoteDevConnectionType.UNKNOWN
      }

  /**
   * Maps a failure to one error category and records it twice: as a span event and as a usage
   * counter. The first matching branch of the when wins, and anything unrecognised falls back to
   * UNSPECIFIED.
   */
  private fun logConnectionFailure(sink: SpanDataSink, ex: Throwable){
    val errorReportType = when (ex) {
      is ConnectionError.CompositeError -> {
        // A composite is reported through its parts, so a composite holding three errors yields
        // three events and three counters; the early return means no entry is made for the
        // composite itself.
        ex.errors.forEach { logConnectionFailure(sink, it) }
        return
      }
      is DeployError.DeployTimeout -> RemoteDevEnvironmentConnectionError.TIMEOUT
      is DeployError.UntarError -> RemoteDevEnvironmentConnectionError.AGENT_UNTAR_ISSUE
      is DeployError.UploadError -> RemoteDevEnvironmentConnectionError.AGENT_UPLOAD_ISSUE
      is DeployError.DownloadError -> RemoteDevEnvironmentConnectionError.AGENT_DOWNLOAD_ISSUE
      is DeployError.JavaIsMissingError -> RemoteDevEnvironmentConnectionError.JAVA_MISSING
      is DeployError.LaunchError -> RemoteDevEnvironmentConnectionError.AGENT_LAUNCH_ISSUE
      is DeployError.SshDeployFailed -> RemoteDevEnvironmentConnectionError.SSH_GENERIC_ISSUE
      is DeployError.NoDiskSpace -> RemoteDevEnvironmentConnectionError.NO_DISK_SPACE
      is DeployError.SelfCheckError -> RemoteDevEnvironmentConnectionError.AGENT_SELF_CHECK_FAILED
      is ConnectionError.ConnectionRefused -> RemoteDevEnvironmentConnectionError.CONNECTION_REFUSED
      is ConnectionError.ConnectionTimeout -> RemoteDevEnvironmentConnectionError.CONNECTION_TIMEOUT
      is ConnectionError.AuthenticationError -> RemoteDevEnvironmentConnectionError.SSH_AUTH_ISSUE
      is ConnectionError.HostUnreachable -> RemoteDevEnvironmentConnectionError.HOST_UNREACHABLE
      is ConnectionError.UnresolvedHostname -> RemoteDevEnvironmentConnectionError.UNRESOLVED_HOSTNAME
      is ConnectionError.TooWidePermissions -> RemoteDevEnvironmentConnectionError.SSH_TOO_WIDE_PERMISSIONS
      is ConnectionError.InaccessibleFile -> RemoteDevEnvironmentConnectionError.SSH_INACCESSIBLE_FILE
      is ConnectionError.HostKeyVerificationFailed -> RemoteDevEnvironmentConnectionError.SSH_HOST_KEY_VERIFICATION_FAILED
      is ConnectionError.NonZeroExitCode -> RemoteDevEnvironmentConnectionError.SSH_GENERIC_ISSUE
      is ConnectionError.SshAgentConflict -> RemoteDevEnvironmentConnectionError.SSH_AGENT_CONFLICT
      is RpcError.HandshakeFailed -> RemoteDevEnvironmentConnectionError.INCOMPATIBLE_AGENT
      is CancellationException -> RemoteDevEnvironmentConnectionError.CANCELLED
      else -> RemoteDevEnvironmentConnectionError.UNSPECIFIED
    }

    sink.event("connection.failed") {
      CONNECTION_FAILED_REASON_KEY(errorReportType.name)
    }

    // Tags the counter with the provider's fusId, the environment id, the category and the
    // connection type, so the same failure can be grouped by transport.
    statisticsManager.logger.logVararg(Fus.Counters.RemoteDev.environmentConnectionFailed) {
      pluginId = devEnvironmentId.providerId.fusId
      environmentId = devEnvironmentId.environmentId
      cause = errorReportType
      connectionType = fusConnectionType
    }
  }

  /**
   * Runs inside a telemetry span tagged with the provider and environment ids. Any failure is
   * logged before the method decides whether to rethrow it or ask for a redeploy.
   */
  override suspend fun connectImpl(): ConnectionResult = span("remdev.environment.connect.impl") { sink ->
    with(sink) {
      PROVIDER_ID_KEY(devEnvironmentId.providerId)
      ENVIRONMENT_ID_KEY(devEnvironmentId.environmentId)
    }
    try {
      // The measured duration covers only obtaining the RPC client and creating the raw
      // interfaces. The environment-info call launched below is not included.
      val mark = TimeSource.Monotonic.markNow()
      val (rpcClient, hostTunnelConnector) = getRpcClient(redeploy)

      val rawInterfaces = rawInterfacesFactory.createRawInterfaces(devEnvironment, rpcClient, hostTunnelConnector, outerScope)

      val executionDuration = mark.elapsedNow()

      // Launched on outerScope so the result returns without waiting for the remote info round
      // trip; if getEnvironmentInfo throws, the connected counter is simply not logged and the
      // exception goes to outerScope.
      outerScope.launch {
        val environmentInfo = rawInterfaces.settingsService.getEnvironmentInfo()
        statisticsManager.logger.logVararg(Fus.Counters.RemoteDev.environmentConnected) {
          pluginId = devEnvironmentId.providerId.fusId
          environmentId = devEnvironmentId.environmentId
          duration = executionDuration.inWholeMilliseconds
          connectionType = fusConnectionType
          localOs = OSType.of(Os.Companion.current)
          remoteOs = OSType.of(environmentInfo.osDto.type)
          localCpuArch = CpuArchitectureType.of(CpuArch.Companion.current)
          remoteCpuArch = CpuArchitectureType.of(environmentInfo.systemInfoDto.cpuArch)
        }
      }

      // After-connection hooks are passed along only when the environment is a
      // JavaPluginApiEnvironmentWrapper; for any other environment the list is empty.
      ConnectionResult.Success(rawInterfaces, (devEnvironment as? JavaPluginApiEnvironmentWrapper)?.remoteEnvironment?.afterConnectionHooks.orEmpty())
    }
    catch (ex: Throwable) {
      // Logged before the decision below, so a failure that ends in a Redeploy result is still
      // counted as a failed connection.
      logConnectionFailure(sink, ex)

      // Branch order matters. An attempt that was already a redeploy always rethrows, and so does
      // any error that is not a handshake failure. The handshake cases can rely on the smart cast
      // of ex to RpcError.HandshakeFailed.
      when {
        redeploy -> throw ex
        ex !is RpcError.HandshakeFailed -> throw ex
        // A handshake Error leads to Redeploy only when the contents view supports redeploying;
        // otherwise the original exception propagates.
        ex.failedHandshake is HandshakeResult.Error -> {

          if (contentsView.supportsRedeploy) {
            ConnectionResult.Redeploy
          }
          else {
            throw ex
          }
        }
        // For a ClientFailure the decision is carried by the failure itself: its redeploy flag
        // picks between Redeploy and rethrowing.
        ex.failedHandshake is HandshakeResult.ClientFailure -> {
          if (ex.failedHandshake.redeploy) {
            ConnectionResult.Redeploy
          }
          else {
            throw ex
          }
        }
        else -> {
          throw ex
        }
      }
    }
  }

  /**
   * Produces the RPC client plus the tunnel connector the raw interfaces will use. Unsupported
   * contents view types fail with IllegalStateException via error.
   */
  private suspend fun getRpcClient(redeploy: Boolean): Pair<ToolboxKrpcClient, HostTunnelConnector> {
    return span("remdev.environment.connect.getRpcClient") {
      when (contentsView) {
        is AgentConnectionBasedEnvironmentContentsView -> {
          // An agent-connection view must also supply a connector; if it returns null the attempt
          // fails here before any handle is requested.
          val connector = contentsView.getConnector(devEnvironmentId) ?: error(devEnvironmentId.toString() + " contents view doesn't provide HostTunnelConnector")
          handleAgentConnection(contentsView.getAgentConnectionHandle(redeploy), connector)
        }
        is SshEnvironmentContentsView -> {
          val connectionInfo = contentsView.getConnectionInfo()
          // A deployment target set by the view wins; forcedDeployTarget only fills in a missing
          // one, through a copy, so the view's own settings object is not modified.
          val deploymentSettings = contentsView.deploymentSettings.let {
            if (it.deploymentTarget != null) {
              it
            }
            else {
              it.copy(deploymentTarget = forcedDeployTarget)
            }
          }

          // Only exceptions thrown inside this block are translated. A failure from
          // getConnectionInfo above keeps its original type and is classified as it stands.
          try {
            val sshConnection = span("remdev.environment.connect.sshConnect") {
              sshClient.connect(devEnvironmentId, connectionInfo)
            }

            // forcefulDeploy mirrors the redeploy argument. The shared agentState and
            // descriptionState flows are passed so deployment can report progress through them.
            val deployInputs = DeployProcess.DeploymentInputs(
              environmentId = devEnvironmentId.environmentId,
              sshConnection = sshConnection,
              agentState = agentState,
              descriptionState = descriptionState,
              deploymentSettings = deploymentSettings,
              forcefulDeploy = redeploy,
            )
            val deployOutput = span("remdev.environment.connect.deployAgent") {
              // Receives the caller's coroutine context, so deployment runs under the current span,
              // with the connection's job: what the agent starts lives as long as the connection,
              // not as this span or the connection attempt, which would otherwise wait for it.
              deployProcess.startDeploy(deployInputs, coroutineContext + environmentConnectionJob)
            }
            handleDeployOutput(deployOutput)
          }
          catch (e: SshException) {
            // Converting SshException into a ConnectionError lets logConnectionFailure assign a
            // specific category such as SSH_AUTH_ISSUE instead of UNSPECIFIED.
            throw ConnectionError.fromSshException(e)
          }
        }
        is ManualEnvironmentContentsView -> error("Contents view should implement at least one trait other than ManualEnvironmentContentsView")
        else -> error(contentsView::class.java.toString() + " doesn't implement proper EnvironmentContentsView interfaces")
      }
    }
  }

  /**
   * Unpacks the deployment outputs so the SSH path ends in the same handling as an
   * agent-connection view.
   */
  private suspend fun handleDeployOutput(deployOutput: DeployProcess.DeploymentOutputs): Pair<ToolboxKrpcClient, HostTunnelConnector> {
    val agentConnectionHandle = deployOutput.agentConnectionHandle
    val connector = deployOutput.tunnelConnector

    return handleAgentConnection(agentConnectionHandle, connector)
  }

  /**
   * Registers cleanup for the handle before the handshake is attempted. Because of that, the
   * handle is closed when environmentConnectionScope is cancelled even if establishRpcConnection
   * later throws.
   */
  private suspend fun handleAgentConnection(
    agentConnectionHandle: AgentConnectionHandle,
    connector: HostTunnelConnector,
  ): Pair<ToolboxKrpcClient, HostTunnelConnector> {
    environmentConnectionScope.launch {
      try {
        // Suspends until the connection scope is cancelled; the actual work lives in the finally
        // block.
        awaitCancellation()
      }
      finally {
        // By this point the coroutine is already cancelled, so NonCancellable is what lets close
        // run to completion. The IO dispatcher keeps a possibly blocking close off the caller's
        // threads.
        withContext(NonCancellable + Dispatchers.IO + CoroutineName("Connection cleanup " + devEnvironmentId)) {
          Logger.debug("Cleaning up the connection in environment $devEnvironmentId")
          agentConnectionHandle.close()
          Logger.debug("Finished cleaning up the connection in environment $devEnvironmentId")
        }
      }
    }

    // The view's connector takes precedence. The connector from deployment, or from the caller, is
    // used only when the view returns null.
    val tunnelConnector = contentsView.getConnector(devEnvironmentId) ?: connector
    val krpcClient = establishRpcConnection(agentConnectionHandle)

    return krpcClient to tunnelConnector
  }

  private suspend fun establishRpcConnection(agentConnectionHandle: AgentConnectionHandle): ToolboxKrpcClient {
    return span("remdev.environment.connect.establishRpcConnection") {
      // Obtains the live agent connection from the handle and wraps it as a process for the given
      // environment id; the RPC client below runs over this process.
      val agentConnection = agentConnectionHandle.getAgentConnection()
      val remoteToolboxProcess = agentConnection.toRemoteToolboxProcess(devEnvironmentId.environmentId)
      // The collector runs in environmentConnectionScope, so statistics keep flowing for the life
      // of the connection and stop when that scope is cancelled.
      environmentConnectionScope.launch {
        remoteToolboxProcess.transportStats.collectLatest {
          transportStatsFlowSource.value = it
        }
      }

      val client = if (Build.isSNAPSHOT) {
        clientFactory.create(
          jsonRpcProcess = remoteToolboxProcess,
          supportsRedeploy = contentsView.supportsRedeploy,
          scope = environmentConnectionScope)
      }
      else {
        clientFactory.create(
          jsonRpcProcess = remoteToolboxProcess,
          supportsRedeploy = contentsView.supportsRedeploy,
          scope = environmentConnectionScope)
      }

      // connect performs the handshake. A failure is logged with its message and rethrown as
      // HandshakeFailed carrying the environment features, which connectImpl then inspects to
      // choose between Redeploy and rethrowing.
      when (val connectionResult = client.connect()) {
        is RpcConnectionResult.Failure -> {
          Logger.warn("Handshake failed for host ${devEnvironmentId.environmentId}:" +
                      " ${connectionResult.handshakeFailure.retrieveErrorMessage()}")
          throw RpcError.HandshakeFailed(devEnvironmentFeatures, connectionResult.handshakeFailure)
        }

        is RpcConnectionResult.Success -> {
          connectionResult.client
        }
      }
    }
  }
}

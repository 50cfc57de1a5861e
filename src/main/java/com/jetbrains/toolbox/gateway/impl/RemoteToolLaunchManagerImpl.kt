/*
 * Launches a tool inside a remote development environment, dropping duplicate requests and running
 * launches on the same channel one at a time. launchTool reports the request to the environment's
 * lifetime listener, waits for a connection and raw interfaces, resolves the target, then hands
 * off to launchToolImpl. That method builds a launch helper from the injected factories and runs
 * either the air launch or the general launch under a per-channel mutex. Two concurrent maps and
 * the currentlyOpening flow track in-flight work, while callbacks forward launch attempts and
 * results to the listener, notifications and snackbar.
 */
package com.jetbrains.toolbox.gateway.impl

import com.jetbrains.toolbox.api.remoteDev.connection.HostTunnelConnector
import com.jetbrains.toolbox.api.remoteDev.tools.ToolDetails
import com.jetbrains.toolbox.api.remoteDev.tools.ToolLaunchResult
import com.jetbrains.toolbox.common.coroutines.flow.firstNotNull
import com.jetbrains.toolbox.gateway.DevEnvironment
import com.jetbrains.toolbox.gateway.RawInterfaces
import com.jetbrains.toolbox.gateway.RemoteToolLaunchManager
import com.jetbrains.toolbox.gateway.ToolLaunchTarget
import com.jetbrains.toolbox.gateway.ToolToConnectionAssociationManager
import com.jetbrains.toolbox.gateway.ensureConnected
import com.jetbrains.toolbox.gateway.methods.HostConnectionMethodsFactory
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.i18n.trlc
import com.jetbrains.toolbox.manager.NotificationManager
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.model.ChannelId
import java.util.concurrent.ConcurrentHashMap
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.jetbrains.annotations.VisibleForTesting
import org.tinylog.kotlin.Logger

@VisibleForTesting
internal class RemoteToolLaunchManagerImpl(
  private val environment: DevEnvironment,
  private val tunnelConnectors: StateFlow<HostTunnelConnector?>,
  private val hostConnectionMethodsFactory: HostConnectionMethodsFactory,
  private val toolLaunchHelperFactory: RemoteToolLaunchHelperFactory,
  private val toolToConnectionAssociationManager: ToolToConnectionAssociationManager,
  private val notificationManager: NotificationManager,
  private val snackbarManager: SnackbarManager,
) : RemoteToolLaunchManager {

  /**
   * One mutex per channel, created on first use and never removed, so launches on one channel
   * queue while different channels proceed in parallel.
   */
  private val mutexes: ConcurrentHashMap<ChannelId, Mutex> = ConcurrentHashMap()

  /**
   * Used as a concurrent set of in-flight (channel, project) pairs; a null project path is a key
   * of its own.
   */
  private val currentlyOpeningChannelIdAndProject = ConcurrentHashMap<Pair<ChannelId, String?>, Unit>()

  /**
   * A channel stays in this set until the last pending pair for it is removed.
   */
  override val currentlyOpening: MutableStateFlow<Set<ChannelId>> = MutableStateFlow(emptySet())

  override suspend fun launchTool(
    projectPath: String?,
    launchArguments: List<String>?,
    resolveTarget: suspend (rawInterfaces: RawInterfaces) -> ToolLaunchTarget,
  ) {
    val toolLifetimeListener = environment.toolLifetimeListener
    // Tool details are passed as null because the target has not been resolved yet.
    toolLifetimeListener?.onToolLaunchRequest(null, projectPath)
    environment.ensureConnected()
    // Suspends until rawInterfaces emits a non-null value.
    val rawInterfaces = environment.rawInterfaces.firstNotNull()
    val target = resolveTarget(rawInterfaces)
    launchToolImpl(
      target.channelId,
      target.toolId,
      projectPath,
      launchArguments,
      rawInterfaces
    )
  }

  private suspend fun launchToolImpl(
    channelId: ChannelId,
    toolId: ToolId,
    projectPath: String?,
    launchArguments: List<String>?,
    rawInterfaces: RawInterfaces,
  ) {
    // putIfAbsent claims the pair atomically, so a repeat request for the same channel and project
    // returns here while the first is pending, including its three-second tail; returning before
    // the try also leaves the first request's key in place.
    if (currentlyOpeningChannelIdAndProject.putIfAbsent(channelId to projectPath, Unit) != null) {
      Logger.info("Skipping request to open $projectPath in $channelId in environment ${environment.id} because there's already pending request")
      return
    }
    // computeIfAbsent makes concurrent callers on the same channel share a single mutex.
    val mutex = mutexes.computeIfAbsent(channelId) {
      Mutex()
    }
    try {
      val hostConnectionMethods = hostConnectionMethodsFactory.create(
        environment.id,
        environment.name,
        tunnelConnectors
      )
      val toolToConnectionAssociation = toolToConnectionAssociationManager.create(
        environment.id,
        environment.environmentScope
      )
      val remoteToolLaunchHelper = toolLaunchHelperFactory.create(
        rawInterfaces,
        environment.toolProcessManager,
        hostConnectionMethods,
        toolToConnectionAssociation
      )

      // The channel is marked before waiting for the lock, so it shows as opening even while
      // queued behind another project's launch.
      currentlyOpening.update { it + channelId }
      mutex.withLock {
        // Air is launched without the attempt and result callbacks; every other tool gets them.
        if (toolId == WellKnownApplications.air) {
          remoteToolLaunchHelper.launchAir(channelId, projectPath)
        }
        else {
          remoteToolLaunchHelper.launchRemoveDevTool(
            channelId,
            projectPath,
            launchArguments,
            this::onToolLaunchAttempt,
            this::onToolLaunchResult
          )
        }
      }
      // Keep the request marked as pending for a while after the launch.
      delay(3.seconds)
    }
    finally {
      // Running in finally releases the pair after success, failure or cancellation.
      currentlyOpeningChannelIdAndProject.remove(channelId to projectPath)
      // With projects A and B pending on channel c, finishing A leaves B's key, so c stays; only
      // when B also finishes is c dropped.
      currentlyOpening.update { opening ->
        if (currentlyOpeningChannelIdAndProject.keys.any { it.first == channelId }) opening else opening - channelId
      }
    }
  }

  private suspend fun onToolLaunchAttempt(toolDetails: ToolDetails, toolNameWithVersion: String, projectPath: String?) {
    // Runs only when a lifetime listener exists, wrapping the listener's attempt in a progress
    // notification naming the tool and environment.
    environment.toolLifetimeListener?.let { toolListener ->
      notificationManager.withProgressNotification(trlc("Preparing the tool before launch",
                                                        "Preparing…"),
                                                   trl(
                                                     "Environment {{envName}} prepares {{toolName}}",
                                                     "toolName" to toolNameWithVersion,
                                                     "envName" to environment.name.value
                                                   )) {
        toolListener.onToolLaunchAttempt(toolDetails, projectPath)
      }
    }
  }

  private suspend fun onToolLaunchResult(toolDetails: ToolDetails, toolNameWithVersion: String, projectPath: String?, result: ToolLaunchResult) {
    val toolLifetimeListener = environment.toolLifetimeListener
    // AlreadyRunning and Success are only forwarded; Failed also shows a snackbar, even when no
    // listener is set.
    when (result) {
      is ToolLaunchResult.AlreadyRunning, is ToolLaunchResult.Success -> {
        toolLifetimeListener?.onToolLaunchResult(toolDetails, projectPath, result)
      }
      is ToolLaunchResult.Failed -> {
        toolLifetimeListener?.onToolLaunchResult(toolDetails, projectPath, result)
        snackbarManager.remoteIdeFailedToStart(toolNameWithVersion, projectPath)
      }
    }
  }
}

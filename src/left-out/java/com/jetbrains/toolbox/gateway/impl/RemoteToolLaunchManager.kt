/*
 * Starts tools on a remote development environment through a backend launcher service: either the
 * Air application, opened through a protocol link, or an IDE backend that the client then connects
 * to. launchTool drops a request whose channel and project pair is already pending. It runs
 * launches in the same channel one at a time under a per-channel mutex and publishes the channels
 * being opened in currentlyOpening. For IDE backends it runs the lifetime listener's
 * launch-attempt hook and starts the process. A separate coroutine then waits up to 20 seconds for
 * the process status, while the connection is made either by the modern flow or by a legacy flow
 * that needs an initial status with a join link.
 */
package com.jetbrains.toolbox.gateway.impl

import com.jetbrains.toolbox.agentNetworkApi.tools.AirLaunchResult
import com.jetbrains.toolbox.agentNetworkApi.tools.BackendLaunchResultDto
import com.jetbrains.toolbox.agentNetworkApi.tools.ToolAndProjectInfo
import com.jetbrains.toolbox.agentNetworkApi.tools.ToolLauncherService
import com.jetbrains.toolbox.agentNetworkApi.tools.ToolManipulationService
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.UnattendedHostStatusDto
import com.jetbrains.toolbox.air.AirProtocolHandler
import com.jetbrains.toolbox.api.remoteDev.connection.HostTunnelConnector
import com.jetbrains.toolbox.api.remoteDev.tools.ToolDetails
import com.jetbrains.toolbox.api.remoteDev.tools.ToolLaunchResult
import com.jetbrains.toolbox.api.remoteDev.tools.ToolLifetimeListener
import com.jetbrains.toolbox.common.coroutines.flow.firstNotNull
import com.jetbrains.toolbox.gateway.ClientUtils
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.ToolToConnectionAssociationManager
import com.jetbrains.toolbox.gateway.methods.HostConnectionMethods
import com.jetbrains.toolbox.gateway.utils.DtoMappers
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.i18n.trlc
import com.jetbrains.toolbox.interop.RunAsMode
import com.jetbrains.toolbox.manager.NotificationManager
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.tools.ToolLaunchManager
import com.jetbrains.toolbox.tools.ToolProcessManager
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolRemoteDevStatus
import com.jetbrains.toolbox.tools.provider.AvailableToolsFacade
import com.jetbrains.toolbox.tools.provider.ToolPredicate
import com.jetbrains.toolbox.tools.provider.queryToolInfoOrNull

import java.net.URI
import java.util.concurrent.ConcurrentHashMap

import kotlin.time.Duration.Companion.seconds

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import okio.Path

import org.tinylog.kotlin.Logger

class RemoteToolLaunchManager(
    private val devEnvironmentId: DevEnvironmentId,
    private val devEnvironmentNames: StateFlow<String>,
    private val tunnelConnectors: StateFlow<HostTunnelConnector>,
    internal val toolLifetimeListener: ToolLifetimeListener?,
    private val toolLauncherService: ToolLauncherService,
    private val toolManipulationService: ToolManipulationService,
    private val toolStateManager: RemoteToolStateManager,
    private val availableTools: AvailableToolsFacade,
    internal val toolProcessManager: ToolProcessManager,
    private val airProtocolHandler: AirProtocolHandler,
    private val hostConnectionMethods: HostConnectionMethods,
    private val toolToConnectionAssociation: ToolToConnectionAssociationManager.ToolToConnectionAssociation,
    private val settingsManager: SettingsManager,
    private val snackbarManager: SnackbarManager,
    private val notificationManager: NotificationManager,
    private val connectionCoroutineScope: CoroutineScope,
    private val environmentScope: CoroutineScope
): ToolLaunchManager {
    /**
     * One mutex per channel, created on first use and kept afterwards, so launches in one channel
     * are serialized while other channels proceed in parallel.
     */
    private val mutexes: ConcurrentHashMap<ChannelId, Mutex> = ConcurrentHashMap()
    /**
     * Used as a concurrent set of pending requests through putIfAbsent; a null project is its own
     * distinct key.
     */
    private val currentlyOpeningChannelIdAndProject: ConcurrentHashMap<Pair<ChannelId, String?>, Unit> = ConcurrentHashMap()

    /**
     * Channels with a launch in flight, for observers; changed only through update, so concurrent
     * additions and removals are not lost.
     */
    override val currentlyOpening: MutableStateFlow<Set<ChannelId>> = MutableStateFlow(emptySet())

    /**
     * Returns at once with a Deferred on connectionCoroutineScope; any exception from the launch
     * surfaces when the Deferred is awaited.
     */
    override fun launchTool(
        channelId: ChannelId,
        toolId: ToolId,
        projectPath: String?,
        launchArguments: List<String>?,
        wait: Boolean,
        runAs: RunAsMode?,
        runInSplitMode: Boolean?
    ): Deferred<Unit> {
        return connectionCoroutineScope.async {
            // putIfAbsent returns non-null when the same pair is already pending, so a second
            // request for project /p in channel A returns immediately and its Deferred completes
            // without launching anything.
            if (currentlyOpeningChannelIdAndProject.putIfAbsent(channelId to projectPath, Unit) != null) {
                Logger.info("Skipping request to open $projectPath in $channelId in environment $devEnvironmentId because there's already pending request")
                return@async
            }

            // computeIfAbsent is atomic on ConcurrentHashMap, so concurrent callers for one
            // channel always share the same mutex.
            val mutex = mutexes.computeIfAbsent(channelId) { Mutex() }
            try {
                // The channel is marked before waiting on the mutex, so it shows as opening even
                // while queued behind another launch.
                currentlyOpening.update { it + channelId }

                mutex.withLock {
                    // Air is dispatched by tool id; every other tool goes through the remote dev
                    // path with the launch arguments.
                    if (toolId == WellKnownApplications.air) {
                        launchAir(channelId, projectPath)
                    } else {
                        launchRemoveDevTool(channelId, projectPath, launchArguments)
                    }
                }

                // Keep the request marked as pending for a short while after the launch
                delay(3.seconds)
            } finally {
                // Runs on success, failure or cancellation; otherwise the pair would stay pending
                // and every later request for it would be skipped.
                currentlyOpeningChannelIdAndProject.remove(channelId to projectPath)
                currentlyOpening.update { it - channelId }
            }
        }
    }

    override fun launchTool(path: Path, arguments: List<String>, runAsMode: RunAsMode): Deferred<Unit> {
        TODO("Not yet implemented")
    }

    /**
     * A Failure result or an error in the returned status becomes an IllegalStateException that
     * propagates out of launchTool's Deferred.
     */
    private suspend fun launchAir(channelId: ChannelId, projectPath: String?) {
        val result = toolLauncherService.launchAir(ToolAndProjectInfo(DtoMappers.toRemote(channelId), projectPath))
        val status = when (result) {
            is AirLaunchResult.Success -> result.status
            is AirLaunchResult.Failure -> throw IllegalStateException(result.reason.toString())
        }

        if (status.error != null) {
            throw IllegalStateException("Can't start Air due to an error: ${status.error}")
        }

        // The web link is rewritten into the protocol form passed to the Air handler; a missing
        // link is treated as an error.
        val link = status.link
            ?.replace("https://air.jetbrains.com/", "jetbrains://air/join")
            ?: throw IllegalStateException("Can't connect to Air, the connection link is empty")
        Logger.info("Connecting to Air using $link")

        airProtocolHandler.handle(URI(link))
    }

    private suspend fun launchRemoveDevTool(channelId: ChannelId, projectPath: String?, arguments: List<String>?) {
        Logger.info("Launching remote dev: $channelId, project: $projectPath")

        // Suspends until the installed-tool state for this channel becomes non-null.
        val tool = toolStateManager.getInstalledTool(channelId).firstNotNull()

        val toolInstallationPath = toolManipulationService.getInstallationPath(DtoMappers.toRemote(channelId))
        // This same ToolDetails object is passed to every lifetime listener callback for this
        // launch.
        val toolDetails = ToolDetails(tool.productCode, tool.buildNumber.toString(), toolInstallationPath)

        // The launch-attempt hook runs inside a progress notification and finishes before the
        // backend is asked to start the tool.
        toolLifetimeListener?.let { listener ->
            val title = trlc("Preparing the tool before launch", "Preparing…")
            val description = trl("Environment {{envName}} prepares {{toolName}}", "toolName" to tool.toolNameWithVersion(), "envName" to devEnvironmentNames.value)

            notificationManager.withProgressNotification(title, description) {
                listener.onToolLaunchAttempt(toolDetails)
            }
        }

        val result = toolLauncherService.launchTool(
            ToolAndProjectInfo(
                DtoMappers.toRemote(channelId),
                projectPath,
                arguments
            )
        )

        // LegacySuccess takes its pid from the embedded host status, which the legacy connection
        // below also reuses.
        val pid = when(result) {
            is BackendLaunchResultDto.Failure -> throw IllegalStateException(result.reason.toString())
            is BackendLaunchResultDto.Success -> result.pid
            is BackendLaunchResultDto.LegacySuccess -> result.status.appPid
        }

        // Launch a separate coroutine that waits for the process to start.
        connectionCoroutineScope.launch {
            // Runs concurrently with the connection below and waits for an IntelliJ status whose
            // pid matches the launched one. The block's value is Unit whether or not a listener
            // exists, so a null result means only that the timeout expired.
            val status = withTimeoutOrNull(20.seconds) {
                toolProcessManager.getRemoteDevStatus(channelId).first { statuses ->
                    statuses.filterIsInstance<ToolRemoteDevStatus.IntelliJ>().any { it.pid == pid }
                }
                if (toolLifetimeListener != null) {
                    toolLifetimeListener.onToolLaunchResult(toolDetails, ToolLaunchResult.Success(pid))
                }
            }

            // On timeout, the failure is logged, reported to the listener and shown to the user as
            // a snackbar.
            if (status == null) {
                Logger.warn("Timeout exceeded while waiting for remote dev process to start (channelId: $channelId)")
                toolLifetimeListener?.onToolLaunchResult(toolDetails, ToolLaunchResult.Failed(null, trl("IDE startup timed out")))
                snackbarManager.remoteIdeFailedToStart(tool.toolName, projectPath)
            }
        }

        // Builds that support the modern flow connect by channel and tool directly and skip the
        // status-based flow below.
        if (ClientUtils.supportsModernConnectionFlow(tool.buildNumber)) {
            hostConnectionMethods.connectModern(devEnvironmentId, channelId, tool)
            return
        }

        // Legacy path: a stream of the channel's IntelliJ statuses, with empty lists dropped so
        // that first() waits for a real process.
        val statusFlow = toolProcessManager
            .getRemoteDevStatus(channelId)
            .map { statuses -> statuses.filterIsInstance<ToolRemoteDevStatus.IntelliJ>() }
            .filter { it.isNotEmpty() }

        // A legacy result supplies its own status, which must contain a join link. Otherwise the
        // first non-empty status list is used, and if several processes share the channel, the
        // first one is taken.
        val initialStatus = if (result is BackendLaunchResultDto.LegacySuccess) {
            result.status.toToolStatusObject() ?: throw IllegalStateException("Remote tool returned a status without join link")
        } else statusFlow.first().let {
            if (it.size > 1) {
                Logger.warn("There's multiple processes in a single channel for tool $channelId (pids: ${it.joinToString { pid -> pid.pid.toString() }}, taking: ${it.first().pid})")
            }
            it.first()
        }

        // Connecting runs in the environment scope's context rather than the connection scope's.
        // The resulting parameters are registered against the channel in the tool-to-connection
        // association.
        withContext(environmentScope.coroutineContext) {
            val connectionParameters = hostConnectionMethods.connect(devEnvironmentId, devEnvironmentNames, tunnelConnectors, initialStatus, statusFlow)
            toolToConnectionAssociation.registerConnectionForTool(DtoMappers.toRemote(channelId), connectionParameters)
        }
    }

    /**
     * Returns null when the host status has no join link, which the legacy path turns into an
     * error.
     */
    private suspend fun UnattendedHostStatusDto.toToolStatusObject(): ToolRemoteDevStatus.IntelliJ? {
        val joinLink = joinLink ?: return null

        // The app version is split at the first hyphen: "IU-233.1" gives product code "IU" and
        // build "233.1". Without a hyphen, the whole string is the build and the tool is unknown.
        val hyphenIndex = appVersion.indexOf('-')
        val (toolId, buildNumber) = if (hyphenIndex == -1) {
            // No product code in status
            null to BuildNumber(appVersion)
        } else {
            // Backend returned the product code
            val productCode = appVersion.substring(0, hyphenIndex)
            // A product code that matches no available tool gives a null id, which falls back to
            // the unknown application below.
            val tool = availableTools.getTools().queryToolInfoOrNull(ToolPredicate.ByProductCode(productCode))
            tool?.toolId to BuildNumber(appVersion.substring(hyphenIndex + 1))
        }

        // The status counts as connected if any project has a controller connected. Activity time
        // and background tasks come from the first project only, and missing projects default to
        // false and 0.
        return ToolRemoteDevStatus.IntelliJ(
            appPid,
            joinLink,
            projects?.any { it.controllerConnected } ?: false,
            projects?.firstOrNull()?.secondsSinceLastControllerActivity ?: 0L,
            projects?.firstOrNull()?.backgroundTasksRunning ?: false,
            toolId ?: WellKnownApplications.unknown,
            buildNumber,
        )
    }
}

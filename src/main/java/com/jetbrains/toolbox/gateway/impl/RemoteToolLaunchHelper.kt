/*
 * Launches tools for a channel and connects to them. launchAir asks the launcher service for an
 * Air session and passes the rewritten join link to the Air protocol handler. launchRemoveDevTool
 * resolves the installed tool, reports the attempt, launches it, and starts a background job that
 * reports success or failure. It then connects through the modern host connection method, or, for
 * older builds, waits for an IntelliJ remote-dev status and connects with it. All remote-dev
 * status comes from per-channel process state flows exposed by ToolProcessManager.
 */
package com.jetbrains.toolbox.gateway.impl

import com.jetbrains.toolbox.agentNetworkApi.tools.AirLaunchResult
import com.jetbrains.toolbox.agentNetworkApi.tools.BackendLaunchResultDto
import com.jetbrains.toolbox.agentNetworkApi.tools.ToolAndProjectInfo
import com.jetbrains.toolbox.agentNetworkApi.tools.ToolLauncherService
import com.jetbrains.toolbox.agentNetworkApi.tools.ToolManipulationService
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.UnattendedHostStatusDto
import com.jetbrains.toolbox.air.AirProtocolHandler
import com.jetbrains.toolbox.api.remoteDev.tools.ToolDetails
import com.jetbrains.toolbox.api.remoteDev.tools.ToolLaunchResult
import com.jetbrains.toolbox.common.coroutines.flow.firstNotNull
import com.jetbrains.toolbox.gateway.ClientUtils
import com.jetbrains.toolbox.gateway.ToolToConnectionAssociationManager
import com.jetbrains.toolbox.gateway.methods.HostConnectionMethods
import com.jetbrains.toolbox.gateway.utils.DtoMappers.toRemote
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.tools.ToolProcessManager
import com.jetbrains.toolbox.tools.ToolStateManager
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolProcessState
import com.jetbrains.toolbox.tools.model.ToolRemoteDevStatus
import com.jetbrains.toolbox.tools.provider.AvailableToolsFacade
import com.jetbrains.toolbox.tools.provider.ToolPredicate
import com.jetbrains.toolbox.tools.provider.queryToolInfoOrNull

import java.net.URI

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

import kotlin.time.Duration.Companion.seconds

import org.tinylog.kotlin.Logger

/** The remote-development statuses the channel's processes report, one per process that has one. */
@OptIn(kotlinx.coroutines.ExperimentalCoroutinesApi::class)
private fun getRemoteDevStatus(toolProcessManager: ToolProcessManager, channelId: ChannelId): Flow<List<ToolRemoteDevStatus>> =
    toolProcessManager.getProcessesForChannel(channelId).flatMapLatest { processes ->
        if (processes.isEmpty()) flowOf(emptyList())
        else combine(processes.map { it.state }) { states -> states.mapNotNull { (it as? ToolProcessState.MaybeHasRemoteDevStatus)?.remoteDevStatus } }
    }

/**
 * connectionCoroutineScope owns the background outcome-reporting job, so cancelling that scope
 * also drops any report still pending.
 */
class RemoteToolLaunchHelper(
    private val toolLauncherService: ToolLauncherService,
    private val toolManipulationService: ToolManipulationService,
    private val toolStateManager: ToolStateManager,
    internal val toolProcessManager: ToolProcessManager,
    private val airProtocolHandler: AirProtocolHandler,
    private val availableTools: AvailableToolsFacade,
    private val hostConnectionMethods: HostConnectionMethods,
    private val toolToConnectionAssociation: ToolToConnectionAssociationManager.ToolToConnectionAssociation,
    private val connectionCoroutineScope: CoroutineScope
) {
    /**
     * Throws through error() when the launcher reports Failure, when the returned status carries
     * an error, or when it has no link; nothing is handed to the Air handler in those cases.
     */
    suspend fun launchAir(channelId: ChannelId, projectPath: String?) {
        val toolAndProjectInfo = ToolAndProjectInfo(channelId.toRemote(), projectPath)
        val result = when (val result = toolLauncherService.launchAir(toolAndProjectInfo)) {
            is AirLaunchResult.Success -> {
                result.status
            }
            is AirLaunchResult.Failure -> error(result.reason.toString())
        }
        if (result.error != null) {
            error("Can't start Air due to an error: ${result.error}")
        }
        val url = result.link?.replace("https://air.jetbrains.com/", "jetbrains://air/join")
            ?: error("Can't connect to Air, the connection link is empty")

        Logger.info("Connecting to Air using $url")
        airProtocolHandler.handle(URI(url))
    }

    suspend fun launchRemoveDevTool(
        channelId: ChannelId,
        projectPath: String?,
        arguments: List<String>?,
        onToolLaunchAttempt: suspend (toolDetails: ToolDetails, productCode: String, projectPath: String?) -> Unit,
        onToolLaunchResult: suspend (toolDetails: ToolDetails, productCode: String, projectPath: String?, result: ToolLaunchResult) -> Unit
    ) {

        Logger.info("Launching remote dev: $channelId, project: $projectPath")

        // firstNotNull suspends until an installed tool is known for the channel, with no timeout
        // of its own.
        val tool = toolStateManager.getInstalledTool(channelId).firstNotNull()

        val installationPath = toolManipulationService.getInstallationPath(channelId.toRemote())
        // A tool without a product code gets an empty string rather than failing.
        val toolDetails = ToolDetails(tool.productCode.orEmpty(), tool.buildNumber.toString(), installationPath)
        // The second callback argument receives the tool's name with version, both here and in
        // every later result report.
        onToolLaunchAttempt.invoke(toolDetails, tool.toolNameWithVersion(), projectPath)

        val result = toolLauncherService.launchTool(
            ToolAndProjectInfo(channelId.toRemote(), projectPath, arguments.orEmpty())
        )
        // A Failure throws before the reporting job exists, so onToolLaunchAttempt has fired but
        // onToolLaunchResult never will for this launch.
        val pid = when (result) {
            is BackendLaunchResultDto.Failure -> { error(result.reason.toString()) }
            is BackendLaunchResultDto.LegacySuccess -> result.status.appPid
            is BackendLaunchResultDto.Success -> result.pid
        }

        // Report the launch outcome once the new process shows up, or a failure after 20 seconds
        connectionCoroutineScope.launch {
            // withTimeoutOrNull yields the Unit from the success callback, which is non-null, so
            // the failure branch runs only on timeout. The 20-second limit also covers the
            // callback itself, so a success callback still running at the limit is cancelled and a
            // failure is reported too.
            withTimeoutOrNull(TOOL_LAUNCH_TIMEOUT_SECONDS.seconds) {
                // Success means some process in the channel reports an IntelliJ status whose pid
                // equals the one the launcher returned, not merely that any process appeared.
                getRemoteDevStatus(toolProcessManager, channelId).first { statuses -> statuses.filterIsInstance<ToolRemoteDevStatus.IntelliJ>().any { it.pid == pid } }
                onToolLaunchResult.invoke(toolDetails, tool.toolNameWithVersion(), projectPath, ToolLaunchResult.Success())
            } ?: run {
                Logger.warn("Timeout exceeded while waiting for remote dev process to start (channelId: $channelId)")
                val failureOnTimeout = ToolLaunchResult.Failed(null, trl("IDE startup timed out"))
                onToolLaunchResult.invoke(toolDetails, tool.toolNameWithVersion(), projectPath, failureOnTimeout)
            }
        }

        // Builds that support the modern flow return here: no status is awaited in this method and
        // no handle is registered with the association manager.
        if (with(ClientUtils) { tool.buildNumber.supportsModernConnectionFlow() }) {
            return hostConnectionMethods.connectModern(channelId.value, tool)
        }

        // this is the flow for versions which don't yet support the modern connect method
        val rawFlow = getRemoteDevStatus(toolProcessManager, channelId)
        // Non-IntelliJ statuses are dropped and empty lists are filtered out, so first() below
        // waits until at least one IntelliJ status exists.
        val statuses = rawFlow.map { processes -> processes.filterIsInstance<ToolRemoteDevStatus.IntelliJ>() }
        val mappedFlow = statuses.filter { it.isNotEmpty() }

        val status = run {
            // LegacySuccess already carries the host status, so it is converted directly instead
            // of waiting on the flow; a status without a join link aborts the launch.
            if (result is BackendLaunchResultDto.LegacySuccess) {
                return@run result.status.toToolStatusObject() ?: run {
                    error("Remote tool returned a status without join link")
                }
            }
            else {
                // This wait has no timeout, unlike the reporting job.
                val projectInfoList = mappedFlow.first()
                // With several processes the first is used, which may not be the pid just
                // launched; the warning lists all pids.
                return@run projectInfoList.first().also {
                    if (projectInfoList.size > 1) {
                        Logger.warn("There's multiple processes in a single channel for tool $channelId (pids: ${projectInfoList.joinToString { it.pid.toString() }}, taking: ${it.pid})")
                    }
                }
            }
        }

        // The filtered flow is passed along so the connection keeps receiving status updates after
        // the first one.
        val handle = hostConnectionMethods.connect(status, mappedFlow)
        toolToConnectionAssociation.registerConnectionForTool(channelId.toRemote(), handle)
    }

    /**
     * Builds an IntelliJ status from a legacy host status, splitting appVersion at its first dash:
     * "XY-123.45" gives product code "XY" for the tool lookup and build "123.45". Without a dash
     * the whole string is the build and the tool id falls back to WellKnownApplications.unknown,
     * as it also does when the lookup finds nothing.
     */
    private suspend fun UnattendedHostStatusDto.toToolStatusObject(): ToolRemoteDevStatus.IntelliJ? {
        // Without a join link there is no status to report
        val joinLink = joinLink ?: return null
        val productCodeIndex = appVersion.indexOf('-').takeIf { it != -1 }
        val toolId = productCodeIndex?.let { index ->
            val productCode = appVersion.substring(0, index)
            availableTools.tools.queryToolInfoOrNull(ToolPredicate.ByProductCode(productCode))?.toolId
        }
        val build = productCodeIndex?.let { BuildNumber(appVersion.substring(it + 1)) } ?: BuildNumber(appVersion)

        return ToolRemoteDevStatus.IntelliJ(
            pid = appPid,
            joinLink = joinLink,
            isControllerConnected = projects?.any { it.controllerConnected } ?: false,
            toolId = toolId ?: WellKnownApplications.unknown,
            secondsSinceLastControllerActivity = projects?.firstOrNull()?.secondsSinceLastControllerActivity ?: 0,
            backgroundTasksRunning = projects?.firstOrNull()?.backgroundTasksRunning ?: false,
            buildNumber = build
        )
    }
}

/**
 * Limit, in seconds, for the launched process to report its remote-dev status before the launch is
 * reported as timed out.
 */
private const val TOOL_LAUNCH_TIMEOUT_SECONDS = 20

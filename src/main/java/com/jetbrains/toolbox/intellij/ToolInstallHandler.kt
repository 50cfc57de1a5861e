/*
 * Takes a request from a connected IDE to install and open a tool by product code, answers at
 * once, then does the work in a background coroutine. The coroutine resolves the code to a tool
 * that is installed, installing or only available, installs the latest stable build if needed,
 * waits for the channel to settle and launches the tool with an optional file path. Each step
 * emits a ToolInstallationEvent, which toNotification turns into a notification sent back to the
 * requesting IDE. The processingRequests set is the shared state: handle adds a code, and the
 * background job, or a failed start, removes it.
 */
package com.jetbrains.toolbox.intellij

import com.intellij.station.comms.common.api.ServiceMetaInfo
import com.intellij.station.comms.common.notifications.IdeNotificationRequest
import com.intellij.station.comms.common.notifications.NotificationType
import com.intellij.station.comms.common.toolinstall.ToolInstallMetaInfo
import com.intellij.station.comms.common.toolinstall.ToolInstallRequest
import com.intellij.station.comms.common.toolinstall.ToolInstallResponse
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.feed.IntelliJProductCode
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.interop.RunAsMode
import com.jetbrains.toolbox.intellij.ToolInstallHandler.ToolInstallationEvent.FindError
import com.jetbrains.toolbox.intellij.ToolInstallHandler.ToolInstallationEvent.Installing
import com.jetbrains.toolbox.intellij.ToolInstallHandler.ToolInstallationEvent.InstallingError
import com.jetbrains.toolbox.intellij.ToolInstallHandler.ToolInstallationEvent.Launched
import com.jetbrains.toolbox.intellij.ToolInstallHandler.ToolInstallationEvent.StartInstallation
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.station.comms.services.DiscoveryService
import com.jetbrains.toolbox.station.comms.services.IdeConnection
import com.jetbrains.toolbox.station.comms.services.StationRestServiceHandler
import com.jetbrains.toolbox.station.comms.services.StationServicesClientToIde
import com.jetbrains.toolbox.station.comms.services.ToolboxStationServicesClientProvider
import com.jetbrains.toolbox.tools.ToolLaunchManager
import com.jetbrains.toolbox.tools.model.AvailableTool
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.EphemeralTool
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.InstallingTool
import com.jetbrains.toolbox.tools.model.State
import com.jetbrains.toolbox.tools.model.ToolBuild
import com.jetbrains.toolbox.tools.provider.queryBuildOrNull
import com.jetbrains.toolbox.tools.provider.queryToolInfoOrNull
import com.jetbrains.toolbox.tools.provider.AvailableToolsFacade
import com.jetbrains.toolbox.tools.provider.BuildPredicate
import com.jetbrains.toolbox.tools.provider.ToolPredicate
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import org.tinylog.kotlin.Logger

class ToolInstallHandler(
    private val toolManager: ToolManager,
    private val availableToolsFacade: AvailableToolsFacade,
    private val toolLaunchManager: ToolLaunchManager,
    private val i18n: I18n,
    discovery: DiscoveryService,
    private val clientProvider: ToolboxStationServicesClientProvider,
    private val coroutineScope: CoroutineScope,
) : StationRestServiceHandler<ToolInstallRequest, ToolInstallResponse>(discovery) {
    // Product codes whose install-and-launch process is currently running
    private val processingRequests: ConcurrentHashMap.KeySetView<String, Boolean> = ConcurrentHashMap.newKeySet()

    override val metaInfo: ServiceMetaInfo<ToolInstallRequest, ToolInstallResponse>
        get() = ToolInstallMetaInfo

    /**
     * Returns true once the background process has been started, not once the tool is running.
     * Returns false when the same product code is already being processed, because
     * ConcurrentHashMap's add is atomic and only the first caller gets true.
     */
    override suspend fun handle(request: ToolInstallRequest, fromIde: IdeConnection): ToolInstallResponse {
        if (!processingRequests.add(request.productCode)) {
            return ToolInstallResponse(false)
        } else {
            // If getting the client or starting the job throws, the code is removed here, since no
            // job exists to remove it later. Without this, every later request for that code would
            // get false.
            try {
                val client = clientProvider.clientFor(fromIde)
                launchOpenFileProcess(coroutineScope, client, request)
            } catch (e: Throwable) {
                processingRequests.remove(request.productCode)
                throw e
            }
            return ToolInstallResponse(true)
        }
    }

    private fun launchOpenFileProcess(scope: CoroutineScope, client: StationServicesClientToIde, request: ToolInstallRequest): Job {
        // ATOMIC start means the body always begins running even if the scope is cancelled before
        // it starts. So the finally block always runs and releases the product code. With the
        // default start, a job cancelled before it started would never run its body, and the code
        // would stay in the set.
        return scope.launch(start = CoroutineStart.ATOMIC) {
            try {
                // Events are sent as notifications in the order they are emitted. If
                // showNotification throws, collection stops, and the finally below still frees the
                // code.
                processFileOpeningFlow(request).collect { event ->
                    client.showNotification(toNotification(event))
                }
            } finally {
                processingRequests.remove(request.productCode)
            }
        }
    }

    /**
     * Progress and outcome events of one install-and-launch run. ErrorEvent groups the two
     * outcomes that end the flow before any launch.
     */
    sealed interface ToolInstallationEvent {
        data class StartInstallation(val tool: AvailableTool) : ToolInstallationEvent

        data class Installing(val tool: InstallingTool) : ToolInstallationEvent

        data class Launched(val tool: InstalledTool) : ToolInstallationEvent

        sealed interface ErrorEvent : ToolInstallationEvent
        data class InstallingError(val tool: EphemeralTool, val reason: LocalizableString) : ErrorEvent

        data class FindError(val productCode: String) : ErrorEvent
    }

    /**
     * A cold flow, so nothing runs until it is collected, and each collection repeats the lookup
     * and may start a new install. It emits one or two events, and the last is always FindError,
     * InstallingError or Launched. For example, an available tool yields StartInstallation then
     * Launched, while an installed tool yields only Launched.
     */
    fun processFileOpeningFlow(request: ToolInstallRequest): Flow<ToolInstallationEvent> = flow {
        Logger.info { "Checking tool availability for `${request.productCode}` code" }
        val productCode = IntelliJProductCode(request.productCode)
        val tool = findTool(productCode)

        when (tool) {
            null -> {
                Logger.warn { "Cannot find any tool with product code '${request.productCode}'" }
                emit(FindError(request.productCode))
                return@flow
            }

            else -> {
                // Each branch produces the channel to launch from, paired with the install
                // outcome. For an available tool, the ChannelId returned by install is used both
                // for waiting and for the later launch.
                val (channelId, installationResult) = when (tool) {
                    is ToolInfo.Available -> {
                        Logger.info { "Installing tool with code `${request.productCode}`" }
                        emit(StartInstallation(tool.toolBuild.tool))
                        toolManager.install(tool.toolBuild).let {
                            it to waitToolIsInstalled(it)
                        }
                    }

                    is ToolInfo.Installed -> {
                        // Already installed, so there is no wait and no progress event before
                        // launching.
                        tool.channelId to InstallationResult.Success(tool.tool)
                    }

                    is ToolInfo.Installing -> {
                        Logger.info { "Waiting tool `${request.productCode}` installation finished" }
                        emit(Installing(tool.tool))
                        // Another install of this tool is already running, so this joins it by
                        // waiting on its channel instead of installing again.
                        tool.channelId to waitToolIsInstalled(tool.channelId)
                    }
                }

                if (installationResult is InstallationResult.Error) {
                    Logger.warn { "Installation of tool '${request.productCode}' failed: ${installationResult.reason.localize(i18n)}"}
                    emit(InstallingError(installationResult.tool, installationResult.reason))
                    return@flow
                }

                // Only Success gets this far, because Error returned above.
                val installedTool = (installationResult as InstallationResult.Success).tool

                Logger.info { "Launching tool '${request.productCode}' ${request.pathToOpen?.let { "with file path $it" } ?: ""}" }
                // The Launched event is emitted only after launchTool returns. If launchTool
                // throws, the flow ends with no final event.
                openTool(channelId, installedTool, request.pathToOpen)
                Logger.info { "Tool '${request.productCode}' is launched${request.pathToOpen?.let { " with file path $it" } ?: ""}" }
                emit(Launched(installedTool))
            }
        }
    }

    private sealed class InstallationResult {
        data class Success(val tool: InstalledTool) : InstallationResult()

        data class Error(val tool: EphemeralTool,val reason: LocalizableString) : InstallationResult()
    }

    /**
     * Suspends until the channel's state flow first reports Idle or a Terminal state, and ignores
     * intermediate states. The !! throws if toolManager.state has no entry for this channel.
     */
    private suspend fun waitToolIsInstalled(channelId: ChannelId): InstallationResult {
        val state = toolManager.state[channelId]!!.first { isInstallationFinished(it) }

        // Idle is the only success. Any other finishing state yields an error, with its reason
        // when the state type carries one, or a generic "Unknown error" text otherwise.
        return if (state is ChannelState.Idle) {
            InstallationResult.Success(state.tool)
        } else {
            val reason = when(state) {
                is ChannelState.InstallationUnsuccessful -> state.reason
                is State.PrepareInstallationFailed -> state.reason
                else -> trl("Unknown error")
            }

            Logger.error { "Installation failed: ${reason.localize(i18n)}. Channel state: ${state.javaClass.simpleName}" }

            InstallationResult.Error(state.tool, reason)
        }
    }

    private suspend fun openTool(channelId: ChannelId, tool: InstalledTool, filePath: String?) {
        toolLaunchManager.launchTool(channelId, tool.toolId, filePath, runAs = RunAsMode.RunAsUser)
    }

    /**
     * Used as the stop condition for first() in waitToolIsInstalled.
     */
    private fun isInstallationFinished(state: State) =
        state is ChannelState.Idle || state is ChannelState.Terminal

    /**
     * First finds the catalogue entry for the product code, then looks for a channel whose current
     * tool has the same toolId. That channel decides whether the tool counts as installed or
     * installing. Returns null when the code matches no tool, or when nothing is installed and
     * there is no latest stable build.
     */
    private suspend fun findTool(productCode: IntelliJProductCode): ToolInfo? {
        val tool = availableToolsFacade.tools.queryToolInfoOrNull(ToolPredicate.ByProductCode(productCode.code)) ?: return null

        // When several channels hold the same toolId, the first entry in the map's iteration order
        // is used.
        val installedTool = toolManager.state.entries.firstOrNull { (_, state) -> state.value.tool.toolId == tool.toolId }

        return if (installedTool != null) {
            when (val tool = installedTool.value.value.tool) {
                is InstalledTool -> ToolInfo.Installed(installedTool.key, tool)
                is InstallingTool -> ToolInfo.Installing(installedTool.key, tool)
            }
        } else {
            // Only the latest stable build is offered. A product with no stable build therefore
            // ends in FindError, even though the tool itself was found.
            val toolBuild = availableToolsFacade.builds.queryBuildOrNull(BuildPredicate.latestStable(tool.toolId)) ?: return null

            ToolInfo.Available(toolBuild)
        }
    }

    /**
     * The tool's situation as seen by findTool. Installed and Installing keep their channel so the
     * flow can wait on it and launch from it.
     */
    private sealed interface ToolInfo {
        data class Installed(val channelId: ChannelId, val tool: InstalledTool) : ToolInfo

        data class Installing(val channelId: ChannelId, val tool: InstallingTool) : ToolInfo

        data class Available(val toolBuild: ToolBuild) : ToolInfo
    }

    /**
     * Maps each event to a localized title, body and severity. StartInstallation and Installing
     * give the same text, since both tell the user the IDE is still being installed. Only
     * FindError and InstallingError use the Error type.
     */
    fun toNotification(event: ToolInstallationEvent): IdeNotificationRequest {
        return when (event) {
            is StartInstallation -> IdeNotificationRequest(
                i18n.tr("Launching {{IDE}}", "IDE" to event.tool.name),
                i18n.tr("{{IDE}} is being installed. You will get notification when it is ready.", "IDE" to event.tool.name),
                NotificationType.Info,
                "toolbox-tool-installation",
            )

            is Installing -> IdeNotificationRequest(
                i18n.tr("Launching {{IDE}}", "IDE" to event.tool.toolName),
                i18n.tr("{{IDE}} is being installed. You will get notification when it is ready.", "IDE" to event.tool.toolName),
                NotificationType.Info,
                "toolbox-tool-installation",
            )

            is FindError -> IdeNotificationRequest(
                i18n.tr("IDE not found"), i18n.tr("Cannot find an IDE with code '{{code}}'", "code" to event.productCode),
                NotificationType.Error,
                "toolbox-tool-installation",
            )

            is InstallingError -> IdeNotificationRequest(
                i18n.tr("Cannot install {{IDE}}", "IDE" to event.tool.toolName),
                event.reason.localize(i18n),
                NotificationType.Error,
                "toolbox-tool-installation",
            )

            is Launched -> IdeNotificationRequest(
                i18n.tr("Launching {{IDE}}", "IDE" to event.tool.toolName),
                i18n.tr("{{IDE}} is successfully launched", "IDE" to event.tool.toolName),
                NotificationType.Info,
                "toolbox-tool-installation",
            )
        }
    }
}

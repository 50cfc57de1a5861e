/*
 * Exposes a remote tool service through the local ToolStateManager interface by forwarding each
 * call and converting its DTOs into local model types. Most query methods take a remote flow,
 * often combined with toolCounterpartManager.model, fetch the data the DTO references with
 * remoteDataManager.getAll, map the result, and publish it in publishCoroutineScope. The update,
 * downgrade and update-to-skipped actions tell the counterpart manager about the target build
 * before calling the remote service. Each tool description is then adjusted with the state of its
 * local counterpart tool. Progress objects for remote updates are cached per progress id until
 * they report that they have finished.
 */
package com.jetbrains.toolbox.gateway.impl

import com.jetbrains.toolbox.agentNetworkApi.progress.NetworkProgressStateService
import com.jetbrains.toolbox.agentNetworkApi.progress.dto.NetworkProgressId
import com.jetbrains.toolbox.agentNetworkApi.progress.dto.NetworkProgressState
import com.jetbrains.toolbox.agentNetworkApi.progress.dto.ProgressTypeDto
import com.jetbrains.toolbox.agentNetworkApi.tools.ToolManipulationService
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.AvailableToolBuildDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.AvailableToolsListDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.ChangeOptionsDescriptionDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.ChildToolDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.EnterpriseDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.ToolDescriptionDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.ToolDescriptionDto.StateDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.UninstallResultDto
import com.jetbrains.toolbox.common.Progress
import com.jetbrains.toolbox.common.ProgressState
import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.gateway.ToolCounterpart
import com.jetbrains.toolbox.gateway.ToolCounterpartManager
import com.jetbrains.toolbox.gateway.error.ToolError
import com.jetbrains.toolbox.gateway.utils.DtoMappers.toAvailableToolBuild
import com.jetbrains.toolbox.gateway.utils.DtoMappers.toAvailableToolDescription
import com.jetbrains.toolbox.gateway.utils.DtoMappers.toChangeOptionsStatus
import com.jetbrains.toolbox.gateway.utils.DtoMappers.toLocal
import com.jetbrains.toolbox.gateway.utils.DtoMappers.toPreInstallCheckResult
import com.jetbrains.toolbox.gateway.utils.DtoMappers.toRemote
import com.jetbrains.toolbox.gateway.utils.DtoMappers.toWhatsNew
import com.jetbrains.toolbox.gateway.utils.RemoteDataManager
import com.jetbrains.toolbox.gateway.utils.RemoteDataSnapshot
import com.jetbrains.toolbox.i18n.dto.toLocalizableString
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.tools.PreInstallCheckResult
import com.jetbrains.toolbox.tools.ToolStateManager
import com.jetbrains.toolbox.tools.UninstallResult
import com.jetbrains.toolbox.tools.model.AvailableToolBuild
import com.jetbrains.toolbox.tools.model.AvailableToolDescription
import com.jetbrains.toolbox.tools.model.AvailableToolsList
import com.jetbrains.toolbox.tools.model.AvailableVersions
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.ChildTool
import com.jetbrains.toolbox.settings.FreshnessPeriod
import com.jetbrains.toolbox.tools.model.ToolDescription
import com.jetbrains.toolbox.tools.model.ToolDescription.State.ConfigurationPending
import com.jetbrains.toolbox.tools.model.ToolDescription.State.Idle
import com.jetbrains.toolbox.tools.model.ToolDescription.State.Refreshing
import com.jetbrains.toolbox.tools.model.ToolDescription.State.Terminal
import com.jetbrains.toolbox.tools.model.ToolDescription.State.Uninstalling
import com.jetbrains.toolbox.tools.model.ToolDescription.State.UpdatePending
import com.jetbrains.toolbox.tools.model.ToolDescription.State.Updating
import com.jetbrains.toolbox.tools.model.WhatsNew
import com.jetbrains.toolbox.tools.toDescriptionState

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.shareIn
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.filterNotNull
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.allDataIds
import com.jetbrains.toolbox.gateway.utils.DtoMappers.toFreshnessPeriod
import com.jetbrains.toolbox.platform.os.process.model.Pid
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus

import okio.Path.Companion.toPath

import java.util.concurrent.ConcurrentHashMap

/**
 * Holds no tool data of its own. The only mutable state is progressCache, and every flow it
 * returns is shared in publishCoroutineScope, so those flows live as long as the injected
 * coroutineScope.
 */
class RemoteToolStateManager(
    private val toolManipulationService: ToolManipulationService,
    internal val networkProgressStateService: NetworkProgressStateService,
    private val remoteDataManager: RemoteDataManager,
    private val toolCounterpartManager: ToolCounterpartManager,
    internal val i18n: StateFlow<I18n>,
    private val coroutineExceptionHandler: CoroutineExceptionHandler,
    internal val coroutineScope: CoroutineScope
) : ToolStateManager {

    /**
     * Adds the exception handler to the injected scope. A failure in a stateIn or shareIn sharing
     * coroutine, or in a progress cancel launch, therefore goes to coroutineExceptionHandler.
     */
    private val publishCoroutineScope = coroutineScope + coroutineExceptionHandler

    /**
     * Suspends until the installed-tool flow for the channel emits, then keeps only that first
     * value. A null result means the remote side reports no tool on that channel.
     */
    private suspend fun getToolDto(channelId: ChannelId): ToolDescriptionDto? =
        toolManipulationService.getInstalledTool(channelId.toRemote()).first()

    override suspend fun install(toolId: ToolId, versionName: String, buildNumber: BuildNumber, isUnmanaged: Boolean) {
        // The remote install is requested first. If no compatible counterpart can be installed
        // afterwards, the error below is thrown after the remote install has already been
        // requested.
        toolManipulationService.install(toolId, versionName, buildNumber, isUnmanaged)
        // Picks the local counterpart that matches the exact remote tool id and build number being
        // installed.
        val counterpart = ToolCounterpart.compatibleToolCounterpart(ToolCounterpart.Build(toolId, buildNumber))
        val installed = toolCounterpartManager.install(counterpart)
        if (installed == null) {
            throw ToolError.CompatibleClientNotFound(toolId, buildNumber)
        }
    }

    override suspend fun installLocalCounterpart(channelId: ChannelId) {
        // Returns without doing anything when the channel has no remote tool. Unlike install, it
        // ignores the result of the counterpart install, so a missing counterpart raises no error.
        val dto = getToolDto(channelId) ?: return
        val counterpart = ToolCounterpart.compatibleToolCounterpart(dto.toolId, dto.buildNumber)
        toolCounterpartManager.install(counterpart)
    }

    /**
     * mapLatest cancels a snapshot fetch that is still running when a newer list arrives. The
     * single-argument stateIn suspends until the first mapped list is ready and only then returns
     * the StateFlow.
     */
    override suspend fun getAvailableToolsList(): StateFlow<AvailableToolsList> =
        toolManipulationService.availableToolsList().mapLatest { availableToolsListDto ->
            val snapshot = remoteDataManager.getAll(availableToolsListDto.allDataIds)
            availableToolsListDto.toAvailableToolsList(snapshot)
        }.stateIn(publishCoroutineScope)

    // Reports a failure to the exception handler and emits null instead of failing the flow.
    private fun <T> Flow<T?>.catchAndEmitNull(): Flow<T?> =
        catch { exception ->
            coroutineExceptionHandler.handleException(currentCoroutineContext(), exception)
            // After this null is emitted, the upstream flow is finished. In getInstalledTool the
            // combined value then keeps a null DTO, so the description becomes null instead of the
            // whole flow failing.
            emit(null)
        }

    /**
     * Every description starts with counterpartStatus Missing, and decorateWithLocalTool may
     * change that. Icon and other referenced data come from the snapshot. A releaseDate that does
     * not parse becomes null instead of throwing, and a null isUnmanaged becomes false.
     */
    private fun ToolDescriptionDto.toToolDescription(
        localTools: Map<ChannelId, ChannelState>,
        snapshot: RemoteDataSnapshot,
        publishCoroutineScope: CoroutineScope,
    ): ToolDescription = ToolDescription(
        toolId,
        toolName,
        versionName,
        buildNumber,
        productCode,
        state.isInstalled,
        state.toState(publishCoroutineScope),
        ToolDescription.LocalCounterpartStatus.Missing,
        executable?.toPath(),
        arguments,
        changeOptions.toChangeOptionsDescription(snapshot),
        snapshot[icon],
        null,
        true,
        enterprise != null,
        enterprise?.toEnterprise(),
        reSharper?.let { ToolDescription.ReSharper },
        childTools?.map { it.toChildTool(snapshot) },
        whatsNewAvailable,
        otherVersionsAreAvailable,
        additionalLinks,
        releaseDate?.let { runCatching { kotlinx.datetime.LocalDateTime.parse(it) }.getOrNull() },
        licenseInfo,
        vendor,
        isUnmanaged ?: false,
        supportsUpdateAndUninstall,
        revisionInfo
    ).decorateWithLocalTool(localTools)

    /**
     * combine emits again whenever the remote tool or the local counterpart model changes. A
     * change in local counterpart state therefore rebuilds the decorated description even when the
     * remote tool has not changed.
     */
    override suspend fun getInstalledTool(channelId: ChannelId): StateFlow<ToolDescription?> =
        combine(
            toolManipulationService.getInstalledTool(channelId.toRemote()).catchAndEmitNull(),
            toolCounterpartManager.model,
            ::Pair
        ).mapLatest { (dto, localTools) ->
            dto?.let {
                // Only the ids that this DTO references are fetched. mapLatest drops a fetch that
                // is still in progress when a newer pair arrives.
                val snapshot = remoteDataManager.getAll(it.allDataIds)
                it.toToolDescription(localTools, snapshot, publishCoroutineScope)
            }
        }.stateIn(publishCoroutineScope)

    /**
     * findInstalledTool returns the remote channel id together with the DTO. The channel id is
     * turned into a local one so callers can use it with the other methods here.
     */
    override suspend fun getInstalledTool(toolId: ToolId, versionName: String, buildNumber: BuildNumber): StateFlow<Pair<ChannelId, ToolDescription>?> =
        combine(
            toolManipulationService.findInstalledTool(toolId, versionName, buildNumber),
            toolCounterpartManager.model,
            ::Pair
        ).mapLatest { (result, localTools) ->
            result?.let { (channelId, dto) ->
                val channelIdLocal = channelId.toLocal()
                val snapshot = remoteDataManager.getAll(dto.allDataIds)
                channelIdLocal to dto.toToolDescription(localTools, snapshot, publishCoroutineScope)
            }
        }.stateIn(publishCoroutineScope)

    override suspend fun getWhatsNew(channelId: ChannelId): StateFlow<WhatsNew?> =
        toolManipulationService.getWhatsNew(channelId.toRemote())
            .mapLatest {
                it?.let { dto ->
                    val snapshot = remoteDataManager.getAll(dto.allDataIds)
                    dto.toWhatsNew(snapshot)
                }
            }.stateIn(publishCoroutineScope)

    /**
     * Ids from all tools are gathered into one getAll call, so the whole list needs one snapshot
     * fetch instead of one per tool. The order from the remote side is kept.
     */
    override suspend fun getOrderedTools(toolId: ToolId?): StateFlow<List<Pair<ChannelId, ToolDescription>>> =
        combine(
            toolManipulationService.getOrderedInstalledTools(toolId),
            toolCounterpartManager.model,
            ::Pair
        ).mapLatest { (orderedDto, localTools) ->
            val snapshot = remoteDataManager.getAll(orderedDto.flatMap { it.second.allDataIds })
            orderedDto.map { (channelId, tool) -> channelId.toLocal() to tool.toToolDescription(localTools, snapshot, publishCoroutineScope) }
        }.stateIn(publishCoroutineScope)

    /**
     * Unlike the overrides, this returns a cold flow that is not shared. Each freshness value is
     * converted with toFreshnessPeriod under its ToolId key.
     */
    suspend fun toolFreshness(): Flow<Map<ToolId, FreshnessPeriod>> =
        toolManipulationService.toolFreshness().map { freshness -> freshness.toMap().mapValues { it.value.toFreshnessPeriod() } }

    // Reordering and refreshing are no-ops for remote tools.
    override suspend fun reorderTools(fromIndex: Int, toIndex: Int) {}
    override suspend fun refresh(channelId: ChannelId) {}

    /**
     * Null builds are dropped by filterNotNull, so subscribers see nothing until the remote side
     * knows the build. shareIn does not suspend, so this returns at once, and replay = 1 hands the
     * latest build to late subscribers.
     */
    override suspend fun getAvailableToolBuild(toolId: ToolId, versionName: String, buildNumber: BuildNumber): SharedFlow<AvailableToolBuild> =
        toolManipulationService.getAvailableToolBuild(toolId, versionName, buildNumber)
            .mapLatest {
                it?.let { dto ->
                    val snapshot = remoteDataManager.getAll(dto.allDataIds)
                    dto.toAvailableToolBuild(snapshot)
                }
            }.filterNotNull().shareIn(publishCoroutineScope, SharingStarted.Eagerly, replay = 1)

    override suspend fun getAvailableVersions(toolId: ToolId): StateFlow<AvailableVersions> {
        // Passes the remote flow through without mapping. It is not the suspending stateIn
        // variant, but it still suspends until the first value arrives.
        return toolManipulationService.getAvailableVersions(toolId).stateIn(publishCoroutineScope)
    }

    /**
     * A null DTO stays null here instead of being filtered out as in getAvailableToolBuild, so the
     * StateFlow can hold null.
     */
    override suspend fun getAvailableTool(toolId: ToolId): StateFlow<AvailableToolDescription?> =
        toolManipulationService.getAvailableTool(toolId)
            .mapLatest {
                it?.let { dto ->
                    val snapshot = remoteDataManager.getAll(dto.allDataIds)
                    dto.toAvailableToolDescription(snapshot)
                }
            }
            .stateIn(publishCoroutineScope)

    override suspend fun canInstall(toolId: ToolId, versionName: String, buildNumber: BuildNumber): PreInstallCheckResult =
        toolManipulationService.canInstall(toolId, versionName, buildNumber).toPreInstallCheckResult()

    override suspend fun revealed(toolId: ToolId) = toolManipulationService.revealed(toolId)

    override suspend fun explored(toolId: ToolId) = toolManipulationService.explored(toolId)

    /**
     * Only the remote check is consulted; the local counterpart is not checked.
     */
    override suspend fun canDowngrade(channelId: ChannelId): PreInstallCheckResult =
        toolManipulationService.canDowngrade(channelId.toRemote()).toPreInstallCheckResult()

    override suspend fun downgrade(channelId: ChannelId) {
        // Before the remote downgrade, the counterpart manager is told the target build from the
        // tool's change options. If there is no tool or no downgrade option, only the remote
        // downgrade runs.
        getToolDto(channelId)
            ?.changeOptions
            ?.downgrade
            ?.also { toolCounterpartManager.onDowngrade(it.toBuild()) }
        return toolManipulationService.downgrade(channelId.toRemote())
    }

    override suspend fun canUpdate(channelId: ChannelId): PreInstallCheckResult =
        toolManipulationService.canUpdate(channelId.toRemote()).toPreInstallCheckResult()

    override suspend fun update(channelId: ChannelId) {
        // Works like downgrade but uses the update build: the counterpart is notified first when
        // an update option exists, then the remote update runs.
        getToolDto(channelId)
            ?.changeOptions
            ?.update
            ?.also { toolCounterpartManager.onUpdate(it.toBuild()) }
        return toolManipulationService.update(channelId.toRemote())
    }

    /**
     * Only the remote side is called here; no counterpart notification happens, unlike in update.
     */
    override suspend fun updateAll(): Unit = toolManipulationService.updateAll()

    override suspend fun canUninstall(channelId: ChannelId): UninstallResult =
        toolManipulationService.canUninstall(channelId.toRemote()).toUninstallResult()

    override suspend fun uninstall(channelId: ChannelId): Unit = toolManipulationService.uninstall(channelId.toRemote())

    /**
     * The DTO is read before the remote cancel and kept, so the counterpart for that build can be
     * cancelled afterwards. If no tool is found, only the remote cancel happens.
     */
    override suspend fun cancelInstallOrUpdate(channelId: ChannelId) {
        val tool = getToolDto(channelId)
        toolManipulationService.cancel(channelId.toRemote())
        tool?.let {
            toolCounterpartManager.cancel(ToolCounterpart.compatibleToolCounterpart(it.toolId, it.buildNumber))
        }
    }

    override suspend fun skipUpdate(channelId: ChannelId, buildNumber: BuildNumber): Unit =
        toolManipulationService.skipUpdate(channelId.toRemote(), buildNumber)

    override suspend fun canUpdateToSkipped(channelId: ChannelId): PreInstallCheckResult =
        toolManipulationService.canUpdateToSkipped(channelId.toRemote()).toPreInstallCheckResult()

    override suspend fun updateToSkipped(channelId: ChannelId) {
        // Uses the skipped-update build from change options to notify the counterpart manager,
        // then asks the remote side to update to the skipped build.
        getToolDto(channelId)
            ?.changeOptions
            ?.skippedUpdate
            ?.also { toolCounterpartManager.onUpdateToSkipped(it.toBuild()) }
        return toolManipulationService.updateToSkipped(channelId.toRemote())
    }

    override suspend fun stopToUpdate(channelId: ChannelId, force: Boolean): Unit =
        toolManipulationService.stopToUpdate(channelId.toRemote(), force)

    /**
     * Converts a build DTO into the key the counterpart manager uses for onUpdate, onDowngrade and
     * onUpdateToSkipped.
     */
    private fun AvailableToolBuildDto.toBuild() = ToolCounterpart.Build(toolId, buildNumber)

    /**
     * Icons and descriptions are looked up in the snapshot. A missing plain description becomes an
     * empty string, while the HTML description stays nullable.
     */
    private fun AvailableToolsListDto.toAvailableToolsList(snapshot: RemoteDataSnapshot): AvailableToolsList =
        AvailableToolsList(
            tools.map {
                AvailableToolsList.Tool(
                    it.toolId,
                    it.name,
                    snapshot[it.icon],
                    it.vendor,
                    snapshot[it.description] ?: "",
                    snapshot[it.htmlDescription],
                    it.launched,
                    it.languages,
                    it.latestStableBuild,
                    it.latestStableVersionName,
                    it.freshnessPeriod?.toFreshnessPeriod(),
                    it.licenseInfo
                )
            }
        )

    /**
     * Finds the local channel of the compatible counterpart, reads its ChannelState from
     * localTools and converts it. If any step gives null, the description is returned unchanged.
     * Example: remote Idle and local Updating gives the local Updating state marked not
     * cancellable, with status Missing. Remote Idle and local Idle keeps the remote state, with
     * status Installed.
     */
    private fun ToolDescription.decorateWithLocalTool(localTools: Map<ChannelId, ChannelState>): ToolDescription =
        toolCounterpartManager.findTool(ToolCounterpart.compatibleToolCounterpart(toolId, buildNumber))
            ?.let { localTools[it] }
            ?.toDescriptionState()
            ?.let { localState ->
                copy(
                    state = if (state.isIdle() && !localState.isIdle()) localState.withCancellable(false) else state,
                    counterpartStatus = when (localState.isIdle()) {
                        true -> ToolDescription.LocalCounterpartStatus.Installed
                        else -> ToolDescription.LocalCounterpartStatus.Missing
                    }
                )
            } ?: this

    /**
     * Maps each remote state variant to the matching local state. Titles and reasons become
     * localizable strings, Updating gets a cached Progress and a fixed configurator flow, and the
     * UpdatePending reason is converted like an uninstall check result.
     */
    private fun StateDto.toState(publishCoroutineScope: CoroutineScope): ToolDescription.State = when (this) {
        is StateDto.ConfigurationPending -> {
            ConfigurationPending(
                title = title.toLocalizableString(),
                isInstalled = isInstalled,
                isCancelable = isCancelable,
                restartState = restartState
            )
        }
        is StateDto.Idle -> {
            Idle(
                title = title.toLocalizableString(),
                isInstalled = isInstalled,
                isCancelable = isCancelable
            )
        }
        is StateDto.Refreshing -> {
            Refreshing(
                title = title.toLocalizableString(),
                isInstalled = isInstalled,
                isCancelable = isCancelable
            )
        }
        is StateDto.Terminal -> {
            Terminal(
                title = title.toLocalizableString(),
                isInstalled = isInstalled,
                isCancelable = isCancelable,
                reason = reason?.toLocalizableString()
            )
        }
        is StateDto.Uninstalling -> {
            Uninstalling(
                title = title.toLocalizableString(),
                isInstalled = isInstalled,
                isCancelable = isCancelable
            )
        }
        is StateDto.Updating -> {
            Updating(
                title = title.toLocalizableString(),
                isInstalled = isInstalled,
                isCancelable = isCancelable,
                isLaunchable = isLaunchable,
                configurator = configurator?.let { SingleStateFlow(it.toLocalizableString()) },
                progressState = progressState?.let { id -> getProgress(id, publishCoroutineScope) }
            )
        }
        is StateDto.UpdatePending -> {
            UpdatePending(
                title = title.toLocalizableString(),
                isInstalled = isInstalled,
                isCancelable = isCancelable,
                reason = reason.toUninstallResult(),
                restartState = restartState,
                updateVersionName = updateVersionName
            )
        }
    }

    /**
     * Copies the network progress fields into a ProgressState, localizing the title and error and
     * widening totalSteps to Long.
     */
    internal fun NetworkProgressState.toProgressState(): ProgressState {
        val pe = this
        val title = pe.title.toLocalizableString()
        val type = pe.type.toProgressType()
        val totalSteps = pe.totalSteps
        val isCancelable = pe.isCancelable
        val isCanceled = pe.isCanceled
        val error = pe.error?.toLocalizableString()
        val isFinished = pe.isFinished
        return ProgressState(
            title,
            type,
            totalSteps.toLong(),
            isCancelable,
            isCanceled,
            error,
            isFinished
        )
    }

    /**
     * computeIfAbsent returns one Progress per id, so descriptions that are rebuilt for the same
     * update share a single state flow and are not subscribed to again. The state starts as null
     * and is collected eagerly. cancel only launches the remote cancel and does not wait for it.
     */
    private fun getProgress(id: NetworkProgressId, publishCoroutineScope: CoroutineScope): Progress =
        progressCache.computeIfAbsent(id) { progressId ->
            val progress = object : Progress {
                override val state: StateFlow<ProgressState?> =
                    networkProgressStateService.getState(progressId)
                        .map { it.toProgressState() }
                        .stateIn(publishCoroutineScope, SharingStarted.Eagerly, null)

                override fun cancel() {
                    publishCoroutineScope.launch { networkProgressStateService.cancel(progressId) }
                }
            }
            // Launched in coroutineScope, which does not include the exception handler. Once the
            // entry is removed after finishing, a later request for the same id builds a new
            // Progress.
            coroutineScope.launch {
                // Forget the cached progress once it reports completion
                progress.state.first { it?.isFinished == true }
                progressCache.remove(id)
            }
            progress
        }

    /**
     * Maps each of the three progress types to the local type of the same name.
     */
    private fun ProgressTypeDto.toProgressType(): Progress.ProgressType = when (this) {
        ProgressTypeDto.HIDDEN -> Progress.ProgressType.HIDDEN
        ProgressTypeDto.INDETERMINATE -> Progress.ProgressType.INDETERMINATE
        ProgressTypeDto.NORMAL -> Progress.ProgressType.NORMAL
    }

    /**
     * A concurrent map, because entries are added by getProgress and removed by the cleanup
     * coroutines that getProgress launches.
     */
    private val progressCache = ConcurrentHashMap<NetworkProgressId, Progress>()
    /**
     * Each optional build (update, skipped update, downgrade) is mapped with the same snapshot. A
     * missing option stays null, which is what lets update, downgrade and updateToSkipped skip the
     * counterpart notification.
     */
    private fun ChangeOptionsDescriptionDto.toChangeOptionsDescription(snapshot: RemoteDataSnapshot): ToolDescription.ChangeOptionsDescription =
        ToolDescription.ChangeOptionsDescription(
            update = update?.toAvailableToolBuild(snapshot),
            skippedUpdate = skippedUpdate?.toAvailableToolBuild(snapshot),
            downgrade = downgrade?.toAvailableToolBuild(snapshot),
            status = status.toChangeOptionsStatus(),
            failedUpdate = failedUpdate
        )

    /**
     * The child tool's icon is resolved from the snapshot, and its executable string is converted
     * to an okio Path.
     */
    private fun ChildToolDto.toChildTool(snapshot: RemoteDataSnapshot): ChildTool =
        ChildTool(title, snapshot[icon], executable.toPath(), arguments)

    /**
     * Maps each uninstall result one to one. For Running, each process DTO is copied into a local
     * Process, with its pid wrapped in Pid.
     */
    private fun UninstallResultDto.toUninstallResult(): UninstallResult = when (this) {
        is UninstallResultDto.Blocked -> UninstallResult.Blocked(by)
        UninstallResultDto.DirectoryIsNotWritable -> UninstallResult.DirectoryIsNotWritable
        UninstallResultDto.NotSupported -> UninstallResult.NotSupported
        is UninstallResultDto.Running -> UninstallResult.Running(
            processes.map {
                UninstallResult.Running.Process(Pid(it.pid), it.name, it.executablePath, it.fromToolDirectory)
            }
        )
        UninstallResultDto.Success -> UninstallResult.Success
        is UninstallResultDto.UninstallerProcessFailure -> UninstallResult.UninstallerProcessFailure(reason)
        UninstallResultDto.UninstallerStarted -> UninstallResult.UninstallerStarted
        UninstallResultDto.UninstallerUnavailable -> UninstallResult.UninstallerUnavailable
        is UninstallResultDto.UnknownFailure -> UninstallResult.UnknownFailure(reason)
    }

    /**
     * The notification is optional. When it is present, its expiry flag, deadline and description
     * are copied unchanged.
     */
    private fun EnterpriseDto.toEnterprise(): ToolDescription.Enterprise = ToolDescription.Enterprise(
        notification = notification?.run {
            ToolDescription.Enterprise.Notification(
                isExpired = isExpired,
                deadline = deadline,
                description = description
            )
        }
    )
}

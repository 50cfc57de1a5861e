/*
 * Tracks tool processes running in a remote dev environment and exposes them as local ToolProcess
 * objects. Each non-null RawInterfaces value from the constructor flow is handed to a handler that
 * runs in a supervisor scope, and the previous handler is cancelled whenever a new value arrives.
 * Remote processes are wrapped as RemoteToolProcess, whose state follows whichever interfaces are
 * current. Shutdown closes the matching client connection, asks the IDE to exit, and then asks the
 * remote service to stop the process. Status flows emit an empty map as their last value once the
 * manager's scope job completes.
 */
package com.jetbrains.toolbox.gateway.impl

import com.intellij.station.comms.common.services.IdeExitRequest
import com.intellij.station.comms.common.services.IdeExitService
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.ToolProcessIdDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.ToolProcessStateDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.ToolRemoteDevStatusDto
import com.jetbrains.toolbox.api.remoteDev.tools.ToolDetails
import com.jetbrains.toolbox.api.remoteDev.tools.ToolLifetimeListener
import com.jetbrains.toolbox.common.extensions.parseFragment
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.RawInterfaces
import com.jetbrains.toolbox.gateway.ToolToConnectionAssociationManager
import com.jetbrains.toolbox.gateway.project.toProjectEnvironmentId
import com.jetbrains.toolbox.gateway.utils.DtoMappers.toLocal
import com.jetbrains.toolbox.gateway.utils.DtoMappers.toRemote
import com.jetbrains.toolbox.interop.ProcessOutputHandler
import com.jetbrains.toolbox.interop.RunAsMode
import com.jetbrains.toolbox.jbclient.clientLink.JBClientConnectionHandleManager
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.os.process.model.Pid
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.project.fullRemoteProjectId
import com.jetbrains.toolbox.tools.AbstractToolProcessManager
import com.jetbrains.toolbox.tools.ProjectStatus
import com.jetbrains.toolbox.manager.tool.ToolStatus
import com.jetbrains.toolbox.tools.launcher.ToolParameters
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ProjectId
import com.jetbrains.toolbox.tools.model.ToolProcess
import com.jetbrains.toolbox.tools.model.ToolProcessEvent
import com.jetbrains.toolbox.tools.model.ToolProcessState
import com.jetbrains.toolbox.tools.model.ToolRemoteDevStatus
import com.jetbrains.toolbox.tools.model.getChannelIdOrNull
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import org.tinylog.kotlin.Logger

/**
 * The same coroutineScope is passed to the superclass and is also used here for the collector in
 * init and for the end-of-life signal in endWhenClosed.
 */
internal class RemoteToolProcessManager(
    private val environmentId: DevEnvironmentId,
    private val rawInterfaces: StateFlow<RawInterfaces?>,
    private val clientHandleManager: JBClientConnectionHandleManager,
    private val toolToConnectionAssociation: ToolToConnectionAssociationManager.ToolToConnectionAssociation,
    private val clientConnectionTracker: ClientConnectionTracker,
    private val toolLifetimeListener: ToolLifetimeListener?,
    internal val coroutineScope: CoroutineScope,
) : AbstractToolProcessManager(coroutineScope) {

    /**
     * Backing store for processes. It starts empty and is internal, so it can be updated from
     * outside this class.
     */
    internal val _processes: MutableStateFlow<Set<ToolProcess>> = MutableStateFlow(emptySet())

    override val processes: StateFlow<Set<ToolProcess>> = _processes.asStateFlow()

    init {
        // collectLatest cancels the running handler when rawInterfaces emits again. A null
        // emission therefore stops the old handler without starting a new one.
        coroutineScope.launch {
            rawInterfaces.collectLatest {
                if (it != null) handleRawInterfaces(it)
            }
        }
    }

    /**
     * supervisorScope keeps one failing child from cancelling its siblings, and it suspends until
     * all children finish, so the handler stays active until collectLatest replaces or cancels it.
     */
    internal suspend fun handleRawInterfaces(rawInterfaces: RawInterfaces) = supervisorScope {
        handleRawInterfacesScope(this@RemoteToolProcessManager, rawInterfaces, this)
    }

    override suspend fun launchTool(
        channelId: ChannelId,
        toolId: ToolId,
        projectPath: String?,
        launchArguments: List<String>?,
        runAs: RunAsMode?,
        runInSplitMode: Boolean?,
        handleOut: ProcessOutputHandler?,
        handleErr: ProcessOutputHandler?,
        toolParametersOverride: ToolParameters?
    ): ToolProcess {
        TODO("Not yet implemented")
    }

    /**
     * The getter builds a new wrapped flow on each access. Collectors get the superclass values
     * and then emptyMap() once the manager's scope job ends.
     */
    override val statusPerChannel: Flow<Map<ChannelId, ToolStatus>> get() =
        super.statusPerChannel.endWhenClosed(emptyMap())

    override val statusPerProject: Flow<Map<ProjectId, ProjectStatus>> get() =
        super.statusPerProject.endWhenClosed(emptyMap())

    /**
     * Forwards every upstream value through the channel while waiting for the manager's scope job.
     * When the wait ends, forwarding stops and finalValue is sent as the last element. If the
     * collecting coroutine is itself cancelled, the same steps run and the exception is rethrown.
     */
    private fun <T> Flow<T>.endWhenClosed(finalValue: T): Flow<T> = channelFlow {
        val originalFlowCollector = launch {
            this@endWhenClosed.collect {
                channel.send(it)
            }
        }

        try {
            // join returns normally when the manager's job completes or is cancelled. It throws
            // only when this flow's own collector is cancelled.
            coroutineScope.coroutineContext.job.join()
        } catch (e: Throwable) {
            originalFlowCollector.cancelAndJoin()
            channel.send(finalValue)
            throw e
        }

        // Cancelling and joining the forwarder before sending finalValue stops any upstream value
        // from arriving after it.
        originalFlowCollector.cancelAndJoin()
        channel.send(finalValue)
    }

    /**
     * The caller supplies the scope, so each wrapped process's eagerly shared state flow lives and
     * dies with that scope rather than with the manager's.
     */
    internal fun wrapRemoteProcess(cs: CoroutineScope, id: ToolProcessIdDto) = RemoteToolProcess(
        id,
        environmentId,
        rawInterfaces,
        clientHandleManager,
        toolToConnectionAssociation,
        clientConnectionTracker,
        cs
    )

    /**
     * Calls onToolShutdown only for remote IDE processes that have a channel id, while remote
     * services are available and the installed tool description arrives within 10 seconds. In
     * every other case it returns early, logging a warning for the last three.
     */
    internal suspend fun notifyProcessFinished(remoteToolProcess: RemoteToolProcess) {
        if (toolLifetimeListener == null) {
            return
        }

        val state = remoteToolProcess.state.value
        // Processing continues if the state carries a non-null remoteDevStatus, or is Terminated
        // with wasRemoteIde true. For example, Terminated with wasRemoteIde=false returns here,
        // while ToolActive with a remoteDevStatus continues.
        if ((state as? ToolProcessState.MaybeHasRemoteDevStatus)?.remoteDevStatus == null && (state as? ToolProcessState.Terminated)?.wasRemoteIde != true) {
            // We care only about remote IDEs
            return
        }

        val channelId = remoteToolProcess.state.value.getChannelIdOrNull()
        if (channelId == null) {
            Logger.warn("No channel id for remote process found, tool lifetime listener cannot be notified")
            return
        }

        val toolManipulationService = rawInterfaces.value?.remoteToolService
        if (toolManipulationService == null) {
            Logger.warn("Tool manipulation service is not available, tool lifetime listener cannot be notified")
            return
        }

        // withTimeoutOrNull yields null if the first description is not emitted within 10 seconds,
        // which is handled below like a missing description.
        val toolDescription = withTimeoutOrNull(10.seconds) { toolManipulationService.getInstalledTool(channelId.toRemote()).first() }
        if (toolDescription == null) {
            Logger.warn("Tool description is not available, tool lifetime listener cannot be notified")
            return
        }

        // A missing product code becomes an empty string, so ToolDetails always receives a
        // non-null code.
        val productCode = toolDescription.productCode.orEmpty()
        val buildNumber = toolDescription.buildNumber.toString()
        val installationPath = toolManipulationService.getInstallationPath(channelId.toRemote())

        val toolDetails = ToolDetails(productCode, buildNumber, installationPath)

        toolLifetimeListener.onToolShutdown(toolDetails)
    }

    /**
     * Legacy status events are not handled by this manager; error throws IllegalStateException.
     */
    override fun onLegacyStatus(event: ToolProcessEvent.LegacyStatus) {
        error("Unsupported operation")
    }

    /**
     * Pids are unwrapped to raw values and the timeout is truncated to whole milliseconds (1.5 s
     * becomes 1500). The result is false when interfaces or the process service are absent.
     */
    override suspend fun destroy(pids: List<Pid>, forced: Boolean, timeout: Duration): Boolean =
        rawInterfaces.value?.toolProcessService?.destroy(pids.map { it.value }, forced, timeout.inWholeMilliseconds) ?: false

    companion object {
        /**
         * As a data class, its equals and hashCode cover every constructor property, including the
         * scope and collaborators, and not only id.
         */
        internal data class RemoteToolProcess(
            internal val id: ToolProcessIdDto,
            internal val environmentId: DevEnvironmentId,
            private val rawInterfaces: StateFlow<RawInterfaces?>,
            private val clientHandleManager: JBClientConnectionHandleManager,
            private val toolToConnectionAssociation: ToolToConnectionAssociationManager.ToolToConnectionAssociation,
            private val clientConnectionTracker: ClientConnectionTracker,
            val coroutineScope: CoroutineScope
        ) : ToolProcess {
            /**
             * flatMapLatest switches to the new service's state stream whenever rawInterfaces
             * changes, and falls back to NoProcess when interfaces are null. Eager sharing starts
             * collecting immediately, with NoProcess as the initial value.
             */
            override val state: StateFlow<ToolProcessState> = rawInterfaces
                .flatMapLatest {
                    it?.toolProcessService?.getState(id)?.map { dto -> dto.toProcessState(environmentId) }
                        ?: flowOf(ToolProcessState.NoProcess)
                }
                .stateIn(coroutineScope, SharingStarted.Eagerly, ToolProcessState.NoProcess)

            /**
             * Returns without doing anything when no interfaces are available. Otherwise it always
             * ends with a remote shutdown, with the client-side steps run first only when a
             * channel id is known.
             */
            override suspend fun shutdown(forced: Boolean) {
                val rawInterfaces = rawInterfaces.value ?: return
                val toolProcessService = rawInterfaces.toolProcessService
                val toolLauncherService = rawInterfaces.toolLauncherService
                // Reads the first state straight from the service instead of the cached state,
                // which may still hold the initial NoProcess.
                val channelId = toolProcessService.getState(id).first().toProcessState(environmentId).getChannelIdOrNull()

                if (channelId == null) {
                    Logger.error("No channel id for remote process found, fallback to remote shutdown")
                    toolProcessService.shutdown(id, forced)
                    return
                }

                val connectionHandle = toolToConnectionAssociation.getConnectionForTool(channelId.toRemote())
                // The fingerprint is the "fp" entry of the join link's fragment. It is null when
                // there is no associated connection, no join link or no such key.
                val fingerprint = connectionHandle
                    ?.currentJoinLink
                    ?.parseFragment()
                    ?.get("fp")

                // The result is non-null only when a matching connection was found and closed. It
                // is used below only for the "no client" log check.
                val jbClientConnectionHandle = clientHandleManager.findConnectionByFingerprint(fingerprint)
                    ?.let {
                        Logger.info("Found client connected to the tool ${channelId}. Shutting down...")
                        it.close()
                    }

                val jbClientHandle = clientConnectionTracker.tryGetServicesClient(environmentId, channelId.value)

                // An exit request is sent only when a services client exists and its IDE
                // connection supports IdeExitService.
                if (jbClientHandle != null && jbClientHandle.ideConnection.supports(IdeExitService)) {
                    jbClientHandle.request(IdeExitService, IdeExitRequest(true, true, false))
                }

                // This step only logs; the remote shutdown below runs regardless.
                if (jbClientConnectionHandle == null && jbClientHandle == null) {
                    Logger.info("No client connected to the tool ${channelId}")
                }

                toolProcessService.shutdown(id, forced)
            }
        }

        /**
         * Maps remote DTO states to local ones. Pids are wrapped, channel ids converted, and the
         * third argument is left null. Project ids are turned into full remote ids scoped to this
         * environment. ExitingDto maps its previous state recursively, which must map to a
         * RunningProcess or the cast throws ClassCastException.
         */
        internal fun ToolProcessStateDto.toProcessState(environmentId: DevEnvironmentId): ToolProcessState =
            when (this) {
                is ToolProcessStateDto.NoProcessDto -> ToolProcessState.NoProcess
                is ToolProcessStateDto.ProcExistsDto -> ToolProcessState.ProcExists(
                    Pid(pid),
                    channelId?.toLocal(),
                    null,
                    remoteDevStatus = remoteDevStatus?.toLocal()
                )

                is ToolProcessStateDto.ToolActiveDto -> ToolProcessState.ToolActive(
                    Pid(pid),
                    channelId?.toLocal(),
                    null,
                    projects = projects.map { fullRemoteProjectId(environmentId.toProjectEnvironmentId(), it) }.toSet(),
                    remoteDevStatus = remoteDevStatus?.toLocal()
                )

                is ToolProcessStateDto.ToolErrorDto -> ToolProcessState.ToolError(
                    Pid(pid),
                    channelId?.toLocal(),
                    null,
                    projects = projects.map { fullRemoteProjectId(environmentId.toProjectEnvironmentId(), it) }.toSet(),
                    remoteDevStatus = remoteDevStatus?.toLocal()
                )

                is ToolProcessStateDto.ExitingDto -> ToolProcessState.Exiting(
                    forced,
                    previousState.toProcessState(environmentId) as ToolProcessState.RunningProcess
                )

                is ToolProcessStateDto.TerminatedDto -> ToolProcessState.Terminated(channelId?.toLocal(), wasRemoteIde = wasRemoteIde)
            }

        /**
         * Copies the IntelliJ remote-dev status field by field, wrapping toolId and buildNumber
         * into their typed values.
         */
        private fun ToolRemoteDevStatusDto.toLocal(): ToolRemoteDevStatus.IntelliJ {
            val dto = this
            return when (dto) {
                is ToolRemoteDevStatusDto.IntelliJRemoteDevStatusDto -> ToolRemoteDevStatus.IntelliJ(
                    pid = dto.pid,
                    joinLink = dto.joinLink,
                    isControllerConnected = dto.isControllerConnected,
                    secondsSinceLastControllerActivity = dto.secondsSinceLastControllerActivity,
                    backgroundTasksRunning = dto.backgroundTasksRunning,
                    toolId = ToolId(dto.toolId),
                    buildNumber = BuildNumber(dto.buildNumber)
                )
            }
        }
    }
}

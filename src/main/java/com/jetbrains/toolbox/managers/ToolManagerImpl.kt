/*
 * Keeps one state machine per tool channel and publishes their combined state to the rest of the
 * application. During construction it reads the saved channel files, keeps one entry per
 * installation directory, adds preinstalled channels and a Toolbox channel, and starts each saved
 * machine with either a Refresh or a Recovery event. The `_channelState` map is shared by
 * everything else. Install requests attach new machines to it, and newly detected local tools are
 * merged into it with a compare-and-set loop. Public requests look up a machine by id, check
 * environment permissions where needed, then queue or process an event. `transitions` and `model`
 * re-subscribe every time the map changes.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.app.logger.LoggedError
import com.jetbrains.toolbox.ApplicationsRefresher
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.common.StateMachine
import com.jetbrains.toolbox.common.StateMachineException
import com.jetbrains.toolbox.common.TransitionEvent
import com.jetbrains.toolbox.common.coroutines.flow.DerivedStateFlow
import com.jetbrains.toolbox.environment.EnvironmentDescriptorProvider
import com.jetbrains.toolbox.environment.isToolInstallationAllowed
import com.jetbrains.toolbox.environment.isToolUninstallationAllowed
import com.jetbrains.toolbox.environment.isToolUpdateAllowed
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.manager.tool.ToolInstanceHelper
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.withNewInstallDirectoryForTools
import com.jetbrains.toolbox.tools.ChannelStateWorkers
import com.jetbrains.toolbox.tools.ToolUninstaller
import com.jetbrains.toolbox.tools.UninstallResult
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.WellKnownChannelId
import com.jetbrains.toolbox.tools.channelStateMachine
import com.jetbrains.toolbox.tools.model.AdditionalInstallAction
import com.jetbrains.toolbox.tools.model.ApplicationMajorVersion
import com.jetbrains.toolbox.tools.model.Channel
import com.jetbrains.toolbox.tools.model.ChannelBackupOptions
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelEvent.ConfigurationOnClosedToolRequired
import com.jetbrains.toolbox.tools.model.ChannelEvent.ConfigurationRequired
import com.jetbrains.toolbox.tools.model.ChannelEvent.Detected
import com.jetbrains.toolbox.tools.model.ChannelEvent.Recovery
import com.jetbrains.toolbox.tools.model.ChannelEvent.Refresh
import com.jetbrains.toolbox.tools.model.ChannelEvent.Request
import com.jetbrains.toolbox.tools.model.ChannelEvent.Request.StopToUpdate
import com.jetbrains.toolbox.tools.model.ChannelEvent.ToolInstanceChangeRequired
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.EphemeralTool
import com.jetbrains.toolbox.tools.model.FileAssociationsSupport
import com.jetbrains.toolbox.tools.model.InstallSource
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.PreinstalledChannel
import com.jetbrains.toolbox.tools.model.State
import com.jetbrains.toolbox.tools.model.ToolBuild
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolReconfigurator
import com.jetbrains.toolbox.tools.model.ToolTerminator
import com.jetbrains.toolbox.tools.model.toToolInstanceOrNull
import com.jetbrains.toolbox.tools.provider.AvailableToolsFacade
import com.jetbrains.toolbox.tools.provider.ChannelFileHelper
import com.jetbrains.toolbox.tools.provider.DetectedToolUpdate
import com.jetbrains.toolbox.tools.provider.LocalToolPathManager
import com.jetbrains.toolbox.tools.provider.LocalToolProvider
import com.jetbrains.toolbox.tools.provider.PreinstalledChannelFileHelper
import com.jetbrains.toolbox.tools.recovery.RecoveryManager
import com.jetbrains.toolbox.versionNumber
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.runningFold
import kotlinx.coroutines.flow.shareIn
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import okio.FileSystem
import okio.Path
import org.jetbrains.annotations.VisibleForTesting
import org.tinylog.kotlin.Logger

/**
 * When `autoUpdate` is false, the init block starts none of its collectors. Local scans, refresh
 * runs, tools-version changes and environment changes then never reach the machines, but direct
 * requests still work.
 */
@VisibleForTesting
class ToolManagerImpl(
    private val settingsManager: SettingsManager,
    private val toolUninstaller: ToolUninstaller,
    internal val localToolPathManager: LocalToolPathManager,
    internal val localToolProvider: LocalToolProvider,
    private val availableToolsFacade: AvailableToolsFacade,
    private val fileSystem: FileSystem,
    internal val channelFileHelper: ChannelFileHelper,
    private val preinstalledChannelFileHelper: PreinstalledChannelFileHelper,
    private val toolInstanceHelper: ToolInstanceHelper,
    internal val channelStateWorkers: ChannelStateWorkers,
    private val osIntegrationManager: OSIntegrationManager,
    internal val applicationsRefresher: ApplicationsRefresher,
    internal val coroutineScope: CoroutineScope,
    private val environmentDescriptorProvider: EnvironmentDescriptorProvider,
    private val recoveryManager: RecoveryManager,
    private val selfAutoUpdateAllowed: Boolean,
    autoUpdate: Boolean = true
) : ToolManager {

    /*
    Contains recently removed channels.
    They are filtered out of the public visible channel model.
     */
    internal val removedChannelIds = ConcurrentHashMap<ChannelId, Unit>()

    /*
    Contains initialized state machines, attached to this ToolManger.
    The main source of the truth, that stores channel models.
     */
    internal val _channelState: MutableStateFlow<Map<ChannelId, StateMachine<State, ChannelEvent, ChannelEvent.Queueable, ChannelEvent.MultiQueueable>>> =
        MutableStateFlow(loadModel())

    /**
     * `removedChannelIds` and `_channelState` are declared above this block, so they are
     * initialized before it runs. That means `loadModel` has finished before any collector
     * launched here reads the map.
     */
    init {
        if (autoUpdate) {
            coroutineScope.launch {
                try {
                    // Each detected update is handled to completion before the next one is
                    // collected, so `processUpdate` never runs concurrently with itself from this
                    // collector.
                    localToolProvider.update.collect {
                        processUpdate(it)
                    }
                } catch (e: StateMachineException) {
                    // A `StateMachineException` ends the collect loop. It is logged, and this
                    // launched coroutine is then cancelled with a cause that wraps it, so no later
                    // local updates are processed.
                    Logger.error(LoggedError(e.message, e, true))
                    cancel(CancellationException(e.toString()).apply { initCause(e) })
                }
            }

            coroutineScope.launch {
                // Because `collectLatest` is used, a newer tools version cancels a call to
                // `onAvailableToolsVersion` that is still running for an older one.
                availableToolsFacade.observeAvailableToolsVersion().collectLatest {
                    channelStateWorkers.onAvailableToolsVersion(it)
                }
            }

            coroutineScope.launch {
                // Only true values pass the filter. Each one queues Refresh on the machines
                // present in the map at that moment, not on machines attached later.
                applicationsRefresher.isRefreshing.filter { it }.collect {
                    _channelState.value.values.forEach { it.queue(Refresh) }
                }
            }

            coroutineScope.launch {
                availableToolsFacade.observeAvailableToolsVersion().collectLatest {
                    channelStateWorkers.onAvailableToolsVersionChanged()
                }
            }
            coroutineScope.launch {
                // The status is reduced to a completed flag and repeats are dropped, so the worker
                // runs once each time the status changes to completed, not on every completed
                // status emitted.
                applicationsRefresher.status.map { it.isCompleted() }.distinctUntilChanged().filter { it }
                    .collectLatest { channelStateWorkers.onApplicationStatus() }
            }

            coroutineScope.launch {
                // `drop(1)` skips the first descriptor emitted, so the worker runs only for
                // descriptors that arrive after subscription.
                environmentDescriptorProvider.descriptor.drop(1).collectLatest {
                    channelStateWorkers.onEnvironmentDescriptor()
                }
            }

            coroutineScope.launch {
                // This collector, like the one above, skips the first descriptor and calls its own
                // worker method on each later one.
                environmentDescriptorProvider.descriptor.drop(1).collectLatest {
                    channelStateWorkers.onEnvironmentDescriptorUpdate()
                }
            }
        }
    }

    /**
     * Merges the transitions of every machine into one stream. Each new machine map cancels the
     * inner `coroutineScope` started for the previous map, together with every per-channel scope
     * parented to it. Shared eagerly with no replay, so a subscriber only sees transitions emitted
     * after it subscribes.
     */
    override val transitions: SharedFlow<TransitionEvent<State, ChannelEvent>> = channelFlow {
        // Maps each channel id to the scope that runs its transition collector, so one channel's
        // collector can be cancelled without touching the others. It is cleared for every new map
        // because the old scopes are cancelled with the previous inner scope.
        val contextPerChannel = mutableMapOf<ChannelId, CoroutineScope>()
        _channelState.collectLatest { machines ->
            contextPerChannel.clear()
            coroutineScope {
                launch {
                    trackChannels(machines)
                        .transitionEvents()
                        .collectLatest { currentTransition ->
                            when (currentTransition) {
                                is TrackingEvent.ForwardEvent -> {
                                    send(
                                        currentTransition.unbox()
                                    )
                                }

                                is TrackingEvent.ObservationFinished -> {
                                    // The scope is removed before it is cancelled, so the debug
                                    // count below already excludes this channel. An id with no
                                    // scope yields null, and nothing is cancelled.
                                    val scopeToCancel =
                                        contextPerChannel.remove(currentTransition.channelId)

                                    Logger.debug {
                                        "Observation was stopped for ${currentTransition.channelId.value}. " +
                                                "Number of tracked channels ${contextPerChannel.size}"
                                    }

                                    scopeToCancel?.cancel()
                                }

                                is TrackingEvent.ObservationStarted -> {
                                    // If a scope already exists for the id, `getOrPut` reuses it
                                    // and the new collector is launched inside it.
                                    val transitionsForChannel =
                                        contextPerChannel.getOrPut(currentTransition.channelId) {
                                            // The parent is the inner scope's context, so this
                                            // per-channel scope is also cancelled when the next
                                            // machine map arrives.
                                            CoroutineScopeFactory.createSupervisor(
                                                parent = this@coroutineScope.coroutineContext
                                            )
                                        }

                                    transitionsForChannel.launch {
                                        currentTransition.transitions.collectLatest {
                                            send(it)
                                        }
                                    }
                                }

                                // The end of the event source needs no action here.
                                TrackingEvent.EventSourceClosed -> {

                                }
                            }
                        }
                }
            }
        }
    }.shareIn(coroutineScope, SharingStarted.Eagerly, 0)

    /**
     * Folds (id, state) pairs into a map of current channel states. For example, with acc {a:
     * Idle}, the pair (b, Installing) gives {a, b}, and then (a, Terminal) gives {b}. The starting
     * value passed to `stateIn` contains only machines whose current state is a `ChannelState`.
     */
    override val model: StateFlow<Map<ChannelId, ChannelState>> =
        channelFlow {
            _channelState.collectLatest { state -> coroutineScope {
                Logger.debug { "Subscribe for transitions of channel ${state.entries.size} channels for model observation" }
                // One collector is launched per machine. All of them are cancelled together when
                // the machine map changes, and they are relaunched for the new map.
                state.entries.forEach { channel ->
                    launch {
                        // A failed preparation ends in a terminal state that holds no channel.
                        channel.value.transitions.collectLatest { transition ->
                            send(channel.key to transition.toState)
                        }
                    }
                }
            }
            }
        }
            .runningFold(emptyMap<ChannelId, ChannelState>()) { acc, value ->
                val result = if (value.second is ChannelState.Terminal) {
                    // A Terminal state removes the channel from the public map instead of being
                    // stored.
                    acc - value.first
                } else {
                    // Any other state adds the channel or replaces its previous state.
                    acc + (value.first to value.second as ChannelState)
                }

                // The filter is applied to the value that becomes the next accumulator, so a
                // removed id stays out even if that channel emits again later.
                result.filter { !removedChannelIds.containsKey(it.key) }
            }
            .stateIn(
                coroutineScope,
                SharingStarted.Eagerly,
                _channelState.value.entries.mapNotNull { channel ->
                    val state = channel.value.state.value

                    (state as? ChannelState)?.let { channel.key to it }
                }.toMap()
            )

    /**
     * Runs during construction as the initializer of `_channelState`, and `runBlocking` blocks the
     * constructing thread until the channel files are read. The returned machines are detached:
     * the map itself becomes the initial value of `_channelState`.
     */
    private fun loadModel(): Map<ChannelId, StateMachine<State, ChannelEvent, ChannelEvent.Queueable, ChannelEvent.MultiQueueable>> {
        // Saved channels that share an installation directory are reduced to one before any
        // machine is created.
        val model = normalizeModel(runBlocking { channelFileHelper.readAll() })
        // Passes the helper the ids that survived normalization.
        runBlocking { channelFileHelper.retain(model.keys) }
        // Each saved channel's directory is scanned, as an install registers it, not only through its .desktop file
        model.values.forEach { localToolPathManager.addPathToScan(it.channel.installationDirectory, 0) }
        // A preinstalled channel whose id already has a saved file is skipped, so the saved
        // channel takes precedence.
        val preinstalledChannels = preinstalledChannelFileHelper.getAll() - model.keys

        // Channels whose installation directory is marked for recovery start with the Recovery event
        val directoriesMarkedForRecovery =
            recoveryManager.retain(model.values.map { it.channel.installationDirectory })

        // Map `+` lets later entries overwrite earlier ones. The Toolbox machine therefore always
        // occupies `WellKnownChannelId.toolbox`, even if a saved or preinstalled channel used that
        // id.
        return model.mapValues {
            val initialEvent = if (it.value.channel.installationDirectory in directoriesMarkedForRecovery) {
                Recovery
            } else {
                Refresh
            }
            createDetachedToolStateMachine(it.key, it.value.channel, it.value.tool, initialEvent)
        } + preinstalledChannels.mapValues {
            createDetachedToolStateMachine(it.key, it.value)
        } + (WellKnownChannelId.toolbox to createToolboxStateMachine(WellKnownChannelId.toolbox))
    }

    /**
     * Removed paths move matching channels to Uninstalled. Changed tools update installed channels
     * and add machines for directories not yet known. Other update kinds are ignored. Machines
     * whose current state is not a `ChannelState` are skipped in both branches.
     */
    internal suspend fun processUpdate(detectedLocalUpdate: DetectedToolUpdate) {

        when (detectedLocalUpdate) {
            is DetectedToolUpdate.Removed -> {
                val removedLocalTools = detectedLocalUpdate.paths

                _channelState.value
                    .forEach { machine ->
                        val currentChannelState = machine.value.state.value as? ChannelState ?: return@forEach

                        // Matching is by exact installation directory. `process` is called
                        // directly, so the event is handled before the loop moves on.
                        if (currentChannelState.channel.installationDirectory in removedLocalTools) {
                            machine.value.process(ChannelEvent.Uninstalled)
                        }
                    }
            }

            is DetectedToolUpdate.Changed -> {
                val detectedLocalTools = detectedLocalUpdate.tools


                // Optimistic merge: the new map is computed from a snapshot and stored only if the
                // map has not changed in the meantime, for example through a concurrent install.
                // Otherwise the whole pass repeats on the fresh snapshot.
                while (true) {
                    val prevState = _channelState.value

                    prevState.forEach { existingLocal ->
                        val currentChannelState = existingLocal.value.state.value as? ChannelState ?: return@forEach

                        val detectedLocal =
                            detectedLocalTools.find { it.installationDirectory == currentChannelState.channel.installationDirectory }

                        // For installed channels we only can update the tool instance
                        val tool = currentChannelState.tool
                        // Only installed tools are reconciled with the detected data. Channels in
                        // other states keep their instance until they install.
                        if (tool is InstalledTool) {
                            val oldToolInstance = ToolInstance(currentChannelState.channel, tool)
                            // `detectedLocal` is null when no detected tool has this channel's
                            // directory. The helper then works from the existing instance and the
                            // available data alone.
                            val newToolInstance =
                                toolInstanceHelper.updateToolInstanceFromDetectedAndAvailable(oldToolInstance,
                                    detectedLocal)

                            // An event is sent only on a real difference. On a retried pass,
                            // machines already updated in the earlier pass compare equal, so they
                            // are not changed again.
                            if (oldToolInstance != newToolInstance) {
                                existingLocal.value.process(ChannelEvent.ToolInstanceChanged(newToolInstance))
                            }
                        }
                    }

                    // Directories of every channel in the snapshot, used to tell which detected
                    // tools are new.
                    val knownPaths =
                        prevState
                            .mapNotNull { (_, toolState) -> (toolState.state.value as? ChannelState)?.channel?.installationDirectory }
                            .toSet()

                    // Look for any new local tools
                    val newTools =
                        detectedLocalTools.filter { !knownPaths.contains(it.installationDirectory) }
                            .mapNotNull { current ->
                                toolInstanceHelper.createToolInstanceFromDetected(current)
                            }
                            .map {
                                // Newly detected channels start with default backup options rather
                                // than whatever the detection produced.
                                it.copy(channel = it.channel.copy(backupOptions = ChannelBackupOptions()))
                            }

                    // Each new tool gets a random channel id and a detached machine that starts
                    // with the Detected event. Random ids keep two tools with the same `ToolId`
                    // from colliding in `associate`.
                    val newLocalTools = newTools
                        .associate { generateChannelId(it.tool.toolId) to it }
                        .mapValues { (channelId, value) ->
                            createDetachedToolStateMachine(channelId, value.channel, value.tool, Detected)
                        }

                    newLocalTools.values.forEach {
                        val state = it.state.value as? ChannelState ?: return@forEach

                        // The directory of each new channel is added to the scan list with the
                        // same value, 0, that `loadModel` uses.
                        localToolPathManager.addPathToScan(state.channel.installationDirectory, 0)
                    }

                    val newState = prevState + newLocalTools

                    // `compareAndSet` compares against the snapshot by equality. Success publishes
                    // the new machines together with the existing ones in a single update.
                    if (_channelState.compareAndSet(prevState, newState)) {
                        break
                    }
                }
            }

            else -> {}
        }
    }

    /**
     * `process` handles the event synchronously. An `IllegalStateException` thrown by the machine
     * is logged as a warning and not rethrown. An unknown id does nothing.
     */
    override fun stopToUpdate(channelId: ChannelId, force: Boolean) {
        try {
            _channelState.value[channelId]?.process(StopToUpdate(force))
        } catch (t: IllegalStateException) {
            Logger.warn("Cannot stop $channelId: ${t.message}")
        }
    }

    /**
     * Queues Refresh on every machine in the current map without waiting for it to be handled.
     */
    internal fun refreshAllTools() {
        _channelState.value.values.forEach { it.queue(Refresh) }
    }

    /**
     * Get a copy of the current state of all channels.
     */
    override val state: Map<ChannelId, StateFlow<State>>
        get() = _channelState.value.map { (channelId, stateMachine) ->
            channelId to stateMachine.state
        }.toMap()

    /**
     * Returns a snapshot. Machines whose state is not currently a `ChannelState` are left out.
     * Each flow is built from the state captured now plus the machine's later `ChannelState`
     * values.
     */
    override val channelState: Map<ChannelId, StateFlow<ChannelState>>
        get() = _channelState.value.mapNotNull { (channelId, stateMachine) ->
            val state = stateMachine.state.value as? ChannelState ?: return@mapNotNull null

            channelId to DerivedStateFlow({ state }, stateMachine.state.filterIsInstance<ChannelState>())
        }.toMap()


    /**
     * Both overloads delegate to `createInstallingStateMachine`. This one passes an explicit
     * version name.
     */
    override fun install(
        toolId: ToolId,
        versionName: String,
        buildNumber: BuildNumber,
        source: InstallSource,
        installationDirectory: Path?,
        preconceivedChannelId: ChannelId?,
        isUnmanaged: Boolean
    ): ChannelId =
        createInstallingStateMachine(
            toolId,
            versionName,
            buildNumber,
            source,
            installationDirectory,
            preconceivedChannelId,
            isUnmanaged
        )

    /**
     * Passes a null version name, leaving it unset in `PrepareInstallation`.
     */
    override fun install(
        toolId: ToolId,
        buildNumber: BuildNumber,
        source: InstallSource,
        installationDirectory: Path?,
        preconceivedChannelId: ChannelId?,
        isUnmanaged: Boolean
    ): ChannelId =
        createInstallingStateMachine(
            toolId,
            null,
            buildNumber,
            source,
            installationDirectory,
            preconceivedChannelId,
            isUnmanaged
        )

    /**
     * The generated id is returned even when installation is prohibited. In that case no machine
     * is attached, so lookups by this id find nothing.
     */
    override fun sideInstall(
        build: ToolBuild,
        isUnmanaged: Boolean
    ): ChannelId {
        val channelId = generateChannelId(build.tool.toolId)

        if (!isToolInstallationAllowed(environmentDescriptorProvider)) {
            Logger.warn("Installing tools is prohibited. The request to install ${build.tool} (${build.build.id}) is ignored.")
            return channelId
        }

        // Attaching adds the machine to `_channelState` immediately. It starts in
        // `PrepareInstallationWithoutFeed` with no initial event.
        attachToolStateMachine(
            channelId,
            State.PrepareInstallationWithoutFeed(
                build,
                isUnmanaged,
                channelId
            ),
            initial = null
        )

        return channelId
    }

    /**
     * Uses the caller's id when one is given. If a machine already exists under that id,
     * `attachToolStateMachine` replaces it in the map.
     */
    private fun createInstallingStateMachine(
        toolId: ToolId,
        versionName: String?,
        buildNumber: BuildNumber,
        source: InstallSource,
        installationDirectory: Path?,
        preconceivedChannelId: ChannelId?,
        isUnmanaged: Boolean
    ): ChannelId {
        val channelId = preconceivedChannelId ?: generateChannelId(toolId)

        if (!isToolInstallationAllowed(environmentDescriptorProvider)) {
            Logger.warn("Installing tools is prohibited. The request to install ${toolId.value} ($buildNumber) is ignored.")
            return channelId
        }

        attachToolStateMachine(
            channelId,
            State.PrepareInstallation(
                toolId,
                versionName,
                buildNumber,
                source,
                installationDirectory,
                isUnmanaged,
                channelId
            ),
            initial = null
        )

        return channelId
    }

    @OptIn(ExperimentalUuidApi::class)
    private fun generateChannelId(prefix: ToolId): ChannelId {
        // The id is the tool id value, a dash, then a random UUID. For a tool id X, this gives an
        // id of the form X-<uuid>.
        return ChannelId("${prefix.value}-${Uuid.random()}")
    }

    // Proxies to individual state machines
    override fun update(channelId: ChannelId) {
        // Every update-style request below checks the environment first, and a prohibited request
        // is only logged. `queue` returns without waiting for the machine to handle the event.
        if (!isToolUpdateAllowed(environmentDescriptorProvider)) {
            Logger.warn("Updating tools is prohibited. The request to update $channelId is ignored.")
            return
        }

        _channelState.value[channelId]?.queue(Request.Update(false))
    }

    override fun updateToSkipped(channelId: ChannelId) {
        if (!isToolUpdateAllowed(environmentDescriptorProvider)) {
            Logger.warn("Updating tools is prohibited. The request to update to skipped $channelId is ignored.")
            return
        }

        _channelState.value[channelId]?.queue(Request.UpdateToSkipped)
    }

    override fun downgrade(channelId: ChannelId) {
        if (!isToolUpdateAllowed(environmentDescriptorProvider)) {
            Logger.warn("Updating tools is prohibited. The request to downgrade $channelId is ignored.")
            return
        }

        _channelState.value[channelId]?.queue(Request.Downgrade)
    }

    override fun updateTo(channelId: ChannelId, toolBuild: ToolBuild) {
        if (!isToolUpdateAllowed(environmentDescriptorProvider)) {
            Logger.warn("Updating tools is prohibited. The request to update $channelId to build $toolBuild is ignored.")
            return
        }

        _channelState.value[channelId]?.queue(Request.UpdateTo(toolBuild))
    }

    override fun uninstall(channelId: ChannelId) {
        if (!isToolUninstallationAllowed(environmentDescriptorProvider)) {
            Logger.warn("Uninstalling tools is prohibited. The request to uninstall $channelId is ignored.")
            return
        }

        _channelState.value[channelId]?.queue(Request.Uninstall)
    }

    /**
     * Runs on the IO dispatcher. A channel that is missing from the public model, or whose state
     * holds no tool instance, counts as uninstallable with Success.
     */
    override suspend fun canUninstall(channelId: ChannelId): UninstallResult = withContext(Dispatchers.IO) {
        if (!isToolUninstallationAllowed(environmentDescriptorProvider)) {
            return@withContext UninstallResult.NotSupported
        }

        val channelState = model.value[channelId] ?: return@withContext UninstallResult.Success

        val toolInstance = channelState.toToolInstanceOrNull() ?: return@withContext UninstallResult.Success

        return@withContext toolUninstaller.canUninstall(toolInstance)
    }

    override fun changeInstallationDirectory(directory: Path) {
        try {
            // If the directory cannot be created, the failure is logged and the setting below is
            // still changed.
            fileSystem.createDirectories(directory)
        } catch (e: Exception) {
            Logger.error(e, "Unable to create installation directory $directory")
        }

        settingsManager.updateSettings {
            it.withNewInstallDirectoryForTools(directory.toString())
        }
    }

    override fun refresh(channelId: ChannelId) {
        _channelState.value[channelId]?.queue(Refresh)
    }

    override fun resetSettings(channelId: ChannelId) {
        _channelState.value[channelId]?.queue(Request.ResetSettings)
    }

    /**
     * The build number is appended only if it is not already skipped. For example, skipped [100]
     * with 101 becomes [100, 101], while 100 leaves the list unchanged and no event is sent. A
     * channel waiting to apply an update is then cancelled.
     */
    override fun skipUpdate(channelId: ChannelId, buildNumber: BuildNumber) {
        changeChannelSettings(channelId) {
            if (updateFilter.skipped.contains(buildNumber))
                this
            else
                copy(updateFilter = updateFilter.copy(skipped = (updateFilter.skipped + buildNumber).toMutableList()))
        }
        val state = _channelState.value[channelId]?.state?.value

        if (state is ChannelState.UpdatePending) {
            cancel(channelId)
        }
    }

    /**
     * Updates the settings for a specific channel by sending the changed tool instance to the channel's state machine.
     *
     * @param channelId The unique identifier of the channel to update
     * @param block A function that transforms the current channel settings into new settings
     *
     */
    override fun changeChannelSettings(channelId: ChannelId, block: Channel.() -> Channel) {
        // The new settings are applied synchronously through `process`. A machine whose state is
        // not a `ChannelState` is skipped silently, while a tool that is not yet installed is
        // logged.
        val stateMachine = _channelState.value[channelId]

        if (stateMachine == null) {
            Logger.error("Channel with id $channelId not found")
            return
        }

        val oldState = stateMachine.state.value as? ChannelState ?: return

        val oldTool = oldState.tool
        if (oldTool !is InstalledTool) {
            Logger.error("Cannot change settings for not yet installed tool")
            return
        }

        val oldToolInstance = ToolInstance(oldState.channel, oldTool)
        // Only the channel part is transformed, and the installed tool is carried over unchanged.
        val newToolInstance = oldToolInstance.copy(channel = oldToolInstance.channel.block())

        if (newToolInstance != oldToolInstance) {
            stateMachine.process(ChannelEvent.ToolInstanceChanged(newToolInstance))
        }
    }

    // Modifies the tool instance directly. Use `changeChannelSettings` to modify the installed tool settings.
    override fun changeToolInstance(channelId: ChannelId, block: (ToolInstance) -> ToolInstance) {
        val stateMachine = _channelState.value[channelId]

        if (stateMachine == null) {
            Logger.error("Channel with id $channelId not found")
            return
        }

        // The block is queued rather than applied here, so the machine runs it against whatever
        // instance it holds when it reaches the event.
        if (stateMachine.state.value is ChannelState.HoldsInstalledTool) {
            stateMachine.queue(ToolInstanceChangeRequired(block))
        } else {
            Logger.error("`changeToolInstance` can only be called for installed tool")
        }
    }

    override fun reconfigureAll(configurator: ToolReconfigurator) {
        // Every channel, including the Toolbox channel, receives the configurator.
        _channelState.value.values.forEach { stateMachine ->
            stateMachine.queue(ConfigurationRequired(configurator))
        }
    }

    override fun reconfigure(
        channelId: ChannelId,
        configurator: ToolReconfigurator,
    ) {
        _channelState.value[channelId]?.queue(ConfigurationRequired(configurator))
    }

    override fun reconfigureClosed(
        channelId: ChannelId,
        terminator: ToolTerminator,
        configurator: ToolReconfigurator,
        buildNumber: BuildNumber
    ) {
        _channelState.value[channelId]?.queue(
            ConfigurationOnClosedToolRequired(
                terminator,
                configurator,
                buildNumber
            )
        )
    }

    /**
     * Works on the `channelState` snapshot and skips the Toolbox channel. Only Idle or
     * UpdatePending channels that have an update which is ready to apply are updated. `update`
     * still checks the environment for each one.
     */
    override fun updateAll() {
        channelState.forEach { (channel, state) ->
            if (channel == WellKnownChannelId.toolbox) return@forEach

            when (val status = state.value) {
                is ChannelState.Idle, is ChannelState.UpdatePending -> {
                    if (status.changeOptions.update != null && status.changeOptions.isReadyToApply) {
                        update(channel)
                    }
                }

                else -> Unit
            }
        }
    }

    /**
     * Synchronous, like `stopToUpdate`. An `IllegalStateException` from the machine is logged as a
     * warning, and an unknown id is ignored.
     */
    override fun cancel(channelId: ChannelId) {
        try {
            _channelState.value[channelId]?.process(Request.Cancel)
        } catch (t: IllegalStateException) {
            Logger.warn("Cannot cancel $channelId: ${t.message}")
        }
    }

    /**
     * Handled synchronously, with the same logging of `IllegalStateException` as `cancel`.
     */
    override fun abandon(channelId: ChannelId) {
        try {
            _channelState.value[channelId]?.process(ChannelEvent.Abandon)
        } catch (t: IllegalStateException) {
            Logger.warn("Cannot abandon $channelId: ${t.message}")
        }
    }

    private fun attachToolStateMachine(
        channelId: ChannelId,
        initialState: State,
        initial: ChannelEvent?
    ) {
        createToolStateMachine(channelId, initialState, initial, true)
    }

    /**
     * Detached machines are not added to the map here. The caller must put them into
     * `_channelState` itself, either as the initial map or through the compare-and-set in
     * `processUpdate`.
     */
    private fun createDetachedToolStateMachine(
        channelId: ChannelId,
        channel: Channel,
        tool: EphemeralTool,
        initial: ChannelEvent?
    ): StateMachine<State, ChannelEvent, ChannelEvent.Queueable, ChannelEvent.MultiQueueable> {
        return createToolStateMachine(channelId, ChannelState.Initial(channel, tool), initial, false)
    }

    /**
     * Preinstalled channels start in Preinstalling with no initial event.
     */
    private fun createDetachedToolStateMachine(
        channelId: ChannelId,
        preinstalledChannel: PreinstalledChannel
    ): StateMachine<State, ChannelEvent, ChannelEvent.Queueable, ChannelEvent.MultiQueueable> {
        return createToolStateMachine(channelId, ChannelState.Preinstalling(preinstalledChannel), null, false)
    }

    /**
     * Each machine gets its own scope whose SupervisorJob is a child of the manager's job. A
     * failure in one of its three coroutines does not cancel the other two or the manager, while
     * cancelling the manager's scope cancels all of them.
     */
    private fun createToolStateMachine(
        channelId: ChannelId,
        initialState: State,
        initial: ChannelEvent?,
        attach: Boolean
    ): StateMachine<State, ChannelEvent, ChannelEvent.Queueable, ChannelEvent.MultiQueueable> {
        val context =
            CoroutineScope(coroutineScope.coroutineContext + SupervisorJob(coroutineScope.coroutineContext.job))
        val toolStateMachine = channelStateMachine(initialState)

        if (attach) {
            // The machine is in the map before its coroutines are launched, so lookups by id find
            // it at once. `update` retries until the addition is applied to the latest map.
            _channelState.update {
                it + (channelId to toolStateMachine)
            }
        }

        context.launch {
            collectToolStates(channelId.value, context, toolStateMachine)
        }

        context.launch {
            processInitialEvent(initial, toolStateMachine)
        }

        context.launch {
            collectAndSaveToolInstances(channelId, toolStateMachine)
        }

        return toolStateMachine
    }

    /**
     * Uses the settings as they are at construction. Automatic installation is enabled only when
     * self auto-update is allowed and the user setting is also on. Version data comes from the
     * running build, and the channel starts with Refresh.
     */
    private fun createToolboxStateMachine(channelId: ChannelId): StateMachine<State, ChannelEvent, ChannelEvent.Queueable, ChannelEvent.MultiQueueable> {
        val settings = settingsManager.settings.value

        val toolboxInstallationPath = osIntegrationManager.installationPath
        Logger.info("Detected toolbox installation at $toolboxInstallationPath")

        return createDetachedToolStateMachine(
            channelId,
            channel = Channel(
                null,
                settings.update.filter,
                toolboxInstallationPath,
                (selfAutoUpdateAllowed) && settings.update.installAutomatically,
                ChannelBackupOptions(),
                false,
            ),
            tool = InstalledTool(
                toolId = WellKnownApplications.toolbox,
                toolName = "Toolbox",
                icon = null,
                versionName = Build.buildNumber.versionNumber,
                buildNumber = Build.buildNumber,
                ordinalBuildNumber = null,
                majorVersion = ApplicationMajorVersion("unknown", 0),
                launchCommandDefault = null,
                supportsRemoteDevelopment = false,
                javaPath = null,
                propertiesDetected = false,
                fileAssociationsSupport = FileAssociationsSupport(emptySet()),
                postInstall = AdditionalInstallAction(),
                preUninstall = AdditionalInstallAction(),
            ),
            initial = Refresh
        )
    }

    /**
     * Writes the channel file each time the machine's tool instance changes. States without an
     * instance are skipped and equal consecutive instances are dropped. A newer instance cancels a
     * write that is still running.
     */
    private suspend fun collectAndSaveToolInstances(
        channel: ChannelId,
        machine: StateMachine<State, ChannelEvent, ChannelEvent.Queueable, ChannelEvent.MultiQueueable>
    ) {
        machine.state
            .mapNotNull { it.toToolInstanceOrNull() }
            .distinctUntilChanged()
            .collectLatest {
                try {
                    channelFileHelper.write(channel, it)
                } catch (e: Exception) {
                    // If the failure came from cancellation by a newer instance or by the scope,
                    // this rethrows it, so only real write errors are logged.
                    currentCoroutineContext().ensureActive()
                    Logger.error(e, "Failed to save channel file for $channel")
                }
            }
    }

    /**
     * Keeps the first entry for each installation directory in the map's iteration order. For
     * example, ids a and b both at /opt/x leave only a, if a comes first.
     */
    private fun normalizeModel(model: Map<ChannelId, ToolInstance>) =
        model.toList().distinctBy { it.second.channel.installationDirectory }.toMap()

    /**
     * Searches the public model, so channels that were removed or have reached a terminal state
     * are never returned. The first match wins.
     */
    override fun tryFindChannelIdByInstallationPath(installationPath: Path): ChannelId? {
        return model.value.entries
            .firstOrNull { it.value.channel.installationDirectory == installationPath }
            ?.key
    }
}

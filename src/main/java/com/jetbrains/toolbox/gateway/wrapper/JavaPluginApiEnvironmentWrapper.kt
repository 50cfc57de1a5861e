/*
 * Wraps a plugin's RemoteProviderEnvironment as a DevEnvironment, turning its flows into the
 * states and action lists the host reads and running its connection lifecycle. A connect request
 * only flips connectionToggle; a collector started in init reacts to each change. On true it runs
 * the plugin's before-connect hooks, builds or reuses an EnvironmentConnection and publishes its
 * RawInterfaces in rawInterfacesState. On false it clears them and cancels the connection. The
 * tool watchers, the tool process manager and the tunnel connector all follow rawInterfacesState,
 * and close() cancels environmentScope, which stops every coroutine launched here.
 */
package com.jetbrains.toolbox.gateway.wrapper

import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.api.core.PluginSettingsStore
import com.jetbrains.toolbox.api.remoteDev.ConnectionCancelledException
import com.jetbrains.toolbox.api.remoteDev.DeleteEnvironmentConfirmationParams
import com.jetbrains.toolbox.api.remoteDev.EnvironmentVisibilityState
import com.jetbrains.toolbox.api.remoteDev.LocalizedDeleteEnvironmentConfirmationParams
import com.jetbrains.toolbox.api.remoteDev.RemoteEnvironmentAbility
import com.jetbrains.toolbox.api.remoteDev.RemoteProviderEnvironment
import com.jetbrains.toolbox.api.remoteDev.deploy.DeploymentTarget
import com.jetbrains.toolbox.api.remoteDev.environments.EnvironmentContentsView
import com.jetbrains.toolbox.api.remoteDev.environments.ManualEnvironmentContentsView
import com.jetbrains.toolbox.api.remoteDev.environments.SshEnvironmentContentsView
import com.jetbrains.toolbox.api.remoteDev.environments.WithDeploymentSettings
import com.jetbrains.toolbox.api.remoteDev.states.EnvironmentDescription
import com.jetbrains.toolbox.api.remoteDev.states.EnvironmentIssue
import com.jetbrains.toolbox.api.remoteDev.states.StandardRemoteEnvironmentState
import com.jetbrains.toolbox.api.ui.DescriptionTree
import com.jetbrains.toolbox.api.ui.actions.ActionDescription
import com.jetbrains.toolbox.api.ui.actions.RunnableActionDescription
import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.gateway.ui.LowResourceWarning
import com.jetbrains.toolbox.gateway.BuiltinActionId
import com.jetbrains.toolbox.gateway.DevEnvironment
import com.jetbrains.toolbox.gateway.DevEnvironmentActionProvider
import com.jetbrains.toolbox.gateway.DevEnvironmentContentsState
import com.jetbrains.toolbox.gateway.ManualJetBrainsIdeState
import com.jetbrains.toolbox.gateway.DevEnvironmentFeature
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.DevEnvironmentProviderId
import com.jetbrains.toolbox.platform.tools.PluginId
import com.jetbrains.toolbox.gateway.RawInterfaces
import com.jetbrains.toolbox.gateway.ToolToConnectionAssociationManager
import com.jetbrains.toolbox.gateway.ViewContentConfig
import com.jetbrains.toolbox.gateway.getFusId
import com.jetbrains.toolbox.gateway.watchConnectionLifetime
import com.jetbrains.toolbox.gateway.watchToolRecoveryLifetime
import com.jetbrains.toolbox.gateway.impl.ClientConnectionTracker
import com.jetbrains.toolbox.gateway.impl.RemoteToolLaunchManagerFactory
import com.jetbrains.toolbox.gateway.impl.RemoteToolProcessManager
import com.jetbrains.toolbox.gateway.pluginImpl.ClientProgressAggregator
import com.jetbrains.toolbox.gateway.pluginImpl.ClientProgressAggregator.ClientProgressStatus
import com.jetbrains.toolbox.gateway.project.RemoteProjectListUpdateListener
import com.jetbrains.toolbox.gateway.ssh.SshPasswordStore
import com.jetbrains.toolbox.gateway.states.AgentState
import com.jetbrains.toolbox.gateway.states.StandardAgentState
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.jbclient.clientLink.JBClientConnectionHandleManager
import com.jetbrains.toolbox.manager.DialogManager
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.tools.ToolProcessManager

import java.io.Closeable
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import org.jetbrains.annotations.VisibleForTesting
import org.tinylog.kotlin.Logger

/**
 * Every coroutine this class starts runs in environmentScope, so that scope bounds the wrapper's
 * whole lifetime.
 */
@VisibleForTesting
class JavaPluginApiEnvironmentWrapper(
    override val pluginId: String,
    override val environmentScope: CoroutineScope,
    internal val remoteEnvironment: RemoteProviderEnvironment,
    private val environmentConnectionFactory: EnvironmentConnectionFactory,
    providerId: DevEnvironmentProviderId,
    private val remoteProjectListUpdateListeners: List<RemoteProjectListUpdateListener>,
    private val pluginSettingsStore: PluginSettingsStore,
    private val sshPasswordStore: SshPasswordStore,
    private val statisticsManager: StatisticsManager,
    private val clientHandleManager: JBClientConnectionHandleManager,
    clientProgressAggregator: ClientProgressAggregator,
    private val clientConnectionTracker: ClientConnectionTracker,
    private val dialogManager: DialogManager,
    toolToConnectionAssociationManager: ToolToConnectionAssociationManager,
    actionProviders: List<DevEnvironmentActionProvider>,
    remoteToolLaunchManagerFactory: RemoteToolLaunchManagerFactory
) : DevEnvironment, Closeable {

    companion object {
        /**
         * Base key for the stored deployment target; asEnvSpecific gives each environment its own
         * key, and the stored value is read as an index into DeploymentTarget.entries.
         */
        private const val DEPLOYMENT_TARGET_KEY = "TBX_DEPLOYMENT_TARGET"
    }

    /**
     * Starts loading at once, and getFeatures, startConnection and isUpdatedManually all await
     * this same Deferred, so the plugin's contents view is fetched a single time. The wrapper is
     * passed explicitly because inside async `this` is the coroutine scope.
     */
    private val contentsViewCache = environmentScope.async {
        remoteEnvironment.loadContentsView(this@JavaPluginApiEnvironmentWrapper)
    }
    private var isSshEnvironment = false
    /**
     * Written by failing before-connect hooks and handed to the connection factory;
     * descriptionState shows it while the environment is reachable and the agent is not
     * Disconnected.
     */
    private val agentDescriptionState = MutableStateFlow<EnvironmentDescription>(EnvironmentDescription.General(null))
    /**
     * Starts Disconnected; it is changed by failing hooks, by a manual contents view's status, and
     * by whatever the connection factory does with it.
     */
    override val agentState = MutableStateFlow<AgentState>(StandardAgentState.Disconnected)
    /**
     * Stays empty unless a manual contents view reports IDE versions.
     */
    override val basicEnvironmentState =
        MutableStateFlow(DevEnvironmentContentsState(listOf()))
    override val id = DevEnvironmentId(
        providerId = providerId,
        environmentId = remoteEnvironment.id)

    override val secondaryInformation: String? = remoteEnvironment.secondaryInformation
    /**
     * A blank plugin name falls back to remoteEnvironment.name, e.g. nameFlow "  " shows the
     * static name. The initial value applies the same rule, so the eager state is right before the
     * first emission.
     */
    override val name = remoteEnvironment.nameFlow.map { it.ifBlank { remoteEnvironment.name } }
        .stateIn(environmentScope, SharingStarted.Eagerly, remoteEnvironment.nameFlow.value.ifBlank { remoteEnvironment.name })

    private val clientProgressStatusFlow = clientProgressAggregator.getProgress(id)

    /**
     * Read only when a connection starts, as forceReinstall, so changing it affects the next
     * connection and not the current one.
     */
    internal val redeployFlow = MutableStateFlow(false)

    /**
     * Non-null only while a connection is up: set by onSuccessfulConnection, cleared by
     * terminateConnection or when the connection ends by itself.
     */
    private val rawInterfacesState = MutableStateFlow<RawInterfaces?>(null)
    override val rawInterfaces: StateFlow<RawInterfaces?> = rawInterfacesState

    /**
     * Follows the current connection's tunnel connector, or null without one; it feeds the tool
     * launch manager.
     */
    private val hostTunnelConnectorState =
        rawInterfacesState.map { it?.tunnelConnector }.stateIn(environmentScope, SharingStarted.Eagerly, null)

    private val toolToConnectionAssociation =
        toolToConnectionAssociationManager.create(id, environmentScope)

    /**
     * While the client tool is downloading, a reachable state is reported as PreparingTool. For
     * example, reachable with an Indefinite download gives PreparingTool; an unreachable state
     * passes through unchanged whatever the download status.
     */
    override val state = combineStates(
        remoteEnvironment.state,
        clientProgressStatusFlow.mapState { it != ClientProgressStatus.Absent }
    ) { envState, clientIsDownloading ->
        if (envState.isReachable && clientIsDownloading)
            StandardRemoteEnvironmentState.PreparingTool
        else
            envState
    }
    private val actionsFlow = remoteEnvironment.actionsList

    /**
     * True when any of the three visibility flags from setVisibility is set.
     */
    private val isVisible = MutableStateFlow(false)
    /**
     * Whether a connection is wanted. Only changes reach the init collector, since a StateFlow
     * ignores setting the value it already holds.
     */
    private val connectionToggle = MutableStateFlow(false)
    /**
     * Latest connection built by the factory; startConnection reuses it while its job is still
     * active.
     */
    private val connectionState = MutableStateFlow<EnvironmentConnection?>(null)
    /**
     * Serializes terminateConnection so that clearing the interfaces and cancelling the connection
     * are not interleaved with another termination.
     */
    private val terminationMutex = Mutex()
    /**
     * Switches to the stats of each new connection and emits nothing while there is none.
     */
    override val transportStats = connectionState.flatMapLatest { it?.transportStats ?: emptyFlow() }

    /** The agent reports no core, memory or disk figures, so there is nothing to warn about. */
    override val lowResourcesWarning: Flow<LowResourceWarning?> = flowOf(null)

    private val openHostAction = OpenHostAction()
    /**
     * The suspending connect is launched in environmentScope, so the action itself returns at
     * once.
     */
    private val connectAction =
        simpleAction(BuiltinActionId.CONNECT, trl("Connect")) {
            Logger.info("Establishing connection to $id")
            environmentScope.launch {
                connect()
            }
        }

    private val disconnectAction =
        simpleAction(BuiltinActionId.DISCONNECT, trl("Disconnect")) {
            Logger.info("Disconnecting from $id")
            environmentScope.launch {
                disconnect(true, FusEnums.RemoteDevDisconnectionCause.USER)
            }
        }

    /**
     * Disconnect only acts if the toggle was on; connect then waits until agentState reads
     * Disconnected, and the launched coroutine stays suspended until it does.
     */
    internal val reconnectAction =
        simpleAction(BuiltinActionId.RECONNECT, trl("Reconnect")) {
            Logger.info("Reconnecting to $id")
            environmentScope.launch {
                // The toggle goes off and on again: only its change starts a new attempt.
                disconnect(false, FusEnums.RemoteDevDisconnectionCause.USER_RECONNECT)
                agentState.first { it == StandardAgentState.Disconnected }
                connect()
            }
        }

    /**
     * Initial value is the stored index for this environment, or entry 0 when nothing is stored or
     * it is not an integer. Every successful connection overwrites it with the remote OS.
     */
    internal val forcedDeploymentTarget: MutableStateFlow<DeploymentTarget> = MutableStateFlow(
        DeploymentTarget.entries[pluginSettingsStore[DEPLOYMENT_TARGET_KEY.asEnvSpecific()]?.toIntOrNull() ?: 0]
    )

    /**
     * Emitted by connect when a connection is already requested. With no replay or buffer, an emit
     * is dropped when nobody collects, and otherwise suspends until each collector has taken it.
     */
    internal val resetTimeoutFlow = MutableSharedFlow<Unit>()

    /**
     * The four watchers below each follow rawInterfacesState, so they react to every connection
     * coming up or going away.
     */
    init {
        environmentScope.launch {
            toolToConnectionAssociation.watchToolRecoveryLifetime(rawInterfacesState, clientHandleManager)
        }

        environmentScope.launch {
            clientConnectionTracker.watchForRemoteProjectPathsChanges(rawInterfacesState)
        }

        environmentScope.launch {
            clientConnectionTracker.watchForMountPointsChanges(rawInterfacesState, clientHandleManager)
        }

        environmentScope.launch {
            toolToConnectionAssociation.watchConnectionLifetime(rawInterfacesState, clientHandleManager)
        }

        // Opens a connection whenever the toggle is switched on and tears it down when switched off
        environmentScope.launch {
            // collectLatest cancels the running block on each new value. Switching off during
            // startConnection abandons the wait; switching off during onSuccessfulConnection
            // cancels its termination wait, and terminateConnection clears the interfaces instead.
            connectionToggle.collectLatest { isConnectionRequested ->
                if (!isConnectionRequested) {
                    terminateConnection()
                } else if (runBeforeConnectHooks()) {
                    // The redeploy flag is sampled once here and becomes the connection's
                    // forceReinstall.
                    val result = startConnection(redeployFlow.value)
                    if (result is ConnectionResult.Success) {
                        onSuccessfulConnection(result)
                    }
                }
            }
        }
    }

    /**
     * With no providers the state is a constant empty list rather than a combination of nothing.
     */
    private val actionsFromProviders = if (actionProviders.isEmpty()) {
        SingleStateFlow(emptyList())
    } else {
        combineStates(actionProviders.map { it.getActions(id, agentState, environmentScope) }) { providerActions ->
            providerActions.flatMap { it }
        }
    }

    /**
     * Forget password is offered only while the store reports a remembered password for this
     * environment.
     */
    private val sshActions = sshPasswordStore.getState(id).mapState { hasRememberedPassword ->
        if (hasRememberedPassword) {
            listOf(
                simpleAction(BuiltinActionId.FORGET_PASSWORD, trl("Forget password")) {
                    sshPasswordStore.forgetPassword(id)
                }
            )
        } else {
            emptyList()
        }
    }

    override val actions = combineStates(
        actionsFlow,
        connectionToggle,
        actionsFromProviders,
        agentState,
        remoteEnvironment.state,
        sshActions,
        remoteEnvironment.deleteActionFlow
    ) { environmentActions, connectionToggle, providerActions, agentState, envState, sshActions, onDeleteAction ->
        val disconnectActionIfPresent = if (!remoteEnvironment.supportedFeatures.contains(RemoteEnvironmentAbility.ALWAYS_CONNECTED)) {
            disconnectAction
        } else null

        // Unreachable gives no connection actions; reachable with the toggle off gives Connect;
        // toggle on with agent Error gives Reconnect and Disconnect; toggle on otherwise gives
        // Disconnect alone. Disconnect is dropped when the plugin declares ALWAYS_CONNECTED.
        val connectionDependentActions = if (envState.isReachable)
            if (connectionToggle) {
                if (agentState == StandardAgentState.Error)
                    listOfNotNull(reconnectAction, disconnectActionIfPresent)
                else
                    listOfNotNull(disconnectActionIfPresent)
            } else
                listOf(connectAction)
        else
            emptyList()

        // A Delete action exists only while the plugin supplies a delete callback.
        val deleteAction = onDeleteAction?.let { createDeleteAction(onDelete = it) }

        // Joins the non-empty groups, separated by delimiters
        listOf(
            listOf(openHostAction),
            environmentActions,
            connectionDependentActions,
            sshActions,
            providerActions,
            listOfNotNull(deleteAction)
        ).fold(emptyList<ActionDescription>()) { acc, next ->
            when {
                // Example: groups [Open host], [], [Connect], [], [], [Delete] give Open host,
                // delimiter, Connect, delimiter, Delete, so an empty group never yields two
                // delimiters in a row or one at the ends.
                next.isEmpty() -> acc
                acc.isEmpty() -> acc + next
                else -> acc + listOf(actionDelimiter()) + next
            }
        }
    }

    override val viewContentConfig =
        ViewContentConfig(
            pageTabs = remoteEnvironment.pageTabs,
            availableSettingsSections = remoteEnvironment.availableSettingsSections
        )

    override val diagnosticInfoCollector = remoteEnvironment.diagnosticInfoCollector

    override val additionalInformation = remoteEnvironment.additionalEnvironmentInformation

    /**
     * Lazy defers the read of toolLifetimeListener, declared further down, until first access
     * after construction, when that property is already set.
     */
    override val toolProcessManager: ToolProcessManager by lazy {
        RemoteToolProcessManager(
            id,
            rawInterfacesState,
            clientHandleManager,
            toolToConnectionAssociation,
            clientConnectionTracker,
            toolLifetimeListener,
            environmentScope
        )
    }

    override val toolLifetimeListener = remoteEnvironment.toolLifetimeListener

    /**
     * Given the tunnel connector state so launches use whichever connection is current.
     */
    override val toolLaunchManager =
        remoteToolLaunchManagerFactory.create(this, hostTunnelConnectorState)

    /**
     * Example: "TBX_DEPLOYMENT_TARGET" for environment id "abc" becomes
     * "TBX_DEPLOYMENT_TARGET_ENVabc".
     */
    private fun String.asEnvSpecific() = "${this}_ENV${remoteEnvironment.id}"

    override val descriptionState: StateFlow<EnvironmentDescription>
        get() {
            // Each read of descriptionState builds a new combined flow with its own holder. The
            // holder keeps one Progress object across emissions so its progress value is updated
            // in place rather than the description being replaced.
            var progressDescription: EnvironmentDescription.Progress? = null
            return combineStates(
                remoteEnvironment.state,
                remoteEnvironment.description,
                agentState,
                agentDescriptionState,
                clientProgressStatusFlow
            ) { envState, envDescription, agentState, agentDescription, clientDownloadValue ->
                if (clientDownloadValue !is ClientProgressStatus.Value) {
                    progressDescription = null
                }

                when {
                    // Branches are tried in order. Reachable with Value 0.4 creates Progress at
                    // 0.4; a later Value 0.7 updates that same object. Any non-Value status resets
                    // the holder, so the next download starts a fresh Progress.
                    envState.isReachable && clientDownloadValue is ClientProgressStatus.Value -> {
                        val currentProgress = progressDescription
                            ?: EnvironmentDescription.Progress(trl("Installing frontend tool…"), isIndefinite = false)
                        progressDescription = currentProgress
                        currentProgress.progressState.value = clientDownloadValue.value
                        currentProgress
                    }

                    // An indefinite download gets a new indefinite Progress on each emission;
                    // nothing is kept.
                    envState.isReachable && clientDownloadValue is ClientProgressStatus.Indefinite -> {
                        EnvironmentDescription.Progress(trl("Installing frontend tool…"), isIndefinite = true)
                    }

                    // With no download in progress, a reachable environment shows the agent's
                    // description unless the agent is Disconnected; everything else falls back to
                    // the plugin's description.
                    envState.isReachable && agentState != StandardAgentState.Disconnected ->
                        agentDescription

                    else -> envDescription
                }
            }
        }

    /**
     * Publishes the interfaces, asks the remote side for its OS to set the deployment target, then
     * suspends until the connection ends.
     */
    private suspend fun onSuccessfulConnection(connected: ConnectionResult.Success) {
        rawInterfacesState.value = connected.rawInterfaces

        connected.rawInterfaces.settingsService.getEnvironmentInfo().osDto.type.toDeploymentTarget().let {
            forcedDeploymentTarget.value = it
        }

        // The after-connection hooks run in their own coroutine under environmentScope, so they do
        // not delay the termination wait and are not cancelled when the collector's block is.
        environmentScope.launch {
            connected.afterConnectionHooks.forEach {
                it.afterConnection(connected.rawInterfaces.clientAfterRunConnector, environmentScope)
            }
        }

        connected.awaitTermination()
        // Ended by itself (a Disconnect cancels the wait): its interfaces are dead, so they are let go.
        rawInterfacesState.value = null
    }

    /**
     * The three OS values map one to one onto deployment targets.
     */
    private fun Os.toDeploymentTarget(): DeploymentTarget = when (this) {
        Os.Mac -> DeploymentTarget.MACOS
        Os.Linux -> DeploymentTarget.LINUX
        Os.Windows -> DeploymentTarget.WINDOWS
    }

    /**
     * all stops at the first failing hook, so later hooks are not run.
     * ConnectionCancelledException is matched before the general CancellationException branch: it
     * only sets a general description and leaves agentState alone. Coroutine cancellation is
     * rethrown so collectLatest can cancel this block; any other error marks the agent Error and
     * shows it.
     */
    private fun runBeforeConnectHooks(): Boolean {
        return remoteEnvironment.beforeConnectionHooks.all { hook ->
            runCatching {
                hook.beforeConnection()
            }.onFailure { error ->
                when (error) {
                    is ConnectionCancelledException -> {
                        agentDescriptionState.value = EnvironmentDescription.General(notr(error.message ?: "Connection cancelled by plugin"))
                    }
                    is CancellationException -> throw error
                    else -> {
                        agentState.value = StandardAgentState.Error
                        agentDescriptionState.value = EnvironmentDescription.Error(error)
                        Logger.info(error) { "beforeConnection hook failed in environment: $id - error will be shown in UI" }
                    }
                }
            }.isSuccess
        }
    }

    /**
     * Returns false when the environment is unreachable. Otherwise the first call turns the toggle
     * on, and later calls while it is on emit a timeout reset instead; true only means the request
     * was taken, and connectAttempt waits for the outcome.
     */
    internal suspend fun connect(): Boolean = if (remoteEnvironment.state.value.isReachable) {
        when {
            !connectionToggle.value -> {
                connectionToggle.value = true
                true
            }

            else -> {
                resetTimeoutFlow.emit(Unit)
                true
            }
        }
    } else
        false

    /** Waits for the requested connection: true once it is up, false once the agent reports an error. */
    internal suspend fun connectAttempt(): Boolean =
        combine(rawInterfacesState, agentState) { interfaces, state ->
            if (interfaces != null) true else if (state == StandardAgentState.Error) false else null
        }.filterNotNull().first()

    /**
     * Does nothing when no connection is requested, so the hooks run and the disconnection is
     * counted once per request. The hooks run before the toggle is switched off.
     */
    internal fun disconnect(isUserInitiated: Boolean, cause: FusEnums.RemoteDevDisconnectionCause) {
        if (connectionToggle.value) {
            remoteEnvironment.afterDisconnectHooks.forEach {
                it.afterDisconnect(isUserInitiated)
            }
            connectionToggle.value = false

            statisticsManager.logger.logVararg(Fus.Counters.RemoteDev.environmentDisconnected) {
                pluginId = id.providerId.getFusId()
                environmentId = id.environmentId
                this.cause = cause
            }
        }
    }

    /**
     * Interfaces are cleared before the connection is cancelled so watchers see the loss first.
     * connectionState keeps the cancelled object; startConnection skips it once its job is
     * inactive.
     */
    private suspend fun terminateConnection() {
        terminationMutex.withLock {
            rawInterfacesState.value = null
            connectionState.value?.cancel()
        }
    }

    /**
     * Reuses a connection whose job is still active; otherwise builds one with the current
     * deployment target, the given reinstall flag and the shared agent flows. In both cases it
     * suspends on the connection's result.
     */
    private suspend fun startConnection(forceReinstall: Boolean): ConnectionResult {
        val connection = connectionState.value?.takeIf { it.environmentConnectionJob.isActive }
            ?: environmentConnectionFactory.create(
                this,
                features = getFeatures(),
                contentsViewCache.await(),
                agentState,
                agentDescriptionState,
                forcedDeploymentTarget.value,
                forceReinstall,
                environmentScope
            ).also {
                connectionState.value = it
            }
        return connection.result.await()
    }

    /**
     * Reads the plugin's contents view once; a manual view also drives the agent state.
     */
    private suspend fun RemoteProviderEnvironment.loadContentsView(wrapper: JavaPluginApiEnvironmentWrapper): EnvironmentContentsView {
        val view = getContentsView()
        // Set once the view is loaded; the property stays false until then.
        wrapper.isSshEnvironment = view is SshEnvironmentContentsView
        if (view is ManualEnvironmentContentsView) wrapper.handleManualContentView(view)
        return view
    }

    /**
     * Two collectors live for the environment scope: one maps the manual view's status onto
     * agentState, the other rebuilds the IDE list.
     */
    private fun handleManualContentView(manualContentsView: ManualEnvironmentContentsView) {
        var lastSeenIdeList = emptyList<String>()

        environmentScope.launch {
            manualContentsView.status.collectLatest {
                // NotInstalled and Unknown keep whatever agentState already holds; only Installed,
                // Outdated and Loading change it.
                agentState.value = when (it) {
                    ManualEnvironmentContentsView.Status.AgentInstalled -> StandardAgentState.Connected
                    ManualEnvironmentContentsView.Status.AgentNotInstalled,
                    ManualEnvironmentContentsView.Status.AgentUnknown -> agentState.value
                    ManualEnvironmentContentsView.Status.AgentOutdated -> StandardAgentState.Error
                    ManualEnvironmentContentsView.Status.Loading -> StandardAgentState.Connecting
                }
            }
        }

        environmentScope.launch {
            manualContentsView.ideVersions
                .collectLatest {
                    val ideNames = it.map { productInfo -> productInfo.displayName }
                    // Compared by display names only: a re-emission with the same names, e.g.
                    // ["A", "B"] again, leaves the state untouched. Every listed IDE is marked
                    // installed.
                    if (ideNames != lastSeenIdeList) {
                        lastSeenIdeList = ideNames
                        basicEnvironmentState.value =
                            DevEnvironmentContentsState((it.map { productInfo ->
                                ManualJetBrainsIdeState(
                                    displayName = productInfo.displayName,
                                    installed = true
                                )
                            }))
                    }
                }
        }
    }

    /**
     * Cancelling the scope stops the watchers, the connection collector, the manual view
     * collectors and a pending contents view load.
     */
    override fun close() {
        environmentScope.cancel()
    }

    /**
     * Suspends until the contents view is loaded. The connectable feature and the plugin-provided
     * actions are always present.
     */
    override suspend fun getFeatures(): List<DevEnvironmentFeature> {
        val contentsView = contentsViewCache.await()
        val connectable = ConnectableFeature(this)
        val withPluginProvidedActions = object : DevEnvironmentFeature.WithPluginProvidedActions {
            override val actions = actionsFlow
        }
        // DeployableFeature is added, and comes first, only when the contents view
        // supports deployment settings.
        return if (contentsView is WithDeploymentSettings)
            listOf(DeployableFeature(contentsView, this), connectable, withPluginProvidedActions)
        else
            listOf(connectable, withPluginProvidedActions)
    }

    override val isRenameable: Boolean
        get() = remoteEnvironment.supportedFeatures.contains(RemoteEnvironmentAbility.CAN_RENAME)

    override suspend fun isUpdatedManually(): Boolean =
        contentsViewCache.await() is ManualEnvironmentContentsView

    /**
     * A new name is dropped when the plugin does not allow renaming.
     */
    override fun setName(newName: String) {
        if (isRenameable) {
            remoteEnvironment.nameFlow.value = newName
        }
    }

    override val issueFlow: Flow<EnvironmentIssue>
        get() = remoteEnvironment.environmentIssueFlow

    /**
     * isVisible is true when any flag is set, while the plugin receives all three flags as given.
     */
    override fun setVisibility(
        statusVisible: Boolean,
        contentsVisible: Boolean,
        isBackendConnectionRunning: Boolean
    ) {
        isVisible.value = statusVisible || contentsVisible || isBackendConnectionRunning
        remoteEnvironment.setVisible(
            EnvironmentVisibilityState(
                statusVisible,
                contentsVisible,
                isBackendConnectionRunning
            )
        )
    }

    /**
     * Marked dangerous; the callback runs only after the user confirms in the dialog, inside
     * environmentScope.
     */
    private fun createDeleteAction(onDelete: () -> Unit): ActionDescription =
        object : RunnableActionDescription {
            override val label = trl("Delete")
            override val isDangerous = true

            override fun run() {
                environmentScope.launch {
                    if (confirmDeletion()) {
                        onDelete()
                    }
                }
            }
        }

    /**
     * Texts come from the plugin's localized parameters first, then its plain parameters, and
     * otherwise from the built-in defaults.
     */
    private suspend fun confirmDeletion(): Boolean {
        val confirmation = remoteEnvironment.deleteEnvironmentConfirmationParamsLocalized
            ?: remoteEnvironment.deleteEnvironmentConfirmationParams?.toLocalized()
            ?: LocalizedDeleteEnvironmentConfirmationParams(
                title = trl("Delete dev environment?"),
                message = trl("All the information in this dev environment will be lost, including all files, unsaved changes, historical info, and usage data."),
                confirmButtonText = trl("Delete"),
                cancelButtonText = trl("Cancel")
            )
        return dialogManager.showConfirmationDialog(
            title = confirmation.title,
            message = listOf(DescriptionTree.Text(confirmation.message)),
            confirmButtonText = confirmation.confirmButtonText,
            cancelButtonText = confirmation.cancelButtonText,
        )
    }

    /**
     * Each plain string is wrapped with notr, field by field.
     */
    private fun DeleteEnvironmentConfirmationParams.toLocalized(): LocalizedDeleteEnvironmentConfirmationParams {
        return LocalizedDeleteEnvironmentConfirmationParams(
            title = notr(title),
            message = notr(message),
            confirmButtonText = notr(confirmButtonText),
            cancelButtonText = notr(cancelButtonText),
        )
    }

}

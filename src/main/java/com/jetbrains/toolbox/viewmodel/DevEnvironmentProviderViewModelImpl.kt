/*
 * Builds the view state for one dev-environment provider's page by merging several reactive
 * sources into one StateFlow, and passes user actions back to the provider, plugin manager,
 * snackbar manager and statistics logger. The init block combines the installed-plugin info, a
 * per-environment flow built from each environment's fields, the tools catalog version, settings,
 * the loading flag and the environment hints. Each emission is turned into a ProviderViewState by
 * viewState. The state starts eagerly in the UI scope with a loading placeholder, and local
 * toggles are written to MutableStateFlows that feed the same combine, so they reach the state
 * without extra calls.
 */
package com.jetbrains.toolbox.viewmodel

import com.jetbrains.fus.reporting.schema.VarargEventId
import com.jetbrains.toolbox.ProviderViewManager
import com.jetbrains.toolbox.SnackbarResult
import com.jetbrains.toolbox.UIEvent
import com.jetbrains.toolbox.api.ui.components.AccountDropdownField
import com.jetbrains.toolbox.api.ui.components.UiPage
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusFieldDescriptions
import com.jetbrains.toolbox.gateway.DevEnvironment
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.DevEnvironmentProvider
import com.jetbrains.toolbox.gateway.DevEnvironmentProviderId
import com.jetbrains.toolbox.gateway.DevEnvironmentSnapshot
import com.jetbrains.toolbox.gateway.EnvironmentVisibilityManager
import com.jetbrains.toolbox.platform.tools.PluginId
import com.jetbrains.toolbox.gateway.PluginManager
import com.jetbrains.toolbox.gateway.fusId
import com.jetbrains.toolbox.gateway.hints.EnvironmentHint
import com.jetbrains.toolbox.gateway.ui.LowResourceWarning
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.image.internal.getImage
import com.jetbrains.toolbox.rpc.TransportStatistics
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.tools.provider.AvailableToolsFacade
import com.jetbrains.toolbox.tools.provider.AvailableToolsVersion
import com.jetbrains.toolbox.tools.provider.BuildPredicate
import com.jetbrains.toolbox.tools.provider.ToolPredicate
import com.jetbrains.toolbox.tools.provider.asVersionValues
import com.jetbrains.toolbox.tools.provider.queryBuildOrNull
import com.jetbrains.toolbox.tools.provider.queryToolInfoOrNull
import com.jetbrains.toolbox.viewmodel.gateway.EnvironmentHintViewState
import com.jetbrains.toolbox.viewmodel.projects.ProjectAvatarIconData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * Several provider objects (override page, new-environment page, account dropdown) are read once
 * at construction. Everything else that can change reaches the view through the combined state
 * built in init.
 */
class DevEnvironmentProviderViewModelImpl(
    private val provider: DevEnvironmentProvider,
    private val applicationCoroutineScope: CoroutineScope,
    private val snackbarManager: SnackbarManager,
    private val i18nState: StateFlow<I18n>,
    private val visibilityManager: EnvironmentVisibilityManager,
    private val refreshFlow: SharedFlow<Boolean>?,
    expandNewEnvironmentForm: UIEvent.GatewayNewEnvFormExpansion,
    private val statisticsManager: StatisticsManager,
    private val providerViewManager: ProviderViewManager,
    private val pluginManager: PluginManager,
    private val availableTools: AvailableToolsFacade,
    private val settings: StateFlow<SelfSettings>,
    uiCoroutineScope: CoroutineScope,
) : DevEnvironmentProviderViewModel {

    /**
     * Holds the page shown in place of the new-environment form. It feeds slot 0 of the combined
     * state, and when it is non-null viewState wraps it as newEnvironmentForm.
     */
    private val currentReplacementPage: MutableStateFlow<UiPage?> = MutableStateFlow(provider.overridePage())
    /**
     * Read once and placed unchanged into every emitted ProviderViewState.
     */
    private val newEnvPage: UiPage = provider.newEnvironmentPage()
    private val accountDropDown: AccountDropdownField? = provider.accountDropDown()
    /**
     * Computed from whether the provider currently has environments. A null list counts as empty,
     * so a provider that has not loaded yet passes true to computeValue.
     */
    private val currentExpandNewEnvironmentForm: MutableStateFlow<Boolean> = MutableStateFlow(
        expandNewEnvironmentForm.computeValue(
            provider.environments.value?.isEmpty() ?: true
        )
    )

    private val state: StateFlow<ProviderViewState>

    init {
        // The plugin is looked up by a PluginId built from the provider's id string, so the
        // provider and its plugin must share that id. Any change to installed plugins, progress or
        // updates re-emits this value.
        val pluginState = combine(
            pluginManager.alreadyInstalledPlugins,
            pluginManager.installationProgress,
            pluginManager.availablePluginUpdates,
        ) { plugins, progresses, updates ->
            val pluginId = PluginId(provider.id.id)
            // Returning null here makes installedPluginViewState null, for example for a provider
            // with no matching installed plugin.
            val plugin = plugins[pluginId] ?: return@combine null

            InstalledPluginViewState(
                id = pluginId,
                name = provider.name,
                version = plugin.version,
                icon = plugin.icon,
                bundled = plugin.builtin,
                vendor = plugin.description.organization?.name.orEmpty(),
                actionProgress = progresses[pluginId],
                update = updates.firstOrNull { it.xmlId == pluginId },
            )
        }

        // flatMapLatest drops the per-environment flows of the previous list whenever the provider
        // publishes a new list, so removed environments stop contributing updates.
        val environmentStates = provider.environments
            .flatMapLatest { envList ->
                val environments = envList.orEmpty()
                // combine over zero flows never emits, which would hold back the outer combine, so
                // an empty or null list is turned into an explicit empty list.
                if (environments.isEmpty()) {
                    flowOf(emptyList())
                } else {
                    // The combined list appears only after every environment's flow has emitted at
                    // least once, and it keeps the provider's list order.
                    combine(environments.map { combinedEnvironmentState(it) }) { it.toList() }
                }
            }

        // The order of this list fixes the indices read in the combine lambda below. Adding,
        // removing or reordering a flow means changing the matching index and cast there.
        val flows: List<Flow<Any?>> = listOf(
            currentReplacementPage,
            currentExpandNewEnvironmentForm,
            settings,
            pluginState,
            this.availableTools.observeAvailableToolsVersion().asVersionValues(),
            environmentStates,
            provider.isLoading,
            provider.environmentHints
        )

        // combine emits only after all eight sources have emitted once. Until then readers see the
        // initialValue: loading, no environments or hints, catalog version 0 and no plugin.
        state = combine(flows) {
            // The unchecked casts are only correct while each index matches the position of its
            // flow in the list above.
            @Suppress("UNCHECKED_CAST")
            viewState(
                currentExpandNewEnvironmentForm = it[1] as Boolean,
                replacementPage = it[0] as UiPage?,
                environments = it[5] as List<EnvironmentState>,
                environmentHints = it[7] as List<EnvironmentHint>,
                isLoading = it[6] as Boolean,
                availableToolsVersion = it[4] as Long,
                settings = it[2] as SelfSettings,
                plugin = it[3] as InstalledPluginViewState?
            )
        }.stateIn(
            scope = uiCoroutineScope,
            started = SharingStarted.Eagerly,
            initialValue = viewState(
                currentExpandNewEnvironmentForm = this.currentExpandNewEnvironmentForm.value,
                replacementPage = this.currentReplacementPage.value,
                environments = emptyList(),
                environmentHints = emptyList(),
                isLoading = true,
                availableToolsVersion = 0L,
                settings = settings.value,
                plugin = null
            )
        )
    }

    /**
     * Any change to state, agent, description, name or interfaces produces a new snapshot.
     * flatMapLatest then restarts collection of the low-resources warning for it, so an
     * EnvironmentState appears only once the warning flow has emitted. Transport statistics stay a
     * flow and are not collected here.
     */
    private fun combinedEnvironmentState(env: DevEnvironment): Flow<EnvironmentState> =
        combine(
            env.state,
            env.agentState,
            env.descriptionState,
            env.name,
            env.rawInterfaces
        ) { state, agent, description, name, interfaces ->
            DevEnvironmentSnapshot(state, agent, description, name, interfaces)
        }
            .flatMapLatest { snapshot ->
                env.lowResourcesWarning.map { warning ->
                    EnvironmentState(
                        environment = env,
                        snapshot = snapshot,
                        transportStats = env.transportStats,
                        lowResourcesWarning = warning
                    )
                }
            }

    override fun getState(): StateFlow<ProviderViewState> = state

    /**
     * Each call launches a new collector in the given scope. Every refresh signal triggers
     * loadEnvironments, and collectLatest cancels a load still running when the next signal
     * arrives. With a null refreshFlow the coroutine ends at once.
     */
    override fun refreshProviderPage(uiCoroutineScope: CoroutineScope) {
        uiCoroutineScope.launch {
            refreshFlow?.collectLatest { _ ->
                provider.loadEnvironments()
            }
        }
    }

    /**
     * The new value feeds slot 1 of the combined state, so the view updates without any other
     * call.
     */
    override fun toggleNewEnvironmentForm() {
        currentExpandNewEnvironmentForm.value = !currentExpandNewEnvironmentForm.value
    }

    /**
     * viewState destructures this class by position, so the order of its properties must stay
     * environment, snapshot, stats, warning.
     */
    private data class EnvironmentState(
        val environment: DevEnvironment,
        val snapshot: DevEnvironmentSnapshot,
        val transportStats: Flow<TransportStatistics?>,
        val lowResourcesWarning: LowResourceWarning?
    )

    /**
     * Logs a hint event tagged with the provider's statistics id and the hint's environment id and
     * source. It is called just before the hint is accepted or rejected.
     */
    private fun sendEnvironmentHintStatistics(
        event: VarargEventId<FusFieldDescriptions.RemoteDevEnvironmentHintEvent>,
        hint: EnvironmentHint,
    ) {
        statisticsManager.logger.logVararg(event) {
            pluginId = provider.id.fusId
            environmentId = hint.environmentId
            hintSource = hint.source
        }
    }

    /**
     * Runs on every combined emission and reads provider properties such as name, colours and
     * icons directly each time. Only the parameters come from the combined flows.
     */
    private fun viewState(
        currentExpandNewEnvironmentForm: Boolean,
        replacementPage: UiPage?,
        environments: List<EnvironmentState>,
        environmentHints: List<EnvironmentHint>,
        isLoading: Boolean, availableToolsVersion: Long, settings: SelfSettings,
        plugin: InstalledPluginViewState?,
    ) = ProviderViewState(
        id = provider.id,
        providerName = provider.name,
        canCreateNewEnvironments = provider.canCreateNewEnvironments,
        isProviderBusy = isLoading,
        statusMessage = provider.loadingEnvironmentsDescription ?: trl("Loading environments\u2026"),
        environments = environments.map { (env, snapshot, stats, warning) ->
            RemoteEnvironmentViewState(
                id = env.id,
                providerId = provider.id,
                environmentName = snapshot.name,
                icon = provider.icon?.getImage(),
                environment = snapshot.environment,
                transportStats = providerViewManager.settingsGatedBandwidthModel(stats),
                agent = snapshot.agent,
                snapshot = snapshot.description,
                actions = env.actions.mapState { actions ->
                    actions.map { ActionModel.fromActionDescription(it, i18nState.value) }
                },
                backgroundColors = provider.backgroundColors,
                secondaryInformation = env.secondaryInformation,
                warning = warning,
                islandColors = provider.islandColors,
            )
        },
        noEnvironmentsContent = NoEnvironmentsContent(
            icon = provider.noEnvironmentsIcon?.let { imageResource ->
                NoEnvironmentsContent.Icon(
                    image = imageResource.getImage(),
                    size = if (provider.id == DevEnvironmentProviderId("spaceport")) {
                        // The provider with id "spaceport" gets a fixed 264 by 144 icon in the
                        // empty-environments view. Every other provider uses the default size.
                        NoEnvironmentsContent.IconSize(width = 264, height = 144)
                    } else {
                        NoEnvironmentsContent.IconSize.default
                    },
                )
            },
            description = provider.noEnvironmentsDescription?.let { description ->
                trl(description)
            } ?: trl("Environments will appear here")
        ),
        newEnvironmentPage = newEnvPage,
        newEnvironmentForm = replacementPage?.let { page ->
            GatewayUiPageViewModel(
                page = page,
                i18n = i18nState.value
            )
        },
        extraActions = provider.extraActions.mapState { actions ->
            actions.map { ActionModel.fromActionDescription(it, i18nState.value) }
        },
        accountDropdownField = accountDropDown,
        backgroundColors = provider.backgroundColors,
        islandColors = provider.islandColors,
        expandNewEnvironmentForm = currentExpandNewEnvironmentForm,
        newEnvironmentFormBusyExtensionMs = settings.internal.newEnvironmentFormBusyExtensionTime,
        installedPluginViewState = plugin,
        environmentHints = environmentHints.map { environmentHint ->
            val icon = provider.icon
            // Each hint becomes a card whose accept and decline callbacks log a statistics event
            // before calling the hint's own accept or reject.
            EnvironmentHintViewState(
                id = environmentHint.id,
                iconData = icon?.getImage(),
                projectHintViewStates = environmentHint.projectStubs.map { stub ->
                    val (tool, build) = runBlocking(Dispatchers.IO) {
                        // The lookup runs synchronously inside viewState on the IO dispatcher, so
                        // each state emission waits for the queries of every project stub. It asks
                        // for a catalog at least as new as availableToolsVersion, so a newer
                        // catalog emission triggers fresh lookups.
                        val tool = availableTools.tools.queryToolInfoOrNull(
                            ToolPredicate.ByProductCode(stub.productCode),
                            AvailableToolsVersion.Min(availableToolsVersion),
                        )
                        // Prefer the stub's exact build, otherwise fall back to the latest stable one
                        val build = tool?.let {
                            // When no tool matches the stub's product code, tool is null and no
                            // build query runs at all.
                            availableTools.builds.queryBuildOrNull(
                                BuildPredicate.specific(it.toolId, BuildNumber(stub.buildNumber))
                            ) ?: availableTools.builds.queryBuildOrNull(
                                BuildPredicate.latestStable(it.toolId)
                            )
                        }
                        // Returned as a pair so both values can be destructured outside
                        // runBlocking.
                        tool to build
                    }
                    // When neither the exact build nor the latest stable build is found, the
                    // product name falls back to the tool's name and the tool icon is null.
                    val exactVersion = build?.version

                    EnvironmentHintViewState.ProjectStubViewState(
                        name = stub.name,
                        description = stub.description,
                        projectAvatarIconData = ProjectAvatarIconData(
                            stub.name,
                            stub.projectPath
                        ),
                        productName = exactVersion?.name ?: tool?.name,
                        toolIconData = exactVersion?.icon?.getImage(),
                    )
                },
                title = environmentHint.name,
                description = environmentHint.description,
                onAccept = {
                    sendEnvironmentHintStatistics(
                        event = Fus.Counters.RemoteDev.suggestedEnvironmentAccepted,
                        hint = environmentHint
                    )
                    environmentHint.accept()
                },
                onDecline = {
                    sendEnvironmentHintStatistics(
                        event = Fus.Counters.RemoteDev.suggestedEnvironmentDeclined,
                        hint = environmentHint
                    )
                    environmentHint.reject()
                },
            )
        }
    )

    /**
     * Forwards the page's visibility to the provider unchanged.
     */
    override fun notifyProviderVisible(visible: Boolean) {
        provider.setVisible(visible)
    }

    /**
     * Returns the handle from the visibility manager as is, and the caller owns its lifetime.
     */
    override fun notifyEnvironmentVisible(devEnvironmentId: DevEnvironmentId): AutoCloseable {
        return visibilityManager.notifyVisibleStatus(devEnvironmentId)
    }

    override suspend fun showGenericError(throwable: Throwable): SnackbarResult? {
        // Falls back to the exception's simple class name when it has no message, so the snackbar
        // never gets a null text.
        val errorWithDetails = throwable.message ?: throwable::class.java.simpleName

        return snackbarManager.showSnackbar(snackbarManager.environmentError(errorWithDetails))
    }

    override suspend fun environmentView(devEnvironmentId: DevEnvironmentId, scope: CoroutineScope) =
        providerViewManager.environmentView(devEnvironmentId, scope)

    /**
     * Launched in the application scope rather than a UI scope, so the update keeps running after
     * the provider page's scope is cancelled.
     */
    override fun installPluginUpdate() {
        applicationCoroutineScope.launch {
            pluginManager.update(PluginId(provider.id.id))
        }
    }
}

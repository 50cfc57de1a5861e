/*
 * Implements ProviderViewManager by turning the dev-environment manager's provider data into view
 * models and flows. The environments flow switches to a fresh per-provider transform whenever the
 * provider list changes, and it is held as a StateFlow in the application scope. The view-model
 * builders first look up the provider, and for environments also the environment. They then build
 * on Dispatchers.IO through providerViewBlock or environmentViewBlock, passing this manager so
 * those builders can reach the internal managers held here. The bandwidth model combines transport
 * statistics with settings before gating them through a channel flow.
 */
package com.jetbrains.toolbox.viewmodel.gateway

import com.jetbrains.toolbox.ProviderStaticData
import com.jetbrains.toolbox.ProviderViewManager
import com.jetbrains.toolbox.UIEvent
import com.jetbrains.toolbox.gateway.DevEnvironment
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.DevEnvironmentManager
import com.jetbrains.toolbox.gateway.DevEnvironmentProviderId
import com.jetbrains.toolbox.gateway.EnvironmentVisibilityManager
import com.jetbrains.toolbox.gateway.PluginManager
import com.jetbrains.toolbox.gateway.log.RemoteDevLogArchiveCollector
import com.jetbrains.toolbox.gateway.utils.DevEnvironmentManagerExtensions.findEnvironment
import com.jetbrains.toolbox.gateway.utils.DevEnvironmentManagerExtensions.findProvider
import com.jetbrains.toolbox.i18n.I18nManager
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.rpc.TransportStatistics
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.tools.provider.AvailableToolsFacade
import com.jetbrains.toolbox.viewmodel.DevEnvironmentProviderViewModel
import com.jetbrains.toolbox.viewmodel.DevEnvironmentViewModel
import com.jetbrains.toolbox.viewmodel.ProviderSelectorViewModel
import com.jetbrains.toolbox.viewmodel.ProvidersListViewModel
import com.jetbrains.toolbox.viewmodel.RemoteEnvironmentBandwidthUsageViewState
import com.jetbrains.toolbox.viewmodel.UnknownDevEnvironmentViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.withContext
import kotlinx.datetime.Clock

class ProviderViewManagerImpl(
    private val devEnvironmentManager: DevEnvironmentManager,
    internal val pluginManager: PluginManager,
    internal val snackbarManager: SnackbarManager,
    private val logArchiveCollector: RemoteDevLogArchiveCollector,
    internal val environmentVisibilityManager: EnvironmentVisibilityManager,
    internal val i18nManager: I18nManager,
    internal val settingsManager: SettingsManager,
    internal val availableTools: AvailableToolsFacade,
    internal val statisticsManager: StatisticsManager,
    internal val clock: Clock,
    applicationCoroutineScope: CoroutineScope,
) : ProviderViewManager {

    /**
     * flatMapLatest cancels the transform for the previous provider list when a new one arrives,
     * so only the latest list's environments are emitted. SharingStarted.Lazily starts collecting
     * on the first subscriber and never stops, and emptyList() is the value until the first
     * emission.
     */
    private val _environments: StateFlow<List<DevEnvironment>> = devEnvironmentManager.providers.flatMapLatest {
        providerEnvironmentsTransform(it)
    }.stateIn(applicationCoroutineScope, SharingStarted.Lazily, emptyList())

    override val environments: StateFlow<List<DevEnvironment>> = _environments

    /**
     * Builds a new ProvidersListViewModel on every call; nothing is cached.
     */
    override fun providersListView(): ProvidersListViewModel =
        ProvidersListViewModel(devEnvironmentManager, pluginManager)

    override suspend fun providerView(
        providerId: DevEnvironmentProviderId,
        coroutineScope: CoroutineScope,
        refreshFlow: SharedFlow<Boolean>?,
        initialExpanded: UIEvent.GatewayNewEnvFormExpansion,
        uiCoroutineScope: CoroutineScope,
    ): DevEnvironmentProviderViewModel? {
        // Returns null without switching dispatchers when the provider id is unknown; otherwise
        // the build runs on Dispatchers.IO and the caller suspends until it finishes.
        return devEnvironmentManager.findProvider(providerId)?.let { provider ->
            withContext(Dispatchers.IO) {
                providerViewBlock(provider, coroutineScope, this@ProviderViewManagerImpl, refreshFlow, initialExpanded, uiCoroutineScope)
            }
        }
    }

    override fun providerStaticData(providerId: DevEnvironmentProviderId): ProviderStaticData? =
        devEnvironmentManager.findProvider(providerId)?.let {
            ProviderStaticData(
                providerId = providerId,
                name = it.name,
                backgroundColors = it.backgroundColors
            )
        }

    override suspend fun environmentView(
        devEnvironmentId: DevEnvironmentId,
        coroutineScope: CoroutineScope,
    ): DevEnvironmentViewModel {
        // An unknown provider or environment yields a placeholder view model built with the
        // current i18n state instead of null, so callers always receive a view model.
        val devEnvironmentProvider = devEnvironmentManager.findProvider(devEnvironmentId.providerId)
            ?: return UnknownDevEnvironmentViewModel(devEnvironmentId, i18nManager.state.value)
        val devEnvironment = devEnvironmentManager.findEnvironment(devEnvironmentId)
            ?: return UnknownDevEnvironmentViewModel(devEnvironmentId, i18nManager.state.value)

        return withContext(Dispatchers.IO) {
            environmentViewBlock(devEnvironmentProvider, devEnvironment, this@ProviderViewManagerImpl, coroutineScope)
        }
    }

    override fun providerSelector(scope: CoroutineScope): ProviderSelectorViewModel =
        ProviderSelectorViewModel(
            devEnvironmentManager,
            pluginManager,
            i18nManager.state,
            scope
        )

    override fun settingsGatedBandwidthModel(
        transportStats: Flow<TransportStatistics?>,
    ): Flow<RemoteEnvironmentBandwidthUsageViewState?> {
        // Each new transport-statistics value or settings change re-runs combinedFlowTransform
        // with the latest of both; nothing is emitted until both flows have produced a value.
        val combinedFlow = combine(transportStats, settingsManager.settings) { ts, settings ->
            combinedFlowTransform(ts, settings)
        }
        // channelFlow lets settingsGatedBandwidthChannel send values from within its own
        // coroutines, using the clock; distinctUntilChanged drops consecutive equal view states.
        return channelFlow {
            settingsGatedBandwidthChannel(combinedFlow, clock)
        }.distinctUntilChanged()
    }
}

/*
 * Builds the view models of a provider and of its environments from the manager's services, and
 * flattens every provider's environments into one flow. It also turns transport statistics into
 * bandwidth rates. combinedFlowTransform yields null while the internal setting hides bandwidth.
 * On that null, settingsGatedBandwidthChannel sends null and forgets its last sample, so rates
 * start again from zero when bandwidth is shown again.
 */
package com.jetbrains.toolbox.viewmodel.gateway

import com.jetbrains.toolbox.UIEvent
import com.jetbrains.toolbox.api.ui.actions.RunnableActionDescription
import com.jetbrains.toolbox.gateway.BuiltinActionDescription
import com.jetbrains.toolbox.gateway.BuiltinActionId
import com.jetbrains.toolbox.gateway.DevEnvironment
import com.jetbrains.toolbox.gateway.DevEnvironmentFeature
import com.jetbrains.toolbox.gateway.DevEnvironmentProvider
import com.jetbrains.toolbox.gateway.DevEnvironmentSnapshot
import com.jetbrains.toolbox.rpc.TransportStatistics
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.viewmodel.DevEnvironmentProviderViewModel
import com.jetbrains.toolbox.viewmodel.DevEnvironmentProviderViewModelImpl
import com.jetbrains.toolbox.viewmodel.DevEnvironmentViewModel
import com.jetbrains.toolbox.viewmodel.RemoteEnvironmentBandwidthUsageViewState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.stateIn
import kotlinx.datetime.Clock

/** The environments of every provider, in provider order. */
internal fun providerEnvironmentsTransform(providers: List<DevEnvironmentProvider>): Flow<List<DevEnvironment>> =
    if (providers.isEmpty()) flowOf(emptyList())
    else combine(providers.map { it.environments }) { lists -> lists.flatMap { it } }

/**
 * Passes the manager's shared services, its i18n state and its settings to the provider view
 * model, together with the provider's own scopes and refresh flow.
 */
internal fun providerViewBlock(
    provider: DevEnvironmentProvider,
    coroutineScope: CoroutineScope,
    manager: ProviderViewManagerImpl,
    refreshFlow: SharedFlow<Boolean>?,
    initialExpanded: UIEvent.GatewayNewEnvFormExpansion,
    uiCoroutineScope: CoroutineScope,
): DevEnvironmentProviderViewModel = DevEnvironmentProviderViewModelImpl(
    provider,
    coroutineScope,
    manager.snackbarManager,
    manager.i18nManager.state,
    manager.environmentVisibilityManager,
    refreshFlow,
    initialExpanded,
    manager.statisticsManager,
    manager,
    manager.pluginManager,
    manager.availableTools,
    manager.settingsManager.settings,
    uiCoroutineScope,
)

/**
 * The provider and manager parameters are not used, hence the suppression. Only the environment
 * and scope reach the view model.
 */
@Suppress("UNUSED_PARAMETER")
internal fun environmentViewBlock(
    provider: DevEnvironmentProvider,
    environment: DevEnvironment,
    manager: ProviderViewManagerImpl,
    coroutineScope: CoroutineScope,
): DevEnvironmentViewModel = EnvironmentViewModel(environment, coroutineScope)

/** The traffic, or null while the internal settings hide it. */
internal fun combinedFlowTransform(transportStats: TransportStatistics?, settings: SelfSettings): TransportStatistics? =
    transportStats?.takeIf { settings.internal.showBandwidthUsage }

/**
 * Sends each sample with the rate since the one before, by the manager's clock; null while hidden.
 */
internal suspend fun ProducerScope<RemoteEnvironmentBandwidthUsageViewState?>.settingsGatedBandwidthChannel(
    combinedFlow: Flow<TransportStatistics?>,
    clock: Clock,
) {
    // Holds the last sample and the epoch millisecond it arrived. It is null before the first
    // sample and after a hidden one.
    var previous: Pair<TransportStatistics, Long>? = null
    combinedFlow.collect { stats ->
        if (stats == null) {
            previous = null
            send(null)
            return@collect
        }
        val now = clock.now().toEpochMilliseconds()
        // The first sample after a start, or after hiding, is compared with itself, so both rates
        // come out as 0.
        val (last, lastAt) = previous ?: (stats to now)
        // The gap is at least 1 ms, so two samples in the same millisecond never divide by zero.
        // Example: samples 2,500 ms apart give 2.5 seconds, and 5,000 more received bytes give a
        // rate of 2,000 per second.
        val seconds = (now - lastAt).coerceAtLeast(1) / 1000.0
        previous = stats to now
        send(
            RemoteEnvironmentBandwidthUsageViewState(
                bytesReceived = stats.bytesReceived,
                bytesSent = stats.bytesSent,
                receivedPerSecond = ((stats.bytesReceived - last.bytesReceived) / seconds).toLong(),
                sentPerSecond = ((stats.bytesSent - last.bytesSent) / seconds).toLong(),
            )
        )
    }
}

/** An environment's snapshot, kept while [coroutineScope] lives. */
private class EnvironmentViewModel(
    private val environment: DevEnvironment,
    coroutineScope: CoroutineScope,
) : DevEnvironmentViewModel {
    /**
     * Seeded with the current values of all five flows, so a snapshot exists at once. After that
     * it updates eagerly for as long as the scope lives.
     */
    override val state: StateFlow<DevEnvironmentSnapshot> =
        combine(environment.state, environment.agentState, environment.descriptionState, environment.name, environment.rawInterfaces) { state, agent, description, name, interfaces ->
            DevEnvironmentSnapshot(state, agent, description, name, interfaces)
        }.stateIn(
            coroutineScope,
            SharingStarted.Eagerly,
            DevEnvironmentSnapshot(
                environment.state.value,
                environment.agentState.value,
                environment.descriptionState.value,
                environment.name.value,
                environment.rawInterfaces.value,
            ),
        )

    override val additionalInformation get() = environment.additionalInformation

    /**
     * A null feature list becomes an empty one.
     */
    override suspend fun getFeatures(): List<DevEnvironmentFeature> = environment.getFeatures().orEmpty()

    /**
     * Only the first built-in RECONNECT action is checked. If there is none, or it is not a
     * RunnableActionDescription, nothing runs.
     */
    override fun reconnect() {
        (environment.actions.value.firstOrNull { (it as? BuiltinActionDescription)?.id == BuiltinActionId.RECONNECT } as? RunnableActionDescription)?.run()
    }
}

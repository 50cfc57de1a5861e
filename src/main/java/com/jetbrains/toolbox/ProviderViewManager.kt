package com.jetbrains.toolbox

import com.jetbrains.toolbox.gateway.DevEnvironment
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.DevEnvironmentProviderId
import com.jetbrains.toolbox.rpc.TransportStatistics
import com.jetbrains.toolbox.platform.ui.theme.BackgroundColors
import com.jetbrains.toolbox.viewmodel.DevEnvironmentProviderViewModel
import com.jetbrains.toolbox.viewmodel.DevEnvironmentViewModel
import com.jetbrains.toolbox.viewmodel.ProviderSelectorViewModel
import com.jetbrains.toolbox.viewmodel.ProvidersListViewModel
import com.jetbrains.toolbox.viewmodel.RemoteEnvironmentBandwidthUsageViewState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The view models of the remote-environment providers and their environments.
 */
interface ProviderViewManager {
    val environments: StateFlow<List<DevEnvironment>>

    fun providersListView(): ProvidersListViewModel

    /**
     * Null when no provider has [providerId].
     */
    suspend fun providerView(
        providerId: DevEnvironmentProviderId,
        uiScope: CoroutineScope,
        refresh: SharedFlow<Boolean>? = null,
        initialExpanded: UIEvent.GatewayNewEnvFormExpansion = UIEvent.GatewayNewEnvFormExpansion.ExpandedIfNoEnvironments,
        computationScope: CoroutineScope,
    ): DevEnvironmentProviderViewModel?

    fun providerStaticData(providerId: DevEnvironmentProviderId): ProviderStaticData?

    suspend fun environmentView(devEnvironmentId: DevEnvironmentId, coroutineScope: CoroutineScope): DevEnvironmentViewModel

    fun providerSelector(scope: CoroutineScope): ProviderSelectorViewModel

    /**
     * The transport statistics as the bandwidth view shows them, while the settings enable it.
     */
    fun settingsGatedBandwidthModel(transportStats: Flow<TransportStatistics?>): Flow<RemoteEnvironmentBandwidthUsageViewState?>
}

/**
 * What a provider's pages show before its view model is ready.
 */
data class ProviderStaticData(val providerId: DevEnvironmentProviderId, val name: String, val backgroundColors: BackgroundColors)

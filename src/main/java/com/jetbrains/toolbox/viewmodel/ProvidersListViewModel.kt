/*
 * Maps the provider manager's list into plain sidebar items, one per provider in the same order.
 * It recomputes whenever that list changes.
 */
package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.gateway.DevEnvironmentManager
import com.jetbrains.toolbox.gateway.DevEnvironmentProviderId
import com.jetbrains.toolbox.gateway.PluginManager
import com.jetbrains.toolbox.platform.image.ImageResource
import kotlinx.coroutines.flow.StateFlow

/**
 * The remote-environment providers the sidebar lists under "Connections", in registration order.
 */
class ProvidersListViewModel(devEnvironmentManager: DevEnvironmentManager, pluginManager: PluginManager) {
    /**
     * Nothing is filtered or sorted; only id, name and icon are copied.
     */
    val state: StateFlow<List<ProviderListItemViewState>> = devEnvironmentManager.providers.mapState { providers ->
        providers.map { ProviderListItemViewState(it.id, it.name, it.icon) }
    }
}

data class ProviderListItemViewState(
    val providerId: DevEnvironmentProviderId,
    val description: String,
    val icon: ImageResource?,
)

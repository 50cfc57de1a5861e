package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.gateway.DevEnvironmentManager
import com.jetbrains.toolbox.gateway.PluginManager
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.platform.tools.PluginId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.stateIn

/**
 * The providers the header's provider selector offers. A provider that no installed plugin adds comes with the
 * program, so it counts as bundled; one whose plugin has a marketplace update is marked.
 */
class ProviderSelectorViewModel(
    devEnvironmentManager: DevEnvironmentManager,
    pluginManager: PluginManager,
    i18n: StateFlow<I18n>,
    scope: CoroutineScope,
) {
    val state: StateFlow<List<ProviderSelectorViewState>> = combine(
        devEnvironmentManager.providers,
        pluginManager.alreadyInstalledPlugins,
        pluginManager.availablePluginUpdates.onStart { emit(emptyList()) },
        i18n,
    ) { providers, plugins, updates, _ ->
        providers.map { provider ->
            val pluginId = PluginId(provider.id.id)
            ProviderSelectorViewState(
                id = provider.id,
                name = provider.name,
                icon = provider.icon,
                isBundled = plugins[pluginId]?.builtin ?: true,
                updateAvailable = updates.any { it.xmlId == pluginId },
            )
        }
    }.stateIn(scope, SharingStarted.Eagerly, emptyList())
}

/*
 * Hands out the plugin screens' view models: the plugins list is built anew in the caller's scope
 * on every call, while an about page is built once per plugin id, from the plugin on offer or else
 * the installed one, and then reused from a cache.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.gateway.PluginManager
import com.jetbrains.toolbox.platform.tools.PluginId
import com.jetbrains.toolbox.viewmodel.AvailablePluginViewState
import com.jetbrains.toolbox.viewmodel.PluginsListViewModel
import com.jetbrains.toolbox.viewmodel.gateway.AboutPluginViewModel
import com.jetbrains.toolbox.viewmodel.gateway.AboutPluginViewState
import kotlinx.coroutines.CoroutineScope
import java.util.concurrent.ConcurrentHashMap

/**
 * The about pages live in [coroutineScope] (the program's), one per plugin, since a screen asks for its
 * view model on every recomposition.
 */
class PluginViewManagerImpl(
    private val pluginManager: PluginManager,
    private val coroutineScope: CoroutineScope,
) : PluginViewManager {
    /**
     * Only aboutPlugin fills this map and nothing removes entries, so the view state a page got
     * when it was first built is never rebuilt.
     */
    private val aboutPages = ConcurrentHashMap<PluginId, AboutPluginViewModel>()

    override fun pluginsList(coroutineScope: CoroutineScope): PluginsListViewModel =
        PluginsListViewModel(pluginManager, coroutineScope)

    override fun aboutPlugin(pluginId: PluginId): AboutPluginViewModel? {
        aboutPages[pluginId]?.let { return it }
        val installed = pluginManager[pluginId]
        // The plugin on offer for installation takes precedence over the installed copy, which is
        // only the fallback; when neither has this id the method returns null and caches nothing.
        val plugin = pluginManager.currentAvailablePluginsForInstallation().firstOrNull { it.xmlId == pluginId }?.let {
            AvailablePluginViewState(it.xmlId, it.name, it.description, it.icon, it.builtIn, null)
        } ?: installed?.let {
            AvailablePluginViewState(it.xmlId, it.name, it.description, it.icon, it.builtin, null)
        } ?: return null
        // computeIfAbsent keeps one instance when two callers both miss the lookup above; the
        // state the losing caller built is dropped.
        return aboutPages.computeIfAbsent(pluginId) {
            AboutPluginViewModel(pluginId, AboutPluginViewState(plugin, installed != null), pluginManager, coroutineScope)
        }
    }
}

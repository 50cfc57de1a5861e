package com.jetbrains.toolbox

import com.jetbrains.toolbox.platform.tools.PluginId
import com.jetbrains.toolbox.viewmodel.PluginsListViewModel
import com.jetbrains.toolbox.viewmodel.gateway.AboutPluginViewModel
import kotlinx.coroutines.CoroutineScope

/** Gives the plugins page and a plugin's about page their view models. */
interface PluginViewManager {
    fun pluginsList(coroutineScope: CoroutineScope): PluginsListViewModel

    /** Null when no installed or available plugin has this id. */
    fun aboutPlugin(pluginId: PluginId): AboutPluginViewModel?
}

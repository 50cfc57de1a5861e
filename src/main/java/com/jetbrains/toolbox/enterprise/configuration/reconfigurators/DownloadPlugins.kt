/*
 * Picks either the forced or the regular download path of the enterprise required-plugins manager.
 * Both paths get the tool's enabled plugins from the ToolV2 options and the already loaded
 * plugins. The deferred load is awaited only at this point, so it can run concurrently until then.
 */
package com.jetbrains.toolbox.enterprise.configuration.reconfigurators

import com.jetbrains.toolbox.enterprise.notifications.LoadedPlugins
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginsBatchLoader
import com.jetbrains.toolbox.enterprise.rest.ToolV2
import com.jetbrains.toolbox.tools.model.ToolInstance

import kotlinx.coroutines.Deferred

internal suspend fun IntellijLikeReconfigurator.downloadPlugins(
    forced: Boolean,
    toolInstance: ToolInstance,
    options: ToolV2,
    installedPlugins: Deferred<LoadedPlugins>
): List<EnterprisePluginsBatchLoader.Result> {
    val manager = enterpriseRequiredPluginsManager
    val enabledPlugins = options.enabledPlugins
    return if (forced) {
        // await() suspends until the installed plugins are loaded and rethrows any failure from
        // that Deferred.
        manager.downloadForcedPluginsIfNeeded(toolInstance, enabledPlugins, installedPlugins.await())
    } else {
        manager.downloadPlugins(toolInstance, enabledPlugins, installedPlugins.await())
    }
}

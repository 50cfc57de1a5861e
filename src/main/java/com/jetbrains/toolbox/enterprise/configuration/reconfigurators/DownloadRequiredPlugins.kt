/*
 * Downloads the options' enabled plugins for a tool instance through
 * enterpriseRequiredPluginsManager and returns its batch loader results.
 */
package com.jetbrains.toolbox.enterprise.configuration.reconfigurators

import com.jetbrains.toolbox.enterprise.notifications.LoadedPlugins
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginsBatchLoader
import com.jetbrains.toolbox.enterprise.rest.ToolV2
import com.jetbrains.toolbox.tools.model.ToolInstance

internal suspend fun IntellijLikeReconfigurator.downloadRequiredPlugins(
    toolInstance: ToolInstance,
    options: ToolV2
): List<EnterprisePluginsBatchLoader.Result> {
    // Passing Unknown means no list of plugins the IDE has loaded informs the download.
    return enterpriseRequiredPluginsManager.downloadPlugins(
        toolInstance,
        options.enabledPlugins,
        LoadedPlugins.Unknown,
    )
}

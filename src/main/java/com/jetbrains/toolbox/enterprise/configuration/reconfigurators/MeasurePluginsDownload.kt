package com.jetbrains.toolbox.enterprise.configuration.reconfigurators

import com.jetbrains.toolbox.enterprise.fus.measure
import com.jetbrains.toolbox.enterprise.notifications.LoadedPlugins
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginsBatchLoader
import com.jetbrains.toolbox.enterprise.rest.ToolV2
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.tools.model.ToolInstance
import kotlinx.coroutines.CompletableDeferred

/**
 * Downloads the required plugins inside measure, under the Enterprise pluginsDownload counter for
 * this tool instance, returning one result per loaded batch. [forced] picks the forced-plugin path;
 * without the plugins the IDE has loaded (Unknown), every required plugin is considered.
 */
internal suspend fun IntellijLikeReconfigurator.measurePluginsDownload(
    toolInstance: ToolInstance,
    options: ToolV2,
    forced: Boolean = false,
    installedPlugins: LoadedPlugins = LoadedPlugins.Unknown,
): List<EnterprisePluginsBatchLoader.Result> = measure(Fus.Counters.Enterprise.pluginsDownload, toolInstance) {
    downloadPlugins(forced, toolInstance, options, CompletableDeferred(installedPlugins))
}

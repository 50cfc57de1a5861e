/*
 * Wraps the plain plugin download in a FUS measurement keyed by the enterprise pluginsDownload
 * counter and the tool instance, and passes all four arguments through unchanged.
 */
package com.jetbrains.toolbox.enterprise.configuration.reconfigurators

import com.jetbrains.toolbox.enterprise.fus.measure
import com.jetbrains.toolbox.enterprise.notifications.LoadedPlugins
import com.jetbrains.toolbox.enterprise.rest.ToolV2
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.tools.model.ToolInstance

import kotlinx.coroutines.Deferred

// Reports the plugin download as a timed "pluginsDownload" FUS event.
internal suspend fun IntellijLikeReconfigurator.downloadPluginsMeasured(
    forced: Boolean,
    toolInstance: ToolInstance,
    options: ToolV2,
    installedPlugins: Deferred<LoadedPlugins>
) = measure(Fus.Counters.Enterprise.pluginsDownload, toolInstance) {
    // The wait on installedPlugins happens inside downloadPlugins, so it falls within the measured
    // block.
    downloadPlugins(forced, toolInstance, options, installedPlugins)
}

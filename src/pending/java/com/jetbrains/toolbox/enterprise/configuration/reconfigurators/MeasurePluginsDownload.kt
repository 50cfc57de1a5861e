package com.jetbrains.toolbox.enterprise.configuration.reconfigurators

import com.jetbrains.toolbox.enterprise.fus.measure
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginsBatchLoader
import com.jetbrains.toolbox.enterprise.rest.ToolV2
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.tools.model.ToolInstance

/**
 * Runs downloadRequiredPlugins inside measure, under the Enterprise pluginsDownload counter for
 * this tool instance, returning one result per loaded batch.
 */
internal suspend fun IntellijLikeReconfigurator.measurePluginsDownload(
    toolInstance: ToolInstance,
    options: ToolV2
): List<EnterprisePluginsBatchLoader.Result> = measure(Fus.Counters.Enterprise.pluginsDownload, toolInstance) {
    downloadRequiredPlugins(toolInstance, options)
}

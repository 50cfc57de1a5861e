/*
 * Asks the enterprise IntelliJ tool client which plugins the given tool instance currently has
 * loaded.
 */
package com.jetbrains.toolbox.enterprise.configuration.reconfigurators

import com.jetbrains.toolbox.tools.model.ToolInstance

internal suspend fun IntellijLikeReconfigurator.loadInstalledPlugins(toolInstance: ToolInstance) =
    enterpriseIntelliJToolLoadedPluginsClient.getLoadedPlugins(toolInstance)

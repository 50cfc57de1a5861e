package com.jetbrains.toolbox.enterprise.configuration.reconfigurators

import com.jetbrains.toolbox.enterprise.notifications.LoadedPlugins
import com.jetbrains.toolbox.enterprise.plugins.disabled.EnterpriseDisabledPluginsChangesCalculator
import com.jetbrains.toolbox.enterprise.rest.ToolV2
import com.jetbrains.toolbox.tools.model.ToolInstance

internal suspend fun IntellijLikeReconfigurator.calculateDisabledPluginsChanges(
    toolInstance: ToolInstance,
    options: ToolV2,
    installedPlugins: LoadedPlugins = LoadedPlugins.Unknown,
): EnterpriseDisabledPluginsChangesCalculator.DisabledChangesCalculatedResult {
    // Without the plugins the IDE has loaded (Unknown), the change set is computed from the
    // options' disabled and enabled lists and plugin rules.
    return enterpriseDisabledPluginsChangesCalculator.calculateChanges(
        toolInstance,
        options.disabledPlugins,
        options.enabledPlugins,
        installedPlugins,
        options.pluginRules,
    )
}

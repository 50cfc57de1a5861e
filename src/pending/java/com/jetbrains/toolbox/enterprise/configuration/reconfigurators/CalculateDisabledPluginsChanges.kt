package com.jetbrains.toolbox.enterprise.configuration.reconfigurators

import com.jetbrains.toolbox.enterprise.notifications.LoadedPlugins
import com.jetbrains.toolbox.enterprise.plugins.disabled.EnterpriseDisabledPluginsChangesCalculator
import com.jetbrains.toolbox.enterprise.rest.ToolV2
import com.jetbrains.toolbox.tools.model.ToolInstance

internal suspend fun IntellijLikeReconfigurator.calculateDisabledPluginsChanges(
    toolInstance: ToolInstance,
    options: ToolV2
): EnterpriseDisabledPluginsChangesCalculator.DisabledChangesCalculatedResult {
    // Loaded plugins are passed as Unknown rather than looked up, so the change set is computed
    // from the options' disabled and enabled lists and plugin rules.
    return enterpriseDisabledPluginsChangesCalculator.calculateChanges(
        toolInstance,
        options.disabledPlugins,
        options.enabledPlugins,
        LoadedPlugins.Unknown,
        options.pluginRules,
    )
}

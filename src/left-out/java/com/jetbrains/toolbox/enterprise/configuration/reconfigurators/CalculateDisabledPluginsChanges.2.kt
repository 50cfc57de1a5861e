/*
 * Computes disabled-plugin changes for one tool instance by passing the options' disabled, enabled
 * and rule lists, plus the installed plugins, to the reconfigurator's calculator.
 */
package com.jetbrains.toolbox.enterprise.configuration.reconfigurators

import com.jetbrains.toolbox.enterprise.notifications.LoadedPlugins
import com.jetbrains.toolbox.enterprise.plugins.disabled.EnterpriseDisabledPluginsChangesCalculator
import com.jetbrains.toolbox.enterprise.rest.ToolV2
import com.jetbrains.toolbox.tools.model.ToolInstance
import kotlinx.coroutines.Deferred

internal suspend fun IntellijLikeReconfigurator.calculateDisabledPluginsChanges(
    toolInstance: ToolInstance,
    options: ToolV2,
    installedPlugins: Deferred<LoadedPlugins>
): EnterpriseDisabledPluginsChangesCalculator.DisabledChangesCalculatedResult {
    // Suspends until installedPlugins completes; if that deferred failed or was cancelled, await
    // rethrows and no calculation runs.
    return enterpriseDisabledPluginsChangesCalculator.calculateChanges(
        toolInstance,
        options.disabledPlugins,
        options.enabledPlugins,
        installedPlugins.await(),
        options.pluginRules
    )
}

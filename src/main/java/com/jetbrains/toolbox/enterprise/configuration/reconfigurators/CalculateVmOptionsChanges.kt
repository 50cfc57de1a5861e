/*
 * Computes VM option changes for a tool instance by passing only the options' VM options and the
 * config path to enterpriseVmOptionsChangesCalculator, returning its result as is.
 */
package com.jetbrains.toolbox.enterprise.configuration.reconfigurators

import com.jetbrains.toolbox.enterprise.rest.ToolV2
import com.jetbrains.toolbox.enterprise.vmoptions.EnterpriseVmOptionsChangesCalculator
import com.jetbrains.toolbox.tools.model.ToolInstance

import okio.Path

internal suspend fun IntellijLikeReconfigurator.calculateVmOptionsChanges(
    toolInstance: ToolInstance,
    options: ToolV2,
    configPath: Path
): EnterpriseVmOptionsChangesCalculator.Result {
    // Other ToolV2 settings play no part in this calculation.
    return enterpriseVmOptionsChangesCalculator.calculateChanges(
        toolInstance,
        options.vmOptions,
        configPath,
    )
}

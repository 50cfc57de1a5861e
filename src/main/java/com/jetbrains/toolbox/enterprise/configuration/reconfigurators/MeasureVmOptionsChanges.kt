/*
 * Wraps the VM option change calculation for a tool instance in measure, under the Enterprise
 * vmOptions counter, and returns the calculator's result.
 */
package com.jetbrains.toolbox.enterprise.configuration.reconfigurators

import com.jetbrains.toolbox.enterprise.fus.measure
import com.jetbrains.toolbox.enterprise.rest.ToolV2
import com.jetbrains.toolbox.enterprise.vmoptions.EnterpriseVmOptionsChangesCalculator
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.tools.model.ToolInstance

import okio.Path

internal suspend fun IntellijLikeReconfigurator.measureVmOptionsChanges(
    toolInstance: ToolInstance,
    options: ToolV2,
    configPath: Path
): EnterpriseVmOptionsChangesCalculator.Result = measure(Fus.Counters.Enterprise.vmOptions, toolInstance) {
    // Runs as measure's block, with the same tool instance, options and config path this function
    // received.
    calculateVmOptionsChanges(toolInstance, options, configPath)
}

/*
 * Computes VM option changes for one tool instance by handing the options' VM options and the
 * optional config path to the reconfigurator's calculator, returning its result unchanged.
 */
package com.jetbrains.toolbox.enterprise.configuration.reconfigurators

import com.jetbrains.toolbox.enterprise.rest.ToolV2
import com.jetbrains.toolbox.enterprise.vmoptions.EnterpriseVmOptionsChangesCalculator
import com.jetbrains.toolbox.tools.model.ToolInstance
import okio.Path

internal suspend fun IntellijLikeReconfigurator.calculateVmOptionsChanges(
    toolInstance: ToolInstance,
    options: ToolV2,
    configPath: Path?
): EnterpriseVmOptionsChangesCalculator.Result =
    enterpriseVmOptionsChangesCalculator.calculateChanges(toolInstance, options.vmOptions, configPath)

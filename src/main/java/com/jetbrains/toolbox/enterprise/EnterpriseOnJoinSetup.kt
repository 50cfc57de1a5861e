/*
 * Reconfigures every tool whenever the enterprise configuration becomes non-null after
 * construction, using a collector launched in the given scope when the object is created.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.enterprise.configuration.EnterpriseToolConfigurator
import com.jetbrains.toolbox.manager.tool.ToolManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

class EnterpriseOnJoinSetup(
    enterpriseConfigManager: EnterpriseConfigManager,
    toolManager: ToolManager,
    enterpriseToolConfigurator: EnterpriseToolConfigurator,
    coroutineScope: CoroutineScope
) {

    init {
        coroutineScope.launch {
            // Skip the initial value
            enterpriseConfigManager.solidConfig.drop(1).collectLatest {
                // Null values mean no enterprise config, and nothing is reconfigured for them.
                if (it != null) {
                    Logger.info("Starting initial configuration of all tools after joining Enterprise server ${it.tbeServerUrl}")
                    toolManager.reconfigureAll(enterpriseToolConfigurator)
                }
            }
        }
    }
}

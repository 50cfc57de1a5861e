/*
 * Undoes enterprise-managed plugin disabling for a tool instance, as one configuration step. It
 * looks up the channel's enterprise extension. For IntelliJ-based channels with
 * enterprise-disabled plugins, it rewrites the tool's disabled-plugin list through
 * ToolDisabledPluginsManager so that only IDs the enterprise did not disable remain. Whether or
 * not that cleanup on disk succeeds, the instance then goes to EnterpriseToolInstanceUpdater to
 * drop its enterprise disabled-plugin data, and the updated instance is returned.
 */
package com.jetbrains.toolbox.enterprise.configuration.steps.cleanup

import com.jetbrains.toolbox.enterprise.configuration.EnterpriseToolInstanceUpdater
import com.jetbrains.toolbox.enterprise.configuration.steps.EnterpriseToolConfigurationStep
import com.jetbrains.toolbox.enterprise.settings.EnterpriseChannelExtensionModifier
import com.jetbrains.toolbox.intellij.intellij
import com.jetbrains.toolbox.intellij.plugins.ToolDisabledPluginsManager
import com.jetbrains.toolbox.tools.model.ToolInstance
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import org.tinylog.kotlin.Logger

class EnterpriseDisabledPluginsCleanupStep(
    private val toolDisabledPluginsManager: ToolDisabledPluginsManager,
    private val enterpriseToolInstanceUpdater: EnterpriseToolInstanceUpdater,
    private val enterpriseChannelExtensionModifier: EnterpriseChannelExtensionModifier,
) : EnterpriseToolConfigurationStep {

    override suspend fun execute(toolInstance: ToolInstance): ToolInstance {
        val channelEnterpriseExtension =
            enterpriseChannelExtensionModifier.enterprise(toolInstance.channel)
                ?: return toolInstance
        // When neither enterprise list is set there is nothing to undo, so the instance is
        // returned as is and never reaches the updater.
        if (channelEnterpriseExtension.enterpriseDisabledPlugins == null && channelEnterpriseExtension.enterpriseNotDisabledPlugins == null) {
            return toolInstance
        }
        val currentDisabledEnterpriseSettings = channelEnterpriseExtension.enterpriseDisabledPlugins ?: emptyList()
        if (toolInstance.channel.intellij != null && currentDisabledEnterpriseSettings.isNotEmpty()) {
            try {
                val disabledPluginsIds = toolDisabledPluginsManager.getDisabledPluginsIds(toolInstance).toSet()
                // An empty current list means there is nothing on disk to rewrite, so no write
                // happens.
                if (disabledPluginsIds.isNotEmpty()) {
                    val enterpriseToToggleToRemoveIds =
                        currentDisabledEnterpriseSettings.map { it.pluginId }.toSet()
                    if (enterpriseToToggleToRemoveIds.isNotEmpty()) {
                        // Set difference keeps only the IDs the enterprise did not disable:
                        // current {a, b, c} minus enterprise {b} saves [a, c].
                        toolDisabledPluginsManager.saveDisabledPluginsIds(
                            toolInstance,
                            ids = (disabledPluginsIds - enterpriseToToggleToRemoveIds).toList(),
                        )
                    } else {
                        toolDisabledPluginsManager.removeDisabledPluginsIds(toolInstance = toolInstance)
                    }
                }
            } catch (e: Exception) {
                // Rethrows if the coroutine was cancelled, so cancellation propagates instead of
                // being logged and swallowed as a cleanup error.
                currentCoroutineContext().ensureActive()
                Logger.error(e, "Can't cleanup TBE disabled plugins")
            }
        }
        // Reached even after a failed cleanup, so the enterprise data is still removed from the
        // instance.
        return enterpriseToolInstanceUpdater.updateToolInstanceWithoutEnterpriseDisabledPlugins(toolInstance)
    }
}

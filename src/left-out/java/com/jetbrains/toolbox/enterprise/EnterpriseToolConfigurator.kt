/*
 * Applies enterprise tool settings to a tool instance during install and update, and runs
 * silently. configure first skips two well-known applications. It then uses the enterprise config,
 * its path and the first enterprise account to decide whether to fetch tool options from the
 * provider. Whatever options result, possibly null, go to a settings configurator made by the
 * factory, and that configurator produces the returned instance.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.enterprise
import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.enterprise.rest.AppTypeAndBuild
import com.jetbrains.toolbox.enterprise.rest.EnterpriseToolOptionsProvider
import com.jetbrains.toolbox.enterprise.settings.EnterpriseToolSettingsConfiguratorFactory
import com.jetbrains.toolbox.enterprise.settings.enterprise
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.model.ToolInstallConfigurator
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolUpdateConfigurator
import kotlinx.coroutines.flow.StateFlow
import org.tinylog.kotlin.Logger

class EnterpriseToolConfigurator(
    private val accountManager: AccountManager,
    private val enterpriseConfigManager: EnterpriseConfigManager,
    private val enterpriseToolOptionsProvider: EnterpriseToolOptionsProvider,
    private val enterpriseToolSettingsConfiguratorFactory: EnterpriseToolSettingsConfiguratorFactory,
) : ToolInstallConfigurator, ToolUpdateConfigurator {

    override val displayName: StateFlow<LocalizableString> = SingleStateFlow(trl("Updating configuration…"))

    override val isSilent: Boolean = true

    override suspend fun configure(toolInstance: ToolInstance): ToolInstance {
        // These two applications are returned unchanged and never get enterprise settings.
        if (toolInstance.tool.toolId == WellKnownApplications.toolbox || toolInstance.tool.toolId == WellKnownApplications.jetBrainsClient)
            return toolInstance

        val tbeConfig = enterpriseConfigManager.solidConfig.value
        val enterpriseConfigPath = enterpriseConfigManager.configPath
        // Only the first enterprise account is used; any further accounts are ignored.
        val enterpriseAccount = accountManager.enterprise.accounts.value.firstOrNull()

        var shouldFetchToolOptions = false
        when {
            // Branches are checked top-down, so a missing config takes priority over a missing
            // account. For example, with no config, no account and a channel that has enterprise
            // settings, the code still reaches the configurator, passing null options.
            tbeConfig == null || enterpriseConfigPath == null -> {
                val channelEnterprise = toolInstance.channel.enterprise
                if (channelEnterprise == null) {
                    return toolInstance
                }
                // no TBE config, but the channel still has enterprise settings: configure without tool options
            }

            // Reached only when the config and its path are both present, so a missing account
            // here means enterprise options cannot be fetched.
            enterpriseAccount == null -> {
                Logger.info("TBE mode can't be enabled due to a missed Enterprise account")
                return toolInstance
            }

            else -> {
                //tbe is enabled and we have a valid account to work with
                shouldFetchToolOptions = true
            }
        }

        // A single build is queried; updatedBuild stays null because the instance's current build
        // is the one being configured.
        val toolOptions = if (shouldFetchToolOptions) {
            enterpriseToolOptionsProvider.getToolOptions(
                listOf(
                    AppTypeAndBuild(
                        typeCode = toolInstance.tool.toolId,
                        build = toolInstance.tool.buildNumber,
                        updatedBuild = null
                    )
                )
            )
        } else {
            null
        }

        // The configurator is created on every call from the options of this request, which are
        // null when nothing was fetched.
        return enterpriseToolSettingsConfiguratorFactory.createToolSettingsConfigurator(toolOptions?.toolOptions)
            .configure(toolInstance)
    }
}

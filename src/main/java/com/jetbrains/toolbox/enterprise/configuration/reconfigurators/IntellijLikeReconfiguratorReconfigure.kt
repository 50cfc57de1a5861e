/*
 * Decides whether an enterprise-managed tool needs reconfiguring and then either applies the
 * changes or just records the current state. It first prepares the changes with forced set to
 * false and checks the composed updates. When something must change, it builds an ordered list of
 * configuration steps, wraps them in a multistep configurator, and hands that to the tool manager
 * together with a terminator built from the same updates. Otherwise it lifts the
 * enterprise-configuring launch restriction and stores the persisted plugin lists on the tool
 * instance. The postponable enable and disable changes are passed to without alongside those
 * lists.
 */
package com.jetbrains.toolbox.enterprise.configuration.reconfigurators

import com.jetbrains.toolbox.enterprise.configuration.EnterpriseMultistepToolConfigurator
import com.jetbrains.toolbox.enterprise.fus.EnterpriseFusContext
import com.jetbrains.toolbox.enterprise.plugins.disabled.EnterpriseDisabledPluginsChangesCalculator
import com.jetbrains.toolbox.enterprise.plugins.disabled.without
import com.jetbrains.toolbox.enterprise.rest.ToolV2
import com.jetbrains.toolbox.enterprise.settings.FrontendEnterpriseChannelExtensionImplModifier
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.LaunchRestrictionManager
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import kotlinx.coroutines.currentCoroutineContext
import okio.Path
import org.tinylog.kotlin.Logger

internal suspend fun IntellijLikeReconfigurator.reconfigure(
    toolInstance: ToolInstance,
    options: ToolV2,
    configPath: Path,
    channel: ChannelId,
    toolManager: ToolManager,
) {
    val preparation = prepareReconfiguration(
        toolInstance = toolInstance,
        options = options,
        configPath = configPath,
        forced = false,
    )

    // Every branch of the check below reads from this one updates object.
    val updates = preparation.updates

    // Plugin enable/disable changes only count as updates while the tool is not running
    if (
        updates.vmOptions.isNullOrEmpty().not() ||
        updates.predefinedVmOptions.isNullOrEmpty().not() ||
        updates.doesContainImmediateDisabledPluginsUpdate ||
        (
            (
                updates.disabledPlugins.isNullOrEmpty().not() ||
                updates.notDisabledPlugins.isNullOrEmpty().not()
            ) &&
            !toolRunningStatusChecker.isRunning(toolInstance)
        ) ||
        updates.requiredPlugins.isNullOrEmpty().not()
    ) {
        Logger.info { "There are updates for ${displayNameWithVersion(toolInstance.channel, toolInstance.tool)} to be applied." }
        Logger.debug { "Final calculated changes for ${displayNameWithVersion(toolInstance.channel, toolInstance.tool)} are $updates" }

        // listOfNotNull drops any factory result that is null and keeps the rest in the order
        // written, with the configuration-ended step always placed last.
        val steps = listOfNotNull(
            enterpriseToolConfigurationStepsFactory.createRestrictionNotificationConfigurationStep(
                options.notifications.ideExpiration,
            ),
            enterpriseToolConfigurationStepsFactory.createVmOptionsConfigurationStep(
                options.vmOptions,
                preparation.vmOptionsChanges,
            ),
            enterpriseToolConfigurationStepsFactory.createDisabledPluginsConfigurationStep(
                disabledPluginsToPersist = preparation.disabledPluginsToPersist,
                notDisabledPluginsToPersist = preparation.notDisabledPluginsToPersist,
                disabledPluginsChanges = preparation.disabledPluginsChanges,
            ),
            enterpriseToolConfigurationStepsFactory.createRequiredPluginsConfigurationStep(
                autoInstalledPlugins = options.enabledPlugins,
                plugins = preparation.downloadedPlugins,
            ),
            enterpriseToolConfigurationStepsFactory.createConfigurationEndedStep(
                channelId = channel,
                restrictionManager = launchRestrictionManager,
            )
        )

        // fusContext is null when the current coroutine context carries no EnterpriseFusContext.
        val configurator = EnterpriseMultistepToolConfigurator(
            steps = steps,
            enterpriseChannelExtensionModifier = enterpriseChannelExtensionModifier,
            enterpriseAppTypeProvider = enterpriseAppTypeProvider,
            fusContext = currentCoroutineContext()[EnterpriseFusContext.Key],
        )

        // targetFrontendProcess is true only when the channel modifier is a
        // FrontendEnterpriseChannelExtensionImplModifier.
        val enterpriseTerminator = enterpriseToolTerminatorFactory.createToolTerminator(
            updates = updates,
            targetFrontendProcess = enterpriseChannelExtensionModifier is FrontendEnterpriseChannelExtensionImplModifier
        )

        // The configurator and terminator are passed to the tool manager together with the build
        // number of the instance the preparation was computed for.
        toolManager.reconfigureClosed(
            channelId = channel,
            terminator = enterpriseTerminator,
            reconfigurator = configurator,
            buildNumber = toolInstance.tool.buildNumber,
        )

    } else {
        Logger.info { "There are no updates for ${displayNameWithVersion(toolInstance.channel, toolInstance.tool)} to be applied." }
        // The lambda's toolInstance shadows the parameter and is the instance supplied by the tool
        // manager for this channel.
        toolManager.changeToolInstance(channel) { toolInstance ->
            launchRestrictionManager.allowLaunch(
                channel,
                LaunchRestrictionManager.LaunchProhibitionReason.CONFIGURING_BY_ENTERPRISE
            )

            // When the changes result is not Result.Changes, empty lists are passed to without, so
            // nothing postponable is set aside from the persisted lists.
            enterpriseToolInstanceUpdater.updateToolInstance(
                toolInstance = toolInstance,
                option = options,
                disabledPlugins = without(
                    preparation.disabledPluginsToPersist,
                    (preparation.disabledPluginsChanges as? EnterpriseDisabledPluginsChangesCalculator.Result.Changes)
                        ?.postponableDisableChanges ?: emptyList(),
                ),
                notDisabledPlugins = without(
                    preparation.notDisabledPluginsToPersist,
                    (preparation.disabledPluginsChanges as? EnterpriseDisabledPluginsChangesCalculator.Result.Changes)
                        ?.postponableEnableChanges ?: emptyList(),
                )
            )
        }
    }
}

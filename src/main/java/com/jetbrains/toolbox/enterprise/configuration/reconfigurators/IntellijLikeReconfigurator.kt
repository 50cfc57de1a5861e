/*
 * Decides whether a tool instance is an IntelliJ-based, enterprise-configurable product and, for
 * such tools, hands first-time configuration, reconfiguration and conditional reconfiguration to
 * same-named functions outside the class. The class holds the injected collaborators those
 * functions need. It also builds the update that merges VM option results, disabled-plugin results
 * and required plugins into one EnterpriseToolUpdates.Update.
 */
package com.jetbrains.toolbox.enterprise.configuration.reconfigurators

import com.jetbrains.toolbox.enterprise.configuration.reconfigurators.createFirstTimeConfigurator as buildFirstTimeConfigurator
import com.jetbrains.toolbox.enterprise.EnterpriseConfigurable
import com.jetbrains.toolbox.enterprise.EnterpriseToolTerminatorFactory
import com.jetbrains.toolbox.enterprise.EnterpriseToolUpdates
import com.jetbrains.toolbox.enterprise.configuration.EnterpriseToolInstanceUpdater
import com.jetbrains.toolbox.enterprise.configuration.SingleToolReconfigurator
import com.jetbrains.toolbox.enterprise.configuration.steps.EnterpriseToolConfigurationStepsFactory
import com.jetbrains.toolbox.enterprise.notifications.EnterpriseIntelliJToolLoadedPluginsClient
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginsBatchLoader
import com.jetbrains.toolbox.enterprise.plugins.EnterpriseRequiredPluginsManager
import com.jetbrains.toolbox.enterprise.plugins.disabled.EnterpriseDisabledPluginsChangesCalculator
import com.jetbrains.toolbox.enterprise.rd.EnterpriseAppTypeProvider
import com.jetbrains.toolbox.enterprise.rest.AppTypeAndBuild
import com.jetbrains.toolbox.enterprise.rest.ToolV2
import com.jetbrains.toolbox.enterprise.settings.EnterpriseChannelExtensionModifier
import com.jetbrains.toolbox.enterprise.settings.EnterpriseRequiredPluginSetting
import com.jetbrains.toolbox.enterprise.settings.EnterpriseSettingWithPluginInfo
import com.jetbrains.toolbox.enterprise.vmoptions.EnterpriseVmOptionsChangesCalculator
import com.jetbrains.toolbox.intellij.getIntellijExtension
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.ApplicationInfoService
import com.jetbrains.toolbox.tools.IntelliJBasedOrJBProduct
import com.jetbrains.toolbox.tools.LaunchRestrictionManager
import com.jetbrains.toolbox.tools.ToolRunningStatusChecker
import com.jetbrains.toolbox.tools.model.EphemeralTool
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolReconfigurator

import kotlinx.coroutines.coroutineScope

import okio.Path

import org.jetbrains.annotations.VisibleForTesting

/**
 * Every collaborator is internal rather than private, so functions that receive this instance,
 * such as the one given `this` in reconfigureIfNeeded, can reach them.
 */
@VisibleForTesting
class IntellijLikeReconfigurator(
    internal val applicationInfoService: ApplicationInfoService,
    internal val enterpriseIntelliJToolLoadedPluginsClient: EnterpriseIntelliJToolLoadedPluginsClient,
    internal val enterpriseRequiredPluginsManager: EnterpriseRequiredPluginsManager,
    internal val enterpriseVmOptionsChangesCalculator: EnterpriseVmOptionsChangesCalculator,
    internal val enterpriseDisabledPluginsChangesCalculator: EnterpriseDisabledPluginsChangesCalculator,
    internal val toolRunningStatusChecker: ToolRunningStatusChecker,
    internal val enterpriseToolConfigurationStepsFactory: EnterpriseToolConfigurationStepsFactory,
    internal val launchRestrictionManager: LaunchRestrictionManager,
    internal val enterpriseChannelExtensionModifier: EnterpriseChannelExtensionModifier,
    internal val enterpriseAppTypeProvider: EnterpriseAppTypeProvider,
    internal val enterpriseToolTerminatorFactory: EnterpriseToolTerminatorFactory,
    internal val enterpriseToolInstanceUpdater: EnterpriseToolInstanceUpdater,
) : SingleToolReconfigurator {

    /**
     * Both conditions must hold: the tool id needs both tags, and the tool must expose an IntelliJ
     * extension. The cast to EphemeralTool is only evaluated when the tag check passes, because &&
     * short-circuits, and it throws if the tool is of another type.
     */
    override fun isToolSupported(appTypeAndBuild: AppTypeAndBuild, toolInstance: ToolInstance): Boolean =
        applicationInfoService.hasTags(appTypeAndBuild.toolId, IntelliJBasedOrJBProduct, EnterpriseConfigurable) && (toolInstance.tool as EphemeralTool).getIntellijExtension() != null

    /**
     * The import alias is needed because an unqualified call with this name inside the class would
     * resolve to this member and call itself.
     */
    override suspend fun createFirstTimeConfigurator(
        toolInstance: ToolInstance,
        options: ToolV2,
        configPath: Path
    ): ToolReconfigurator? = buildFirstTimeConfigurator(toolInstance, options, configPath)

    override suspend fun reconfigure(
        toolInstance: ToolInstance,
        channel: ChannelId,
        options: ToolV2,
        configPath: Path,
        toolManager: ToolManager
    ) {
        // Channel moves to fourth position, so this resolves to a different overload and does not
        // recurse.
        reconfigure(toolInstance, options, configPath, channel, toolManager)
    }

    override suspend fun reconfigureIfNeeded(
        toolInstance: ToolInstance,
        channel: ChannelId,
        options: ToolV2,
        configPath: Path,
        toolManager: ToolManager
    ) {
        // This instance is passed first so the called function can use its collaborators.
        reconfigureIfNeeded(this, toolInstance, options, configPath, toolManager, channel)
    }

    /**
     * Bundles the calculator results, the plugin settings to persist, the batch-loaded plugins and
     * the update composed from them.
     */
    internal data class ReconfigurationPreparation(
        val vmOptionsChanges: EnterpriseVmOptionsChangesCalculator.Result,
        val disabledPluginsChanges: EnterpriseDisabledPluginsChangesCalculator.Result,
        val disabledPluginsToPersist: List<EnterpriseSettingWithPluginInfo>,
        val notDisabledPluginsToPersist: List<EnterpriseSettingWithPluginInfo>,
        val downloadedPlugins: List<EnterprisePluginsBatchLoader.Result>,
        val updates: EnterpriseToolUpdates.Update,
    )

    /**
     * Starts from a default Update and, for each input that carries changes, copies in only the
     * fields that input owns. Fields with no matching change keep their defaults. For example, VM
     * option Changes, any other disabled-plugin result and an empty plugin list give an Update
     * with only vmOptions set.
     */
    internal fun composeToolUpdates(
        vmOptionsChanges: EnterpriseVmOptionsChangesCalculator.Result,
        disabledPluginsChanges: EnterpriseDisabledPluginsChangesCalculator.Result,
        downloadedPlugins: List<EnterpriseRequiredPluginSetting>
    ): EnterpriseToolUpdates.Update {
        var updates = EnterpriseToolUpdates.Update()

        /**
         * Plain Changes set the regular vmOptions field.
         */
        if (vmOptionsChanges is EnterpriseVmOptionsChangesCalculator.Result.Changes) {
            updates = updates.copy(vmOptions = vmOptionsChanges.vmOptions)
        }

        /**
         * Changes to predefined options go to a separate field, so they are stored apart from the
         * regular VM options.
         */
        if (vmOptionsChanges is EnterpriseVmOptionsChangesCalculator.Result.ChangesInPredefinedOptions) {
            updates = updates.copy(predefinedVmOptions = vmOptionsChanges.vmOptions)
        }

        if (disabledPluginsChanges is EnterpriseDisabledPluginsChangesCalculator.Result.Changes) {
            // Each changed plugin entry is converted to an enterprise setting so it can be
            // persisted with the update.
            val disabledPluginsToPersist =
                disabledPluginsChanges.enterpriseDisabledPlugins.map { it.toEnterpriseSetting() }

            val notDisabledPluginsToPersist =
                disabledPluginsChanges.enterpriseNotDisabledPlugins.map { it.toEnterpriseSetting() }

            // The immediate-update flag comes from the calculator result, so it is only set when
            // disabled-plugin changes exist.
            updates = updates.copy(
                disabledPlugins = disabledPluginsToPersist,
                notDisabledPlugins = notDisabledPluginsToPersist,
                doesContainImmediateDisabledPluginsUpdate = disabledPluginsChanges.doesRequireImmediateUpdate,
            )
        }

        /**
         * An empty list leaves requiredPlugins at its default instead of overwriting it with an
         * empty list.
         */
        if (downloadedPlugins.isNotEmpty()) {
            updates = updates.copy(requiredPlugins = downloadedPlugins)
        }

        return updates
    }

    /**
     * Keeps forced settings and drops the rest whose plugin id appears in [filterMatchingPlugins].
     */
    private fun List<EnterpriseSettingWithPluginInfo>.without(
        filterMatchingPlugins: List<EnterpriseSettingWithPluginInfo>
    ): List<EnterpriseSettingWithPluginInfo> =
        filter { setting ->
            setting.forced || filterMatchingPlugins.toSet().map { it.pluginId }
                .contains(setting.pluginId)
                .not()
        }
}

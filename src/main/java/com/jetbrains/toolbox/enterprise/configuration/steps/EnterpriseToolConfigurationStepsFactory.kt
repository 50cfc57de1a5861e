/*
 * Wraps each part of a computed organisation reconfiguration in a step that takes a ToolInstance
 * and returns the changed one, for a multistep configurator to run in turn. The VM options and
 * notification steps are built inline; the disabled-plugin, required-plugin and
 * configuration-ended steps are separate classes that receive the managers this factory holds.
 * Each method only captures its arguments in the returned step, and nothing is done until execute
 * is called, so the order of the steps is set by whoever builds the list.
 */
package com.jetbrains.toolbox.enterprise.configuration.steps

import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.enterprise.configuration.EnterpriseToolInstanceUpdater
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginsBatchLoader
import com.jetbrains.toolbox.enterprise.plugins.EnterpriseRequiredPluginsManager
import com.jetbrains.toolbox.enterprise.plugins.disabled.EnterpriseDisabledPluginsChangesCalculator
import com.jetbrains.toolbox.enterprise.rest.EnabledPluginOptionsV2
import com.jetbrains.toolbox.enterprise.rest.ToolNotification
import com.jetbrains.toolbox.enterprise.rest.VmOptionsV2
import com.jetbrains.toolbox.enterprise.settings.EnterpriseSettingWithPluginInfo
import com.jetbrains.toolbox.enterprise.vmoptions.EnterpriseVmOptionsChangesCalculator
import com.jetbrains.toolbox.enterprise.vmoptions.EnterpriseVmOptionsManager
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.intellij.plugins.ToolDisabledPluginsManager
import com.jetbrains.toolbox.tools.LaunchRestrictionManager
import com.jetbrains.toolbox.tools.model.ToolInstance
import okio.FileSystem

/** Builds the steps that apply one computed reconfiguration, for the local tools or those of the frontend. */
class EnterpriseToolConfigurationStepsFactory(
    private val fileSystem: FileSystem,
    private val disabledPluginsManagers: List<ToolDisabledPluginsManager>,
    private val enterpriseVmOptionsManager: EnterpriseVmOptionsManager,
    private val enterpriseConfigManager: EnterpriseConfigManager,
    private val enterpriseRequiredPluginsManager: EnterpriseRequiredPluginsManager,
    private val enterpriseToolInstanceUpdater: EnterpriseToolInstanceUpdater,
) {
    /** Writes the computed VM options, or only the predefined ones, into the tool's VM options file. */
    fun createVmOptionsConfigurationStep(
        enterpriseVmOptions: VmOptionsV2,
        vmOptionsChanges: EnterpriseVmOptionsChangesCalculator.Result,
    ): EnterpriseToolConfigurationStep = object : EnterpriseToolConfigurationStep {
        // Replaces the interface's default label, so progress shows the VM options stage by name.
        override val displayName: LocalizableString = trl("Applying VM options…")

        override suspend fun execute(toolInstance: ToolInstance): ToolInstance {
            // When the configuration manager has no config path, the step changes nothing and
            // returns the tool as it came.
            val configPath = enterpriseConfigManager.configPath ?: return toolInstance
            // Changes rewrites the options from the computed list and the organisation's
            // VmOptionsV2 and returns the tool the manager gives back; ChangesInPredefinedOptions
            // only sets the predefined options and returns the same instance; any other result
            // leaves the tool unchanged.
            return when (vmOptionsChanges) {
                is EnterpriseVmOptionsChangesCalculator.Result.Changes ->
                    enterpriseVmOptionsManager.applyVmOptions(toolInstance, vmOptionsChanges.vmOptions, enterpriseVmOptions, configPath)
                is EnterpriseVmOptionsChangesCalculator.Result.ChangesInPredefinedOptions ->
                    toolInstance.also { enterpriseVmOptionsManager.setPredefinedVmOptions(it, configPath) }
                else -> toolInstance
            }
        }
    }

    /**
     * Hands the disabled and not-disabled plugin lists to persist, the computed change, every
     * disabled-plugins manager and the shared tool instance updater to a dedicated step.
     */
    fun createDisabledPluginsConfigurationStep(
        disabledPluginsToPersist: List<EnterpriseSettingWithPluginInfo>,
        notDisabledPluginsToPersist: List<EnterpriseSettingWithPluginInfo>,
        disabledPluginsChanges: EnterpriseDisabledPluginsChangesCalculator.Result,
    ): EnterpriseToolConfigurationStep = EnterpriseDisabledPluginsConfigurationStep(
        disabledPluginsManagers, disabledPluginsToPersist, notDisabledPluginsToPersist, disabledPluginsChanges, enterpriseToolInstanceUpdater,
    )

    /**
     * The plugins arrive already loaded, as the results of a batch load, together with the
     * organisation's auto-installed plugin options; the step also gets the file system and the
     * shared updater.
     */
    fun createRequiredPluginsConfigurationStep(
        autoInstalledPlugins: EnabledPluginOptionsV2,
        plugins: List<EnterprisePluginsBatchLoader.Result>,
    ): EnterpriseToolConfigurationStep = EnterpriseRequiredPluginsConfigurationStep(
        fileSystem, enterpriseRequiredPluginsManager, autoInstalledPlugins, plugins, enterpriseToolInstanceUpdater,
    )

    /** Records the organisation's expiry notice of the tool (or clears it). */
    fun createRestrictionNotificationConfigurationStep(notification: ToolNotification?): EnterpriseToolConfigurationStep =
        object : EnterpriseToolConfigurationStep {
            // There is no displayName here, so progress shows the interface's default label while
            // the notification is recorded.
            override suspend fun execute(toolInstance: ToolInstance): ToolInstance =
                enterpriseToolInstanceUpdater.updateToolInstanceWithRestrictionNotification(toolInstance, notification)
        }

    /** Lets the tool be launched again once its first configuration is done. */
    fun createConfigurationEndedStep(channelId: ChannelId, restrictionManager: LaunchRestrictionManager): EnterpriseToolConfigurationStep =
        EnterpriseInitialConfigurationEndedStep(channelId, restrictionManager)
}

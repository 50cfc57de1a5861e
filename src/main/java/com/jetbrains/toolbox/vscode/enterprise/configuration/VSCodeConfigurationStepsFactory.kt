/*
 * Wraps the extension installer and the settings manager in configuration steps, each with a
 * localized label, and adds an end-of-configuration step. The steps keep no state. Each execute
 * runs its side effect and hands back the same tool instance, so the steps can be chained.
 */
package com.jetbrains.toolbox.vscode.enterprise.configuration

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.enterprise.configuration.steps.EnterpriseInitialConfigurationEndedStep
import com.jetbrains.toolbox.enterprise.configuration.steps.EnterpriseToolConfigurationStep
import com.jetbrains.toolbox.enterprise.rest.ToolV2
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.tools.LaunchRestrictionManager
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolInstance

/** Builds the steps that apply the organisation's configuration to a VS Code-like editor. */
class VSCodeConfigurationStepsFactory(
    private val extensionInstaller: EnterpriseVsCodeExtensionInstaller,
    private val settingsManager: EnterpriseVsCodeSettingsManager,
) {
    /** Installs the extensions the organisation requires that were not installed before. */
    fun createVsCodeExtensionStep(options: ToolV2): EnterpriseToolConfigurationStep = object : EnterpriseToolConfigurationStep {
        override val displayName: LocalizableString = trl("Installing extensions…")

        // Returns the input unchanged once installation finishes; the step passes on no result
        // from the install.
        override suspend fun execute(toolInstance: ToolInstance): ToolInstance =
            toolInstance.also { extensionInstaller.installExtensions(options, it) }
    }

    /** Writes the organisation's settings into the editor's user settings. */
    fun createVsCodeSettingsStep(options: ToolV2): EnterpriseToolConfigurationStep = object : EnterpriseToolConfigurationStep {
        override val displayName: LocalizableString = trl("Applying settings…")

        // Same shape as the extension step: the settings are written, then the input instance is
        // returned as it is.
        override suspend fun execute(toolInstance: ToolInstance): ToolInstance =
            toolInstance.also { settingsManager.applySettings(options, it) }
    }

    /**
     * Builds the closing step from the channel and the restriction manager it is given.
     */
    fun createConfigurationEndedStep(channelId: ChannelId, restrictionManager: LaunchRestrictionManager): EnterpriseToolConfigurationStep =
        EnterpriseInitialConfigurationEndedStep(channelId, restrictionManager)
}

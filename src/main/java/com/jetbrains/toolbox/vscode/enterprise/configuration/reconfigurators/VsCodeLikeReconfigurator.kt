/*
 * Decides which tools get enterprise configuration and builds the step-based configurators that
 * apply it. Both the first-time and the reconfigure paths ask the same factory for an extensions
 * step and then a settings step, and list them in that order. Reconfiguring adds a
 * configuration-ended step, built from the channel and the launch restriction manager. That
 * configurator goes to ToolManager.reconfigure instead of being returned.
 */
package com.jetbrains.toolbox.vscode.enterprise.configuration.reconfigurators

import com.jetbrains.toolbox.enterprise.EnterpriseConfigurable
import com.jetbrains.toolbox.enterprise.configuration.EnterpriseMultistepToolConfigurator
import com.jetbrains.toolbox.enterprise.configuration.SingleToolReconfigurator
import com.jetbrains.toolbox.enterprise.rd.EnterpriseAppTypeProvider
import com.jetbrains.toolbox.enterprise.rest.AppTypeAndBuild
import com.jetbrains.toolbox.enterprise.rest.ToolV2
import com.jetbrains.toolbox.enterprise.settings.EnterpriseChannelExtensionModifier
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.ApplicationInfoService
import com.jetbrains.toolbox.tools.LaunchRestrictionManager
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.vscode.VsCodeFamily
import com.jetbrains.toolbox.vscode.enterprise.configuration.VSCodeConfigurationStepsFactory
import okio.Path

class VsCodeLikeReconfigurator(
    private val applicationInfoService: ApplicationInfoService,
    private val vsCodeConfigurationStepsFactory: VSCodeConfigurationStepsFactory,
    private val enterpriseChannelExtensionModifier: EnterpriseChannelExtensionModifier,
    private val launchRestrictionManager: LaunchRestrictionManager,
    private val enterpriseAppTypeProvider: EnterpriseAppTypeProvider
) : SingleToolReconfigurator {
    /**
     * The result comes only from the tags recorded for appTypeAndBuild.toolId: a tool qualifies
     * only when it carries both VsCodeFamily and EnterpriseConfigurable.
     */
    override fun isToolSupported(appTypeAndBuild: AppTypeAndBuild, toolInstance: ToolInstance): Boolean = applicationInfoService.hasTags(appTypeAndBuild.toolId, VsCodeFamily, EnterpriseConfigurable)

    /**
     * The first-time configurator has just the extensions and settings steps and no ending step.
     * It is handed back to the caller to run.
     */
    override suspend fun createFirstTimeConfigurator(toolInstance: ToolInstance, options: ToolV2, configPath: Path): EnterpriseMultistepToolConfigurator {
        val vsCodeExtensionsStep = vsCodeConfigurationStepsFactory.createVsCodeExtensionStep(options)
        val vsCodeSettingsStep = vsCodeConfigurationStepsFactory.createVsCodeSettingsStep(options)

        return EnterpriseMultistepToolConfigurator(
            listOf(vsCodeExtensionsStep, vsCodeSettingsStep),
            enterpriseChannelExtensionModifier,
            enterpriseAppTypeProvider
        )
    }

    override suspend fun reconfigure(
        toolInstance: ToolInstance,
        channel: ChannelId,
        options: ToolV2,
        configPath: Path,
        toolManager: ToolManager
    ) {
        val vsCodeExtensionsStep = vsCodeConfigurationStepsFactory.createVsCodeExtensionStep(options)
        val vsCodeSettingsStep = vsCodeConfigurationStepsFactory.createVsCodeSettingsStep(options)
        // This step is built from the channel being reconfigured and the launch restriction
        // manager, and it goes last in the step list.
        val configurationEndedStep = vsCodeConfigurationStepsFactory.createConfigurationEndedStep(channel, launchRestrictionManager)

        val reconfigurator = EnterpriseMultistepToolConfigurator(
            listOf(vsCodeExtensionsStep, vsCodeSettingsStep, configurationEndedStep),
            enterpriseChannelExtensionModifier,
            enterpriseAppTypeProvider
        )

        // The configurator is not returned here. Applying it to the given channel is left to
        // toolManager.
        toolManager.reconfigure(channel, reconfigurator)
    }
}

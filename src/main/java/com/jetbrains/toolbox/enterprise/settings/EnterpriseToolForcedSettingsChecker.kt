/*
 * Gathers the installed tools whose channel resolves to IntelliJ and, for each one whose channel
 * carries enterprise data, builds a ToolV2 settings snapshot keyed by its AppTypeAndBuild.
 * ensureForcedSettingsAreApplied reads the tool manager model, calls getToolOptions on every kept
 * instance, and then passes both the instance map and the settings map to the reconfigurator. When
 * no tool has enterprise data, the reconfigurator is not called.
 */
package com.jetbrains.toolbox.enterprise.settings

import com.jetbrains.toolbox.enterprise.enterpriseExtension
import com.jetbrains.toolbox.enterprise.configuration.EnterpriseToolsReconfigurator
import com.jetbrains.toolbox.enterprise.rest.AppTypeAndBuild
import com.jetbrains.toolbox.enterprise.rest.DisabledPluginOptionsV2
import com.jetbrains.toolbox.enterprise.rest.EnabledPluginOptionsV2
import com.jetbrains.toolbox.enterprise.rest.PluginInstallDataV2
import com.jetbrains.toolbox.enterprise.rest.ToolNotifications
import com.jetbrains.toolbox.enterprise.rest.ToolV2
import com.jetbrains.toolbox.enterprise.rest.VmOptionsV2
import com.jetbrains.toolbox.intellij.getIntellij
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.toToolInstanceOrNull

import org.jetbrains.annotations.VisibleForTesting
import org.tinylog.kotlin.Logger

/**
 * The channel extension modifier decides which extension on a channel supplies the enterprise data
 * that this checker turns into forced settings.
 */
@VisibleForTesting
internal class EnterpriseToolForcedSettingsChecker(
    private val toolManager: ToolManager,
    private val enterpriseToolsReconfigurator: EnterpriseToolsReconfigurator,
    private val enterpriseChannelExtensionModifier: EnterpriseChannelExtensionModifier
) : EnterpriseForcedSettingsChecker {

    override suspend fun ensureForcedSettingsAreApplied() {
        Logger.info("Starting TBE forced settings check")
        // Keeps only model entries that convert to a ToolInstance and whose channel resolves to
        // IntelliJ, keyed by the model key.
        val toolInstances = toolManager.model.value
            .mapNotNull { it.value.toToolInstanceOrNull()?.let { instance -> it.key to instance } }
            .filter { it.second.channel.getIntellij() != null }
            // key is very important here - we need channel id
            .associateBy({ it.first }, { it.second })
        // Tools without enterprise data yield null and are dropped. If two instances produce the
        // same AppTypeAndBuild, toMap keeps the later one.
        val toolSettingsToApply = toolInstances.values.mapNotNull { getToolOptions(it) }.toMap()

        // When no tool carries enterprise data, the run returns early and the finishing log line
        // is not written.
        if (toolSettingsToApply.isEmpty()) {
            return
        }

        enterpriseToolsReconfigurator.reconfigureIfNeeded(toolInstances, toolSettingsToApply)
        Logger.info("Finished TBE forced settings check")
    }

    /**
     * Returns null when the channel has no enterprise extension, so only tools on
     * enterprise-managed channels receive forced settings.
     */
    private fun getToolOptions(toolInstance: ToolInstance): Pair<AppTypeAndBuild, ToolV2>? {
        val enterpriseData = enterpriseChannelExtensionModifier.enterprise(toolInstance.channel)
            ?: return null

        val appTypeAndBuild = AppTypeAndBuild(toolInstance.tool.toolId, toolInstance.tool.buildNumber)
        // Absent VM options and absent disabled or not-disabled plugin lists become empty lists
        // rather than null. Notifications can still be null when the tool has no enterprise
        // extension.
        val toolOptions = ToolV2(
            toolId = appTypeAndBuild.toolId,
            build = appTypeAndBuild.build,
            ideMode = appTypeAndBuild.ideMode,
            vmOptions = VmOptionsV2(enterpriseData.enterpriseVmOptions ?: emptyList()),
            disabledPlugins = DisabledPluginOptionsV2(
                disabled = enterpriseData.enterpriseDisabledPlugins?.map { it.toEnterpriseSetting() }
                    .orEmpty(),
                notDisabled = enterpriseData.enterpriseNotDisabledPlugins?.map { it.toEnterpriseSetting() }
                    .orEmpty()
            ),
            enabledPlugins = EnabledPluginOptionsV2(
                autoInstalled = enterpriseData.enterpriseInstalledPlugins.map {
                    // Each enterprise-installed plugin keeps its plugin id and forced flag. Its
                    // url, version, channel and source are copied unchanged.
                    PluginInstallDataV2(
                        url = it.url,
                        enterpriseSetting = EnterpriseSetting(it.pluginId.id, it.forced, null),
                        version = it.version,
                        channel = it.channel,
                        source = it.source
                    )
                },
            ),
            notifications = ToolNotifications(toolInstance.tool.enterpriseExtension?.notification)
        )
        return appTypeAndBuild to toolOptions
    }
}

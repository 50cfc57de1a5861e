/*
 * Works out, without applying anything, what an enterprise policy would change in one installed
 * tool: VM options, disabled plugins, plugins to download and required-plugin settings. Inside one
 * coroutineScope, loading the installed plugins, the plugin download and the VM-option diff start
 * concurrently. The download and the disabled-plugin calculation both wait on the installed list,
 * and the latter is timed under a Fus counter. If any branch throws, the scope cancels the others
 * and rethrows. All results are bundled into a ReconfigurationPreparation together with the
 * composed updates.
 */
package com.jetbrains.toolbox.enterprise.configuration.reconfigurators

import com.jetbrains.toolbox.enterprise.fus.measure
import com.jetbrains.toolbox.enterprise.rest.ToolV2
import com.jetbrains.toolbox.enterprise.settings.EnterpriseRequiredPluginSetting
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.tools.model.ToolInstance
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import okio.Path

internal suspend fun IntellijLikeReconfigurator.prepareReconfiguration(
    toolInstance: ToolInstance,
    options: ToolV2,
    configPath: Path,
    forced: Boolean,
): IntellijLikeReconfigurator.ReconfigurationPreparation = coroutineScope {
    // The installed plugin list is loaded once and awaited by two consumers, so neither triggers a
    // second load.
    val installedPlugins = async {
        loadInstalledPlugins(toolInstance)
    }
    val loadingPlugins = async {
        // This cannot start its real work until the installed plugins are known, because it needs
        // that list as input.
        measurePluginsDownload(toolInstance, options, forced, installedPlugins.await())
    }
    val calculatingVmOptionsChanges = async {
        calculateVmOptionsChanges(toolInstance, options, configPath)
    }

    val (disabledPluginsChanges, disabledPluginsToPersist, notDisabledPluginsToPersist) =
        measure(Fus.Counters.Enterprise.disabledPlugins, toolInstance) {
            calculateDisabledPluginsChanges(toolInstance, options, installedPlugins.await())
        }

    // The VM-option result is awaited before the downloads, but both were already running, so this
    // order does not delay either one.
    val vmOptionsChanges = calculatingVmOptionsChanges.await()
    val plugins = loadingPlugins.await()

    // Only auto-installed plugins that were actually loaded become required plugin settings
    val requiredPlugins = options.enabledPlugins.autoInstalled.mapNotNull { pluginInstallData ->
        val enterpriseSetting = pluginInstallData.enterpriseSetting
        // Matching compares the loaded plugin's id string with the setting value. An
        // auto-installed entry whose value is "x" is kept only if some loaded plugin has id "x".
        if (plugins.firstOrNull { it.pluginId.id == enterpriseSetting.value } != null) {
            EnterpriseRequiredPluginSetting(enterpriseSetting, pluginInstallData.version)
        } else {
            null
        }
    }

    // The update summary is built from the three computed parts, and reconfigure uses it to decide
    // whether anything must be applied.
    val updates = composeToolUpdates(vmOptionsChanges, disabledPluginsChanges, requiredPlugins)

    IntellijLikeReconfigurator.ReconfigurationPreparation(
        vmOptionsChanges,
        disabledPluginsChanges,
        disabledPluginsToPersist,
        notDisabledPluginsToPersist,
        plugins,
        updates,
    )
}

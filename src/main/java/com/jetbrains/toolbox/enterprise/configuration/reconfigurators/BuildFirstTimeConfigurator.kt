/*
 * Builds an EnterpriseMultistepToolConfigurator for a tool instance from its enterprise options.
 * Plugin loading and VM option calculation start as child coroutines inside one coroutineScope,
 * while the disabled-plugin changes are computed in the calling coroutine. Both async results are
 * awaited before the configuration steps are assembled.
 */
package com.jetbrains.toolbox.enterprise.configuration.reconfigurators

import com.jetbrains.toolbox.enterprise.configuration.EnterpriseMultistepToolConfigurator
import com.jetbrains.toolbox.enterprise.fus.EnterpriseFusContext
import com.jetbrains.toolbox.enterprise.fus.measure
import com.jetbrains.toolbox.enterprise.rest.ToolV2
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.tools.model.ToolInstance
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import okio.Path

// Plugins and VM option changes are computed concurrently while the disabled-plugin changes are measured.
internal suspend fun IntellijLikeReconfigurator.createFirstTimeConfigurator(
    toolInstance: ToolInstance,
    options: ToolV2,
    configPath: Path
): EnterpriseMultistepToolConfigurator = coroutineScope {
    // Started first so plugin loading overlaps the other calculations; coroutineScope waits for
    // it, and a failure here cancels the sibling work.
    val loadingPlugins = async {
        measurePluginsDownload(
            toolInstance,
            options
        )
    }
    val calculatingVmOptionsChanges = async {
        measureVmOptionsChanges(
            toolInstance,
            options,
            configPath
        )
    }
    // Destructured into three values: the changes, and the disabled and not-disabled plugins
    // passed on for persisting.
    val (disabledPluginsChanges, disabledPluginsToPersist, notDisabledPluginsToPersist) = measure(Fus.Counters.Enterprise.disabledPlugins, toolInstance) {
        calculateDisabledPluginsChanges(
            toolInstance,
            options
        )
    }
    // Awaited only after the disabled-plugin work finishes; an exception from either async is
    // rethrown here.
    val vmOptionsChanges = calculatingVmOptionsChanges.await()
    val loadedPlugins = loadingPlugins.await()
    // listOfNotNull drops any factory result that is null, so that step is left out, and the
    // remaining steps keep this order.
    val configurationSteps = listOfNotNull(
        with(enterpriseToolConfigurationStepsFactory) { createRestrictionNotificationConfigurationStep(options.notifications.ideExpiration) },
        enterpriseToolConfigurationStepsFactory.createVmOptionsConfigurationStep(options.vmOptions, vmOptionsChanges),
        enterpriseToolConfigurationStepsFactory.createDisabledPluginsConfigurationStep(disabledPluginsToPersist, notDisabledPluginsToPersist, disabledPluginsChanges),
        enterpriseToolConfigurationStepsFactory.createRequiredPluginsConfigurationStep(options.enabledPlugins, loadedPlugins)
    )

    // The FUS context is read from the current coroutine context and is null when none is present.
    EnterpriseMultistepToolConfigurator(
        configurationSteps,
        enterpriseChannelExtensionModifier,
        enterpriseAppTypeProvider,
        currentCoroutineContext()[EnterpriseFusContext.Key]
    )
}

package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.station.comms.services.StationServicesClientProvider
import com.jetbrains.toolbox.enterprise.configuration.EnterpriseIdeModesProvider
import com.jetbrains.toolbox.enterprise.configuration.EnterpriseToolInstanceUpdater
import com.jetbrains.toolbox.enterprise.configuration.EnterpriseToolsReconfigurator
import com.jetbrains.toolbox.enterprise.configuration.SingleToolReconfigurator
import com.jetbrains.toolbox.enterprise.configuration.reconfigurators.IntellijLikeReconfigurator
import com.jetbrains.toolbox.enterprise.configuration.reconfigurators.JbToolWithoutExtensionReconfigurator
import com.jetbrains.toolbox.enterprise.configuration.steps.EnterpriseToolConfigurationStepsFactory
import com.jetbrains.toolbox.enterprise.notifications.EnterpriseIntelliJToolLoadedPluginsClient
import com.jetbrains.toolbox.enterprise.notifications.EnterpriseStationCommsClientProvider
import com.jetbrains.toolbox.enterprise.plugins.EnterpriseRequiredPluginsManager
import com.jetbrains.toolbox.enterprise.plugins.disabled.EnterpriseDisabledPluginsChangesCalculator
import com.jetbrains.toolbox.enterprise.rd.EnterpriseAppTypeProvider
import com.jetbrains.toolbox.enterprise.settings.EnterpriseChannelExtensionModifier
import com.jetbrains.toolbox.enterprise.settings.EnterpriseToolForcedSettingsChecker
import com.jetbrains.toolbox.enterprise.vmoptions.EnterpriseVmOptionsChangesCalculator
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.ApplicationInfoService
import com.jetbrains.toolbox.tools.LaunchRestrictionManager
import com.jetbrains.toolbox.tools.ToolProcessManager
import com.jetbrains.toolbox.tools.ToolRunningStatusChecker
import org.koin.core.qualifier.Qualifier
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope
import org.koin.dsl.module

/**
 * Compared by value with the module's qualifier to tell whether this module is built for the
 * frontend. Koin string qualifiers with the same name are equal.
 */
private val frontend = named("frontend")

/**
 * Builds one set of enterprise singletons for a given qualifier. Dependencies fetched with
 * get(qualifier) come from that qualifier's definitions, while plain get() calls resolve the
 * shared unqualified ones.
 */
internal fun enterpriseModule(qualifier: Qualifier) = module {
    single { createEnterpriseToolForcedSettingsChecker(qualifier) }
    single { createJbToolWithoutExtensionReconfigurator(qualifier) }
    single { createIntellijLikeReconfigurator(qualifier) }
    single { createEnterpriseToolsReconfigurator(qualifier) }
    // Always registered under the "frontend" name, whatever qualifier the module was created with.
    single(named("frontend")) { createEnterpriseStationCommsClientProvider(qualifier) }
}

/**
 * The checker's reconfigurators are resolved under the same qualifier as the rest of this module,
 * so each qualified module wires its own chain.
 */
private fun Scope.createEnterpriseToolForcedSettingsChecker(
    qualifier: Qualifier,
) = EnterpriseToolForcedSettingsChecker(
    toolManager = get(),
    enterpriseToolsReconfigurator = get(qualifier),
    reconfigurator = get(qualifier),
)

private fun Scope.createJbToolWithoutExtensionReconfigurator(
    qualifier: Qualifier,
) = JbToolWithoutExtensionReconfigurator(
    infoService = get(),
    notificationsService = get(qualifier),
    configurationStepsFactory = get(qualifier),
    reconfigurator = get(qualifier),
    appTypeProvider = get(),
)

/**
 * Mixes qualified collaborators with unqualified services such as the running status checker and
 * the terminator factory.
 */
private fun Scope.createIntellijLikeReconfigurator(
    qualifier: Qualifier,
) = IntellijLikeReconfigurator(
    infoService = get(),
    commsProvider = get(qualifier),
    requiredPluginsManager = get(qualifier),
    vmOptionsSettingChangesCalculator = get(qualifier),
    disabledPluginsChangesCalculator = get(qualifier),
    runningStatusChecker = get(),
    configurationStepsFactory = get(qualifier),
    restrictionManager = get(),
    reconfigurator = get(qualifier),
    appTypeProvider = get(),
    terminatorFactory = get(),
    instanceUpdater = get(qualifier),
)

private fun Scope.createEnterpriseToolsReconfigurator(
    qualifier: Qualifier,
) = EnterpriseToolsReconfigurator(
    toolManager = get(),
    restrictionManager = get(),
    enterpriseConfigManager = get(),
    ideModesProvider = get(),
    appTypeProvider = get(),
    reconfigurator = get(qualifier),
    enterpriseToolInstanceUpdater = get(qualifier),
    // The built-in reconfigurators come first, followed by any others registered in the scope
    singleToolReconfigurators = listOf<SingleToolReconfigurator>(
        get<JbToolWithoutExtensionReconfigurator>(qualifier),
        get<IntellijLikeReconfigurator>(qualifier),
    ).plus(getAll<SingleToolReconfigurator>()),
)

/**
 * isOnFrontend is true only when the module was created with named("frontend"); any other
 * qualifier yields false.
 */
private fun Scope.createEnterpriseStationCommsClientProvider(
    qualifier: Qualifier,
) = EnterpriseStationCommsClientProvider(
    processManager = get(),
    frontendStationServicesClientProvider = get(),
    isOnFrontend = qualifier == frontend,
)

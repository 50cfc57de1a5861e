package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.enterprise.air.EnterpriseAirInfoFileManager
import com.jetbrains.toolbox.enterprise.configuration.EnterpriseCleanupToolConfigurator
import com.jetbrains.toolbox.enterprise.settings.EnterpriseSettingsController
import kotlinx.coroutines.CoroutineScope
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.module

/**
 * Some types here have two bindings. This qualifier selects the general one and the frontend
 * qualifier selects the other, so each constructor argument gets its own instance.
 */
private val general = named("general")

private val frontend = named("frontend")

/**
 * createdAtStart makes Koin build these singletons as soon as it starts, so a missing dependency
 * fails startup instead of at first use.
 */
private val eagerEnterpriseModule: Module  = module(createdAtStart = true) {
  // The whole module is created at start
  single { EnterpriseOnAuthStateChangeSetup(
    applicationsManager = get(),
    configurationManager = get(),
    enterpriseAccountProvider = get(),
    enterpriseToolTerminatorFactory = get(),
    stationServicesClientProvider = get(),
    processManager = get(),
    toolManager = get(),
    cleanupToolConfigurator = get<EnterpriseCleanupToolConfigurator>(qualifier = general),
    cleanupToolConfiguratorFrontend = get<EnterpriseCleanupToolConfigurator>(qualifier = frontend),
    channelExtensionModifier = get(qualifier = general),
    channelExtensionModifierFrontend = get(qualifier = frontend),
    toolboxSettingsManager = get(),
    blockingLoginChecker = get(),
    enterpriseCacheManagers = getAll(),
    enterprisePluginSubscriptionsCleaner = get(),
    licenseLimitStatusManager = get(),
    toolboxVersionUpdateDialogPresenter = get(),
    storageManager = get(),
    coroutineScope = get<CoroutineScope>()
  ) }
  // getAll collects every registered provider. With none it yields an empty list rather than
  // failing.
  single { EnterpriseSettingsController(
    accountManager = get(),
    settingsControlIntervalsProvider = get(),
    enterpriseForcedSettingsInfoProviders = getAll(),
    enterpriseSettingsRefresher = get(),
    coroutineScope = get<CoroutineScope>()
  ) }
  single { EnterpriseAirInfoFileManager(
    configManager = get(),
    enterpriseAirInfoFileEditor = get(),
    executablePathProvider = get(),
    coroutineScope = get<CoroutineScope>()
  ) }
}

private val lazyEnterpriseModule: Module  = module {

}

// Declared after the included modules so that they are initialized first
val enterpriseModule: Module = module {
    includes(lazyEnterpriseModule)
    includes(eagerEnterpriseModule)
  }

/*
 * Registers the organisation-configuration services with Koin and shows how they depend on each
 * other. The public enterpriseModule pulls in six modules: a serializer module, a module of
 * config, invitation and protocol definitions, a module of shared singletons, two copies of a
 * per-context module, and a module created at start. The per-context module is built once under
 * the general qualifier and once under frontend. Inside each copy the qualified collaborators are
 * fetched with that same qualifier, so the local chain of VM-option, plugin and reconfiguration
 * helpers stays apart from the chain for a remote IDE's frontend. Shared state lives in
 * unqualified singletons: the config manager, the caches persisted as files under the enterprise
 * directory, and the station request handlers keyed by endpoint. A definition is built on the
 * first get of its type, except the notifier marked createdAtStart and the eager module, whose
 * construction resolves their dependencies when Koin starts.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.enterprise.air.EnterpriseAirInfoFileEditor
import com.jetbrains.toolbox.enterprise.air.EnterpriseAirInfoFileManager
import com.jetbrains.toolbox.enterprise.cache.EnterpriseCacheManagerFactory
import com.jetbrains.toolbox.enterprise.cache.EnterpriseCacheManagerFactoryImpl
import com.jetbrains.toolbox.enterprise.comms.CustomHeadersStationCommsHandler
import com.jetbrains.toolbox.enterprise.comms.CustomHeadersUpdateNotifier
import com.jetbrains.toolbox.enterprise.comms.EnterpriseAuthServiceHandler
import com.jetbrains.toolbox.enterprise.comms.EnterpriseUninstalledPluginHandler
import com.jetbrains.toolbox.enterprise.configuration.EnterpriseCleanupToolConfigurator
import com.jetbrains.toolbox.enterprise.configuration.EnterpriseIdeModesProvider
import com.jetbrains.toolbox.enterprise.configuration.EnterpriseToolConfigurator
import com.jetbrains.toolbox.enterprise.configuration.EnterpriseToolInstanceUpdater
import com.jetbrains.toolbox.enterprise.configuration.EnterpriseToolsReconfigurator
import com.jetbrains.toolbox.enterprise.configuration.SingleToolReconfigurator
import com.jetbrains.toolbox.enterprise.configuration.reconfigurators.IntellijLikeReconfigurator
import com.jetbrains.toolbox.enterprise.configuration.reconfigurators.JbToolWithoutExtensionReconfigurator
import com.jetbrains.toolbox.enterprise.configuration.steps.EnterpriseToolConfigurationStepsFactory
import com.jetbrains.toolbox.enterprise.configuration.steps.cleanup.EnterpriseDisabledPluginsCleanupStep
import com.jetbrains.toolbox.enterprise.configuration.steps.cleanup.EnterpriseRequiredPluginsCleanupStep
import com.jetbrains.toolbox.enterprise.configuration.steps.cleanup.EnterpriseVmOptionsCleanupStep
import com.jetbrains.toolbox.enterprise.feed.EnterpriseFeedFilterProvider
import com.jetbrains.toolbox.enterprise.feed.EnterpriseFeedFilterProviderCache
import com.jetbrains.toolbox.enterprise.fus.EnterpriseFusFileDownloaderMetricsReporter
import com.jetbrains.toolbox.enterprise.installCommand.JoinCwmInTbeCommandHandlerImpl
import com.jetbrains.toolbox.enterprise.installCommand.JoinPublicCwmCommandHandlerImpl
import com.jetbrains.toolbox.enterprise.installCommand.JoinTbeCommandHandlerImpl
import com.jetbrains.toolbox.enterprise.machineConfig.EnterpriseMachineConfigDownloader
import com.jetbrains.toolbox.enterprise.machineConfig.EnterpriseMachineConfigRefresher
import com.jetbrains.toolbox.enterprise.machineConfig.EnterpriseMachineConfigStorage
import com.jetbrains.toolbox.enterprise.notifications.EnterpriseIntelliJToolLoadedPluginsClient
import com.jetbrains.toolbox.enterprise.notifications.EnterpriseIntelliJToolRestartNotifier
import com.jetbrains.toolbox.enterprise.notifications.EnterpriseRestartNotificationPayloadComposer
import com.jetbrains.toolbox.enterprise.notifications.EnterpriseStationCommsClientProvider
import com.jetbrains.toolbox.enterprise.notifications.HttpUtilsConnector
import com.jetbrains.toolbox.enterprise.plugins.EnterpriseInstallPluginProtocolHandler
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginChannelDetector
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginChannelDetectorImpl
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginDownloadUrlResolver
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginETagFetcher
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginETagProvider
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginInstallationManager
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginInstallationManagerImpl
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginInstaller
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginSubscriptionsCleaner
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginSubscriptionsImporter
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginSubscriptionsPathResolver
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginVerifier
import com.jetbrains.toolbox.enterprise.plugins.EnterprisePluginsBatchLoader
import com.jetbrains.toolbox.enterprise.plugins.EnterpriseRequiredPluginsManager
import com.jetbrains.toolbox.enterprise.plugins.disabled.EnterpriseDisabledPluginsChangesCalculator
import com.jetbrains.toolbox.enterprise.plugins.disabled.EnterpriseDisabledPluginsManager
import com.jetbrains.toolbox.enterprise.rd.EnterpriseAppTypeProvider
import com.jetbrains.toolbox.enterprise.rd.EnterpriseAppTypeProviderImpl
import com.jetbrains.toolbox.enterprise.rest.AutoInstalledToolV2
import com.jetbrains.toolbox.enterprise.rest.EnterpriseToolOptionsProvider
import com.jetbrains.toolbox.enterprise.rest.EnterpriseToolOptionsProviderImpl
import com.jetbrains.toolbox.enterprise.rest.EnterpriseToolboxSupportedVersionProvider
import com.jetbrains.toolbox.enterprise.rest.ServiceV2
import com.jetbrains.toolbox.enterprise.settings.EnterpriseChannelExtensionImplModifier
import com.jetbrains.toolbox.enterprise.settings.EnterpriseChannelExtensionModifier
import com.jetbrains.toolbox.enterprise.settings.EnterpriseResetSettingsHandler
import com.jetbrains.toolbox.enterprise.settings.EnterpriseSettingsController
import com.jetbrains.toolbox.enterprise.settings.EnterpriseSettingsRefresher
import com.jetbrains.toolbox.enterprise.settings.EnterpriseToolForcedSettingsChecker
import com.jetbrains.toolbox.enterprise.settings.EnterpriseToolboxSettingsProvider
import com.jetbrains.toolbox.enterprise.settings.FrontendEnterpriseChannelExtensionImplModifier
import com.jetbrains.toolbox.enterprise.settings.service.EnterpriseServiceCache
import com.jetbrains.toolbox.enterprise.settings.toolbox.EnterpriseToolboxForcedSettingsChecker
import com.jetbrains.toolbox.enterprise.settings.toolbox.EnterpriseToolboxSettingsManager
import com.jetbrains.toolbox.enterprise.settings.toolbox.EnterpriseToolboxSettingsManagerImpl
import com.jetbrains.toolbox.enterprise.settings.toolbox.EnterpriseToolboxSettingsStorage
import com.jetbrains.toolbox.enterprise.tools.EnterpriseAutoInstalledToolsCache
import com.jetbrains.toolbox.enterprise.tools.EnterpriseToolInstaller
import com.jetbrains.toolbox.enterprise.tools.EnterpriseToolInstallerImpl
import com.jetbrains.toolbox.enterprise.vmoptions.CustomVmOptionHandlingStrategy
import com.jetbrains.toolbox.enterprise.vmoptions.EnterprisePredefinedVmOptionsProvider
import com.jetbrains.toolbox.enterprise.vmoptions.EnterpriseVmOptionsChangesCalculator
import com.jetbrains.toolbox.enterprise.vmoptions.EnterpriseVmOptionsManager
import com.jetbrains.toolbox.enterprise.vmoptions.EnterpriseVmOptionsPreprocessor
import com.jetbrains.toolbox.enterprise.vmoptions.XmxNotLessThanVmOptionHandlingStrategy
import com.jetbrains.toolbox.feed.FeedFilter
import com.jetbrains.toolbox.feed.ToolFilter
import com.jetbrains.toolbox.installCommands.JoinCwmInTbeCommandHandler
import com.jetbrains.toolbox.installCommands.JoinPublicCwmCommandHandler
import com.jetbrains.toolbox.installCommands.JoinTbeCommandHandler
import com.jetbrains.toolbox.intellij.notifications.IntellijNotificationsHttpClientProvider
import com.jetbrains.toolbox.intellij.plugins.IntelliJPluginVerifier
import com.jetbrains.toolbox.intellij.plugins.ToolDisabledPluginsManager
import com.jetbrains.toolbox.intellij.plugins.ToolPluginDownloader
import com.jetbrains.toolbox.intellij.plugins.ToolPluginInstaller
import com.jetbrains.toolbox.intellij.vmoptions.FrontendVmOptionsUtilImpl
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsManager
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsUtil
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsUtilImpl
import com.jetbrains.toolbox.manager.CacheManagerFactory
import com.jetbrains.toolbox.manager.FeedProvider
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.network.BasicDownloadManager
import com.jetbrains.toolbox.network.CustomHeaderContributor
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.network.UserProvidedCustomHeaderContributor
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.station.comms.services.StationServicesClientProvider
import com.jetbrains.toolbox.tools.ApplicationInfoService
import com.jetbrains.toolbox.tools.LaunchRestrictionManager
import com.jetbrains.toolbox.tools.ToolProcessManager
import com.jetbrains.toolbox.tools.ToolRunningStatusChecker
import com.jetbrains.toolbox.tools.model.ExtensionRegistrar
import com.jetbrains.toolbox.tools.provider.AvailableToolsFacade
import kotlin.LazyThreadSafetyMode
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.builtins.ListSerializer
import okio.FileSystem
import okio.Path
import com.jetbrains.toolbox.protocolhandler.protocolHandler
import org.koin.core.module.Module
import org.koin.core.parameter.ParametersHolder
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.Qualifier
import org.koin.core.qualifier.StringQualifier
import org.koin.core.qualifier.TypeQualifier
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope
import org.koin.dsl.bind
import com.intellij.station.comms.common.api.StationServiceRequestHandler
import com.jetbrains.toolbox.ApplicationsRefreshStep
import com.jetbrains.toolbox.enterprise.cache.EnterpriseCacheManager
import com.jetbrains.toolbox.enterprise.comms.CustomHeadersResponseMetaInfo
import com.jetbrains.toolbox.enterprise.comms.EnterpriseAuthMetaInfo
import com.jetbrains.toolbox.enterprise.comms.EnterpriseUninstalledPluginInfo
import com.jetbrains.toolbox.enterprise.settings.EnterpriseForcedSettingsChecker
import com.jetbrains.toolbox.feed.FeedFilterProvider
import com.jetbrains.toolbox.fus.FusAssistantProvider
import com.jetbrains.toolbox.fus.IDESMetrics
import com.jetbrains.toolbox.network.reporter.FileDownloaderMetricsReporter
import com.jetbrains.toolbox.settings.LockedSettingsContributor
import com.jetbrains.toolbox.tools.model.ResetToolSettingsHandler
import com.jetbrains.toolbox.tools.model.ToolConfigurator
import org.koin.dsl.binds
import org.koin.dsl.module

/**
 * Picks which of the two instances of a per-context type a constructor gets: the local one or the one of the
 * frontend of a remote IDE. StringQualifier compares by value, so any named("frontend") matches.
 */
val general: StringQualifier = named("general")
/**
 * The factories below test qualifier == frontend and otherwise take the unqualified or general
 * instance, so any qualifier other than these two is treated like general.
 */
val frontend: StringQualifier = named("frontend")

/** The shared enterprise services, built on first use. */
private val enterpriseServicesModule by lazy { module {
  // A definition without createdAtStart is built on the first get of its type, once per Koin
  // application; it is the ParametersHolder of that get, passed on to each create function.
  single { createEnterpriseIntelliJAuthManager(it) }
  // bind adds CustomHeaderContributor as a second type, so this same instance is also returned for
  // that type and is included when contributors of that type are collected with getAll.
  single { createEnterpriseCustomHeaderContributor(it) } bind CustomHeaderContributor::class
  // The VM-option changes calculators of both contexts fetch this single unqualified instance
  // through get<EnterprisePredefinedVmOptionsProvider>().
  single { createEnterprisePredefinedVmOptionsProvider(it) }
  // Registered once and shared by both contexts, yet createEnterprisePluginInstallationManager
  // builds it with the general ETag provider and the general plugin installer.
  single { createEnterprisePluginInstallationManager(it) }
  // The plugin installers of both contexts fetch this one notification manager without a
  // qualifier.
  single { createEnterpriseNotificationManager(it) }
  single { createEnterpriseToolOptionsProvider(it) }
  // Bound to FeedFilterProvider, so a lookup of the generic feed filter provider type returns this
  // enterprise provider, which is built on the feed filter cache defined next.
  single { createEnterpriseFeedFilterProvider(it) } bind FeedFilterProvider::class
  // The cache class itself is bound to EnterpriseCacheManager. Together with the service cache and
  // the auto-installed tools cache, that makes three such bindings in this module, and a getAll of
  // that type returns all of them.
  single { createEnterpriseFeedFilterProviderCache(it) } bind EnterpriseCacheManager::class
  single { createEnterprisePluginDownloadUrlResolver(it) }
  single { createEnterpriseRestartNotificationPayloadComposer(it) }
  single { createEnterpriseSettingsControlIntervalsProvider(it) }
  // Persists a list of ServiceV2 in the file named enterpriseServices; it is also an
  // EnterpriseCacheManager.
  single { createEnterpriseServiceCache(it) } bind EnterpriseCacheManager::class

  // single(definition = ...) registers a stored Scope.(ParametersHolder) lambda, which behaves
  // like a trailing-lambda definition; the lambda's declared return type becomes the primary type.
  single(definition = fusAssistantProvider) bind FusAssistantProvider::class
  single(definition = toolInstaller)
  // The cache manager behind it starts from an empty list as its default value and uses the file
  // bound as autoInstalledToolsCache.
  single(definition = autoInstalledToolsCache) bind EnterpriseCacheManager::class
  single(definition = toolboxSupportedVersionProvider)
  single(definition = toolboxVersionController)
  single(definition = vmOptionsPreprocessor)
  // Bound as a CustomVmOptionHandlingStrategy because the VM-options preprocessor receives every
  // strategy through getAll<CustomVmOptionHandlingStrategy>(); without the bind this strategy
  // would be left out.
  single(definition = xmxNotLessThanStrategy) bind CustomVmOptionHandlingStrategy::class
  // One instance answers for three types. The settings control intervals provider and the Toolbox
  // forced-settings checker both fetch it as EnterpriseToolboxSettingsProvider, so they see the
  // same manager and its state.
  single(definition = toolboxSettingsManager) binds arrayOf(EnterpriseToolboxSettingsManager::class, EnterpriseToolboxSettingsProvider::class, LockedSettingsContributor::class)
  // The storage writes to the path bound as toolboxSettingsStorage, which is toolbox-settings.json
  // in the enterprise directory.
  single(definition = toolboxSettingsStorage)
  // The cleaner is built on the general subscriptions path resolver. The frontend reset handler
  // receives this same unqualified instance, so it also works with the general resolver's path.
  single(definition = pluginSubscriptionsCleaner)
  single(definition = joinTbeCommandHandler)
  single(definition = joinCwmInTbeCommandHandler)
  single(definition = joinPublicCwmCommandHandler)
  // VmOptionsUtil exists twice. Under general it is the plain implementation; under frontend it is
  // a wrapper built around the general one, so the general definition must be present for the
  // frontend one to resolve.
  single(general, definition = vmOptionsUtil)
  single(frontend, definition = frontendVmOptionsUtil)
  // The channel extension modifier also comes in two kinds: the plain implementation under
  // general, and under frontend the frontend implementation, which provideChannelExtensionModifier
  // builds without any dependencies.
  single(general, definition = channelExtensionModifier)
  single(frontend) { provideChannelExtensionModifier(this, it) }

  // The provide and create helpers below take the Scope as an explicit argument, passed here as
  // this, instead of being Scope extensions like the create functions above.
  single { provideAppTypeProvider(this, it) }
  // Bound as ApplicationsRefreshStep, so a lookup of refresh steps by that type reaches this
  // refresher.
  single { provideSettingsRefresher(this, it) } bind ApplicationsRefreshStep::class
  // This Toolbox-level checker is one of three EnterpriseForcedSettingsChecker bindings here,
  // alongside the general and frontend tool checkers from enterpriseModule(qualifier); getAll of
  // that type returns all three.
  single { provideForcedSettingsChecker(this, it) } bind EnterpriseForcedSettingsChecker::class
  // The importer reads through the general subscriptions path resolver and uses the config
  // manager.
  single { providePluginSubscriptionsImporter(this, it) }
  // Created without arguments; the settings refresher fetches this same instance by class.
  single { provideLicenseLimitStatusManager(this, it) }
  // Both this checker and the blocking login checker are built only on the DownloadManager.
  single { provideServerReachabilityChecker(this, it) }
  single { provideBlockingLoginChecker(this, it) }
  // The editor works on the path bound as airInfo, which is info.json in the enterprise directory.
  single { provideAirInfoFileEditor(this, it) }
  // The plugin downloader of the organisation's plugins asks for the verifier under "enterprise".
  single(named("enterprise")) { providePluginVerifier(this, it) }
  single { providePluginETagFetcher(this, it) }

  // Wraps the IntelliJ notifications HTTP client provider in a single connector instance.
  single { createHttpUtilsConnector(this, it) }
  // Wraps the generic CacheManagerFactory. The feed filter cache, the service cache and the
  // auto-installed tools cache each create their cache manager through this factory.
  single { createCacheManagerFactory(this, it) }
  single { createIdesMetrics(this, it) }
  single { createFileDownloaderMetricsReporter(this, it) } bind FileDownloaderMetricsReporter::class
  single { createToolTerminatorFactory(this, it) }
  // createdAtStart builds the notifier when Koin starts rather than on its first get, so it exists
  // even if nothing ever asks for it.
  single(createdAtStart = true) { createCustomHeadersUpdateNotifier(this, it) }
  // Every enterprise file path below is resolved from this directory, so changing it moves all
  // five files together.
  single(named("enterpriseDirectory")) { createEnterpriseDirectory(this, it) }
  // The names of these Path definitions must match the named() lookups in the cache and storage
  // factories; a mismatch fails at resolution time.
  single(named("autoInstalledToolsCache")) { createAutoInstalledToolsFile(this, it) }
  single(named("feedFilterCache")) { createFeedFilterFile(this, it) }
  single(named("toolboxSettingsStorage")) { createToolboxSettingsFile(this, it) }
  single(named("airInfo")) { createInfoFile(this, it) }
  single(named("enterpriseServices")) { createServicesFile(this, it) }
  // Served to the IDEs by the station server, which takes every StationServiceRequestHandler; each under its endpoint.
  single(named(CustomHeadersResponseMetaInfo.endpoint)) { createCustomHeadersStationCommsHandler(this, it) } bind StationServiceRequestHandler::class
  single(named(EnterpriseAuthMetaInfo.endpoint)) { createEnterpriseAuthServiceHandler(this, it) } bind StationServiceRequestHandler::class
  single(named(EnterpriseUninstalledPluginInfo.endpoint)) { createEnterpriseUninstalledPluginHandler(this, it) } bind StationServiceRequestHandler::class
} }

/** One set of the per-context types, registered under [qualifier] ([general] or [frontend]). */
private fun enterpriseContextModule(qualifier: Qualifier) = module {
  // Adds the five qualified definitions of enterpriseModule(qualifier): the tool forced-settings
  // checker, both single-tool reconfigurators, the tools reconfigurator and the station comms
  // client provider.
  includes(enterpriseModule(qualifier))
  // registerEnterpriseModule adds six more singles under the same qualifier directly into this
  // module: the instance updater, both changes calculators, the ETag provider, the plugin
  // installer and the steps factory.
  registerEnterpriseModule(qualifier, this)
  // Each create function receives the captured qualifier. A frontend VM-options manager, for
  // example, gets the frontend util and channel modifier but still shares the unqualified
  // VmOptionsManager.
  single(qualifier) { createVmOptionsManager(qualifier, it) }
  single(qualifier) { createPluginsBatchLoader(qualifier, it) }
  single(qualifier) { createPluginSubscriptionsPathResolver(qualifier, it) }
  single(qualifier) { createPluginChannelDetector(qualifier, it) }
  single(qualifier) { createDisabledPluginsManager(qualifier, it) }
  single(qualifier) { createRequiredPluginsManager(qualifier, it) }
  single(qualifier) { createIntelliJToolRestartNotifier(qualifier, it) }
  single(qualifier) { createIntelliJToolRestarter(qualifier, it) }
  single(qualifier) { createIntelliJToolLoadedPluginsClient(qualifier, it) }
  // Bound as ToolConfigurator under its qualifier, so a getAll of ToolConfigurator finds both the
  // general and the frontend configurator.
  single(qualifier) { createEnterpriseToolConfigurator(qualifier) } bind ToolConfigurator::class
  single(qualifier) { createEnterpriseCleanupToolConfigurator(qualifier) }
  // Likewise each context contributes one ResetToolSettingsHandler, giving two in total.
  single(qualifier) { createEnterpriseResetSettingsHandler(qualifier) } bind ResetToolSettingsHandler::class
}

private val enterpriseSerializersModule = module {
  registerEnterpriseSerializersModule(this)
}

/** Everything of the organisation configuration; the services that watch accounts and settings start with Koin. */
val enterpriseModule: Module by lazy { module {
  // Loading enterpriseModule loads every included module. enterpriseContextModule is called twice
  // here, so two distinct module objects carry the same types under different qualifiers.
  includes(
    enterpriseSerializersModule,
    lazyEnterpriseModule,
    enterpriseServicesModule,
    enterpriseContextModule(general),
    enterpriseContextModule(frontend),
    eagerEnterpriseModule,
  )
} }



/**
 * by lazy builds the Module object once, on first access, and the default synchronized lazy mode
 * keeps concurrent first accesses from building it twice.
 */
val lazyEnterpriseModule by lazy { module {
  // Downloads the machine configuration through the DownloadManager.
  single<EnterpriseMachineConfigDownloader> {
    EnterpriseMachineConfigDownloader(downloadManager = get())
  }

  single<EnterpriseMachineConfigRefresher> {
    EnterpriseMachineConfigRefresher(
      configManager = get(),
      downloaderService = get(),
      storage = get(),
    )
  }

  single {
    EnterpriseIdeModesProvider(
      settingsManager = get(),
    )
  }

  // The admin and user configuration paths come from two Path definitions qualified by
  // TbeConfigType.ADMIN and TbeConfigType.USER, which must both be registered.
  single<EnterpriseMachineConfigStorage> {
    EnterpriseMachineConfigStorage(
      adminConfigPath = get(TbeConfigType.ADMIN),
      userConfigPath = get(TbeConfigType.USER),
      fileSystem = get(),
    )
  }

  // The file watch starts inside also, when the singleton is first built, so no consumer ever
  // holds a manager that is not yet watching; the watch argument is resolved by the parameter's
  // type.
  single<EnterpriseConfigManager> {
    EnterpriseConfigManagerImpl(
      enterpriseMachineConfigStorage = get(),
      coroutineScope = get(),
    ).also { it.watchConfigFilesForChanges(get()) }
  }

  // One invitation manager serves the whole application; the tbe join command handler and the
  // protocol handler registration below both fetch this singleton.
  single<EnterpriseInvitationManager> {
    EnterpriseInvitationManagerImpl(
      enterpriseConfig = get(),
      enterpriseMachineConfigDownloader = get(),
      notifications = get(),
      untrustedCertificateHandler = get(),
      uiGlobalState = get(),
      windowManager = get(),
      snackbarManager = get(),
      i18n = get(),
    )
  }

  // The invitation manager singleton also handles its own protocol requests
  protocolHandler {
    get<EnterpriseInvitationManager>()
  }

  protocolHandler {
    // The restarter is fetched under general, so plugins installed through this protocol use the
    // local context's restart chain, never the frontend one.
    EnterpriseInstallPluginProtocolHandler(
      toolManager = get(),
      availableToolsFacade = get(),
      enterpriseAccountProvider = get(),
      enterpriseConfigManager = get(),
      enterprisePluginInstallationManager = get(),
      enterprisePluginDownloadUrlResolver = get(),
      enterpriseIntelliJToolRestarter = get(general),
      processLauncher = get(),
      applicationInfoService = get(),
    )
  }

  protocolHandler {
    EnterpriseReauthenticationProtocolHandler(
      accountManager = get(),
      configManager = get(),
      urlHandler = get(),
    )
  }
} }




/**
 * Because constructing each eager single resolves its dependencies, starting Koin also builds the
 * config manager, the reconfigurators and the other services these setups ask for.
 */
private val eagerEnterpriseModule: Module by lazy { module(createdAtStart = true) {
  // The whole module is created at start
  // Reconfigures all tools once a new organisation configuration is taken
  single { EnterpriseOnJoinSetup(get(), get(), get(general), get<CoroutineScope>()) }
  // The handler is given both the general and the frontend cleanup configurators and channel
  // extension modifiers, plus every registered cache manager through getAll, so one auth-state
  // handler holds the instances of both contexts.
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
  // getAll gathers every registered instance of the expected provider type, whatever qualifier
  // each was registered under.
  single { EnterpriseSettingsController(
    accountManager = get(),
    settingsControlIntervalsProvider = get(),
    enterpriseForcedSettingsInfoProviders = getAll(),
    enterpriseSettingsRefresher = get(),
    coroutineScope = get<CoroutineScope>()
  ) }
  // Created at start with the editor of info.json in the enterprise directory.
  single { EnterpriseAirInfoFileManager(
    configManager = get(),
    enterpriseAirInfoFileEditor = get(),
    executablePathProvider = get(),
    coroutineScope = get<CoroutineScope>()
  ) }
} }

private fun registerEnterpriseSerializersModule(module: Module) {
  // A factory, not a single, so each get returns a new registrar; the TypeQualifier keeps this
  // definition apart from other ExtensionRegistrar definitions.
  module.factory<ExtensionRegistrar>(TypeQualifier(EnterpriseExtensionRegistrar::class)) {
    EnterpriseExtensionRegistrar()
  }
}

/**
 * Registers the per-context singles into the given module. Every get(qualifier) inside refers to
 * the same context, so the qualified channel modifier, VM-options manager and required-plugins
 * manager must also exist under that qualifier.
 */
private fun registerEnterpriseModule(qualifier: Qualifier, module: Module) {
  module.single(qualifier) {
    EnterpriseToolInstanceUpdater(enterpriseChannelExtensionModifier = get(qualifier = qualifier))
  }

  // Mixes scopes: VmOptionsManager, the predefined options provider and the preprocessor are
  // shared unqualified instances, while the channel modifier and VmOptionsUtil come from this
  // context.
  module.single(qualifier) {
    EnterpriseVmOptionsChangesCalculator(
      vmOptionsManager = get<VmOptionsManager>(),
      predefinedVmOptionsProvider = get<EnterprisePredefinedVmOptionsProvider>(),
      vmOptionsPreprocessor = get<EnterpriseVmOptionsPreprocessor>(),
      enterpriseChannelExtensionModifier = get(qualifier = qualifier),
      vmOptionsUtil = get<VmOptionsUtil>(qualifier),
    )
  }

  module.single(qualifier) {
    // the frontend resolves its own instance, everything else uses the unqualified one
    if (qualifier == frontend) {
      EnterpriseDisabledPluginsChangesCalculator(
        toolDisabledPluginsManagers = listOf(get<ToolDisabledPluginsManager>(qualifier = frontend)),
        enterpriseChannelExtensionModifier = get(qualifier = qualifier)
      )
    } else {
      EnterpriseDisabledPluginsChangesCalculator(
        toolDisabledPluginsManagers = listOf(get<ToolDisabledPluginsManager>()),
        enterpriseChannelExtensionModifier = get(qualifier = qualifier)
      )
    }
  }

  // The IntelliJ directories path resolver is fetched under the same qualifier, so each context's
  // ETag provider reads its own IDE directories.
  module.single(qualifier) {
    EnterprisePluginETagProvider(fileSystem = get(), enterpriseChannelExtensionModifier = get(qualifier = qualifier), intellijDirectoriesPathResolver = get(qualifier = qualifier))
  }

  // The interceptor list always holds exactly one ToolPluginInstaller: the frontend one in the
  // frontend context, otherwise the unqualified one.
  module.single(qualifier) {
    val interceptors = if (qualifier == frontend) {
      listOf(get<ToolPluginInstaller>(qualifier = frontend))
    } else {
      listOf(get<ToolPluginInstaller>())
    }

    // The notification manager and the application info service are unqualified and shared by both
    // contexts.
    EnterprisePluginInstaller(
      interceptors = interceptors,
      notificationManager = get<EnterpriseNotificationManager>(),
      channelExtensionModifier = get(qualifier = qualifier),
      applicationInfoService = get<ApplicationInfoService>(),
    )
  }

  // Picks the disabled-plugins manager by the same frontend test as the changes calculator. The
  // VM-options manager, required-plugins manager and instance updater come from this context,
  // while the config manager is shared.
  module.single(qualifier) {
    EnterpriseToolConfigurationStepsFactory(
      fileSystem = get(),
      disabledPluginsManagers = if (qualifier == frontend) {
        listOf(get<ToolDisabledPluginsManager>(qualifier = frontend))
      } else {
        listOf(get<ToolDisabledPluginsManager>())
      },
      enterpriseVmOptionsManager = get<EnterpriseVmOptionsManager>(qualifier = qualifier),
      enterpriseConfigManager = get<EnterpriseConfigManager>(),
      enterpriseRequiredPluginsManager = get(qualifier),
      enterpriseToolInstanceUpdater = get(qualifier = qualifier)
    )
  }
}




/**
 * Internal, unlike the other helpers. Each call returns a new Module whose five definitions all
 * sit under the given qualifier.
 */
internal fun enterpriseModule(qualifier: Qualifier) = module {
    // Bound to EnterpriseForcedSettingsChecker under the qualifier, which gives one tool checker
    // per context.
    single(qualifier) { createEnterpriseToolForcedSettingsChecker(qualifier) } bind EnterpriseForcedSettingsChecker::class
    single(qualifier) { createJbToolWithoutExtensionReconfigurator(qualifier) }
    single(qualifier) { createIntellijLikeReconfigurator(qualifier) }
    single(qualifier) { createEnterpriseToolsReconfigurator(qualifier) }
    single(qualifier) { createEnterpriseStationCommsClientProvider(qualifier) }
}

/**
 * Ties the tool checker to this context's tools reconfigurator and channel modifier; the
 * ToolManager is shared.
 */
private fun Scope.createEnterpriseToolForcedSettingsChecker(
    qualifier: Qualifier,
) = EnterpriseToolForcedSettingsChecker(
    toolManager = get(),
    enterpriseToolsReconfigurator = get(qualifier),
    enterpriseChannelExtensionModifier = get(qualifier),
)

/**
 * The instance updater, steps factory and channel modifier come from the context; the application
 * info service and app type provider are shared.
 */
private fun Scope.createJbToolWithoutExtensionReconfigurator(
    qualifier: Qualifier,
) = JbToolWithoutExtensionReconfigurator(
    applicationInfoService = get(),
    enterpriseToolInstanceUpdater = get(qualifier),
    enterpriseToolConfigurationStepsFactory = get(qualifier),
    enterpriseChannelExtensionModifier = get(qualifier),
    enterpriseAppTypeProvider = get(),
)

/**
 * Most collaborators here are per context: the loaded-plugins client, the required-plugins
 * manager, both changes calculators, the steps factory and the updater. Running-status checking,
 * launch restrictions and the tool terminator factory are shared.
 */
private fun Scope.createIntellijLikeReconfigurator(
    qualifier: Qualifier,
) = IntellijLikeReconfigurator(
    applicationInfoService = get(),
    enterpriseIntelliJToolLoadedPluginsClient = get(qualifier),
    enterpriseRequiredPluginsManager = get(qualifier),
    enterpriseVmOptionsChangesCalculator = get(qualifier),
    enterpriseDisabledPluginsChangesCalculator = get(qualifier),
    toolRunningStatusChecker = get(),
    enterpriseToolConfigurationStepsFactory = get(qualifier),
    launchRestrictionManager = get(),
    enterpriseChannelExtensionModifier = get(qualifier),
    enterpriseAppTypeProvider = get(),
    enterpriseToolTerminatorFactory = get(),
    enterpriseToolInstanceUpdater = get(qualifier),
)

private fun Scope.createEnterpriseToolsReconfigurator(
    qualifier: Qualifier,
) = EnterpriseToolsReconfigurator(
    toolManager = get(),
    launchRestrictionManager = get(),
    enterpriseConfigManager = get(),
    enterpriseIdeModesProvider = get(),
    enterpriseAppTypeProvider = get(),
    enterpriseChannelExtensionModifier = get(qualifier),
    enterpriseToolInstanceUpdater = get(qualifier),
    // The built-in reconfigurators come first, followed by any others registered in the scope
    toolReconfigurators = listOf<SingleToolReconfigurator>(
        get<JbToolWithoutExtensionReconfigurator>(qualifier),
        get<IntellijLikeReconfigurator>(qualifier),
    ).plus(getAll<SingleToolReconfigurator>()),
)

/**
 * isFrontend uses value equality: enterpriseModule(frontend) yields true, and
 * enterpriseModule(general) yields false.
 */
private fun Scope.createEnterpriseStationCommsClientProvider(
    qualifier: Qualifier,
) = EnterpriseStationCommsClientProvider(
    toolProcessManager = get(),
    stationServicesClientProvider = get(),
    isFrontend = qualifier == frontend,
)


/**
 * connectionInfoProvider is filled by the EnterpriseConfigManager singleton, so the config manager
 * serves two roles for this auth manager.
 */
private fun Scope.createEnterpriseIntelliJAuthManager(parameters: ParametersHolder): EnterpriseIntelliJAuthManager {
  return EnterpriseIntelliJAuthManagerImpl(
      accountManager = get(),
      configManager = get(),
      downloadManager = get(),
      settingsManager = get(),
      connectionInfoProvider = get<EnterpriseConfigManager>(),
      httpClientProvider = get(),
      customHeaderContributors = getAll(),
      clock = get()
    )
}

private fun Scope.createEnterpriseCustomHeaderContributor(parameters: ParametersHolder): EnterpriseCustomHeaderContributor {
  return EnterpriseCustomHeaderContributor(
      configManager = get()
    )
}

private fun Scope.createEnterprisePredefinedVmOptionsProvider(parameters: ParametersHolder): EnterprisePredefinedVmOptionsProvider {
  return EnterprisePredefinedVmOptionsProvider(
      executablePathProvider = get(),
      enterpriseAppTypeProvider = get()
    )
}

private fun Scope.createEnterprisePluginInstallationManager(parameters: ParametersHolder): EnterprisePluginInstallationManager {
  // toolPluginDownloader takes every registered downloader through getAll, whereas the per-context
  // batch loader takes only the downloader named enterprise.
  return EnterprisePluginInstallationManagerImpl(
      fileSystem = get(),
      enterpriseConfigManager = get(),
      enterprisePluginETagProvider = get(general),
      toolPluginDownloader = getAll(),
      enterprisePluginInstaller = get(general),
      applicationInfoService = get()
    )
}

private fun Scope.createEnterpriseNotificationManager(parameters: ParametersHolder): EnterpriseNotificationManager {
  return EnterpriseNotificationManager(
      clock = get()
    )
}

private fun Scope.createEnterpriseToolOptionsProvider(parameters: ParametersHolder): EnterpriseToolOptionsProvider {
  return EnterpriseToolOptionsProviderImpl(
      downloadManager = get<DownloadManager>(),
      enterpriseConfigManager = get(),
      enterpriseAccountProvider = get(),
      availableToolsFacade = get(),
      serviceCache = get()
    )
}

/**
 * The provider reads through the feed filter cache singleton, whose default is an empty
 * FeedFilter.
 */
private fun Scope.createEnterpriseFeedFilterProvider(parameters: ParametersHolder): EnterpriseFeedFilterProvider {
  return EnterpriseFeedFilterProvider(
      downloadManager = get<DownloadManager>(),
      enterpriseConfigManager = get(),
      enterpriseAccountProvider = get(),
      enterpriseFeedFilterProviderCache = get()
    )
}

/**
 * The cache manager is created once, when this cache singleton is first resolved, by the
 * enterprise cache factory that wraps the generic one.
 */
private fun Scope.createEnterpriseFeedFilterProviderCache(parameters: ParametersHolder): EnterpriseFeedFilterProviderCache {
  // The cache file sits at the path bound under "feedFilterCache". The default is an empty filter:
  // no allow or disallow rules and no feeds.
  return EnterpriseFeedFilterProviderCache(cacheManager = get<EnterpriseCacheManagerFactory>().create(
        cacheFilePath = get<Path>(named("feedFilterCache")),
        serializer = FeedFilter.serializer(), defaultValue = FeedFilter(allowedTools = ToolFilter(
          toolFilters = emptyMap()
        )
        , disallowedTools = ToolFilter(
          toolFilters = emptyMap()
        )
        , feeds = emptyList()
        , true
        )
        )
      )
}

private fun Scope.createEnterprisePluginDownloadUrlResolver(parameters: ParametersHolder): EnterprisePluginDownloadUrlResolver {
  return EnterprisePluginDownloadUrlResolver()
}

private fun Scope.createEnterpriseRestartNotificationPayloadComposer(parameters: ParametersHolder): EnterpriseRestartNotificationPayloadComposer {
  return EnterpriseRestartNotificationPayloadComposer(
      i18n = get()
    )
}

/**
 * The interval settings come from the Toolbox settings manager, fetched through its
 * EnterpriseToolboxSettingsProvider binding.
 */
private fun Scope.createEnterpriseSettingsControlIntervalsProvider(parameters: ParametersHolder): EnterpriseSettingsControlIntervalsProvider {
  return EnterpriseSettingsControlIntervalsProvider(
      controlIntervalsProvider = get<EnterpriseToolboxSettingsProvider>()
    )
}

/**
 * Example: with data location D, the cache file is D/enterprise/services.json, and an empty list
 * is the default value.
 */
private fun Scope.createEnterpriseServiceCache(parameters: ParametersHolder): EnterpriseServiceCache {
  return EnterpriseServiceCache(cacheManager = get<EnterpriseCacheManagerFactory>().create(
        cacheFilePath = get<Path>(named("enterpriseServices")),
        serializer = (ListSerializer(ServiceV2.serializer())), defaultValue = emptyList()
        )
      )
}


/**
 * Provides FUS assistant provider
 */
private val fusAssistantProvider: Scope.(parameters: ParametersHolder) -> EnterpriseFusAssistantProvider = {
    EnterpriseFusAssistantProvider(serviceCache = get())
}

/**
 * It's expected that some tools should be automatically installed.
 * This service installs necessary tools.
 */
private val toolInstaller: Scope.(parameters: ParametersHolder) -> EnterpriseToolInstaller = {
    EnterpriseToolInstallerImpl(
        toolManager = get(),
        availableTools = get(),
        enterpriseAutoInstalledToolsCache = get(),
        licenseAgreementManager = get(),
        coroutineScope = get(),
    )
}

/**
 * It's expected that some tools should be automatically installed.
 * This cache stores all the installed tools that are managed by this middleware.
 */
private val autoInstalledToolsCache: Scope.(parameters: ParametersHolder) -> EnterpriseAutoInstalledToolsCache = {
    val manager = get<EnterpriseCacheManagerFactory>().create(
        cacheFilePath = get(named("autoInstalledToolsCache")),
        serializer = ListSerializer(AutoInstalledToolV2.serializer()),
        emptyList()
    )
    EnterpriseAutoInstalledToolsCache(manager)
}

/**
 * Provides Toolbox supported version
 */
private val toolboxSupportedVersionProvider: Scope.(parameters: ParametersHolder) -> EnterpriseToolboxSupportedVersionProvider = {
    EnterpriseToolboxSupportedVersionProvider(
        downloadManager = get(),
        enterpriseConfigManager = get()
    )
}

/**
 * Controls current Toolbox version and prompts user to update Toolbox if needed.
 */
private val toolboxVersionController: Scope.(parameters: ParametersHolder) -> EnterpriseToolboxVersionController = {
    EnterpriseToolboxVersionController(
        toolManager = get(),
        settingsManager = get(),
        clock = get(),
        toolboxVersionUpdateDialogPresenter = get()
    )
}

/**
 * Preprocesses VM options with all registered custom handling strategies
 */
private val vmOptionsPreprocessor: Scope.(parameters: ParametersHolder) -> EnterpriseVmOptionsPreprocessor = {
    EnterpriseVmOptionsPreprocessor(
        customVmOptionsHandlingStrategies = getAll<CustomVmOptionHandlingStrategy>()
    )
}

/**
 * Replaces -Xmx value if an actual one is less than in the enterprise middleware configuration.
 */
private val xmxNotLessThanStrategy: Scope.(parameters: ParametersHolder) -> XmxNotLessThanVmOptionHandlingStrategy = {
    XmxNotLessThanVmOptionHandlingStrategy()
}

/**
 * Manages tbe settings stored in toolbox settings
 */
private val toolboxSettingsManager: Scope.(parameters: ParametersHolder) -> EnterpriseToolboxSettingsManagerImpl = {
    EnterpriseToolboxSettingsManagerImpl(
        accountManager = get(),
        settingsManager = get(),
        enterpriseToolboxSettingsStorage = get(),
        coroutineScope = get(),
    )
}

/**
 * Handles the storage of the tbe settings.
 */
private val toolboxSettingsStorage: Scope.(parameters: ParametersHolder) -> EnterpriseToolboxSettingsStorage = {
    EnterpriseToolboxSettingsStorage(
        fileSystem = get(),
        path = get(named("toolboxSettingsStorage"))
    )
}

/**
 * Provides clean up for Plugin Subscription data file
 */
private val pluginSubscriptionsCleaner: Scope.(parameters: ParametersHolder) -> EnterprisePluginSubscriptionsCleaner = {
    EnterprisePluginSubscriptionsCleaner(
        fileSystem = get(),
        pathResolver = get(general)
    )
}

/**
 * Provides handler for "tbe" installation command
 */
private val joinTbeCommandHandler: Scope.(parameters: ParametersHolder) -> JoinTbeCommandHandler = {
    JoinTbeCommandHandlerImpl(
        enterpriseInvitationManager = get()
    )
}

/**
 * Provides handler for "cwm" installation command
 */
private val joinCwmInTbeCommandHandler: Scope.(parameters: ParametersHolder) -> JoinCwmInTbeCommandHandler = {
    JoinCwmInTbeCommandHandlerImpl(
        accountManager = get(),
        state = get(),
        codeWithMeJoinService = get(),
        downloadManager = get(),
    )
}

/**
 * Provides handler for public "cwm" installation command
 */
private val joinPublicCwmCommandHandler : Scope.(parameters: ParametersHolder) -> JoinPublicCwmCommandHandler = {
    JoinPublicCwmCommandHandlerImpl(
        codeWithMeJoinService = get(),
    )
}

/**
 * The general VmOptionsUtil has no dependencies; the frontend variant below is built around it.
 */
private val vmOptionsUtil: Scope.(parameters: ParametersHolder) -> VmOptionsUtil = {
    VmOptionsUtilImpl()
}

/**
 * Fetching this frontend util also creates the general util, if it does not exist yet, through
 * get(general).
 */
private val frontendVmOptionsUtil: Scope.(parameters: ParametersHolder) -> VmOptionsUtil = {
    FrontendVmOptionsUtilImpl(
        vmOptionsUtil = get(general)
    )
}

/**
 * Channel extension modification.
 */
private val channelExtensionModifier: Scope.(parameters: ParametersHolder) -> EnterpriseChannelExtensionModifier = {
    EnterpriseChannelExtensionImplModifier()
}

// Koin factory functions that build the enterprise services and plugin helpers
// from the dependency scope.
private fun provideChannelExtensionModifier(
    scope: Scope,
    params: ParametersHolder,
): EnterpriseChannelExtensionModifier =
    FrontendEnterpriseChannelExtensionImplModifier()

/**
 * Built only from the available tools facade; the reconfigurators and configurators of both
 * contexts fetch this single unqualified instance.
 */
private fun provideAppTypeProvider(scope: Scope, params: ParametersHolder): EnterpriseAppTypeProvider =
    EnterpriseAppTypeProviderImpl(
        scope.get(clazz = AvailableToolsFacade::class),
    )

/**
 * The arguments are positional, so their order must match the constructor. Koin resolves each one
 * immediately, so building the refresher also builds every listed service, including both the
 * general and the frontend tools reconfigurators.
 */
private fun provideSettingsRefresher(scope: Scope, params: ParametersHolder) =
    EnterpriseSettingsRefresher(
        scope.get(clazz = AccountManager::class),
        scope.get(clazz = ToolManager::class),
        scope.get(clazz = EnterpriseConfigManager::class),
        scope.get(clazz = EnterpriseMachineConfigRefresher::class),
        scope.get(clazz = EnterpriseToolOptionsProvider::class),
        scope.get(clazz = EnterpriseToolboxSupportedVersionProvider::class),
        scope.get(clazz = EnterpriseToolboxVersionController::class),
        scope.get(clazz = EnterpriseToolboxSettingsManager::class),
        scope.get(clazz = EnterpriseLicenseLimitStatusManager::class),
        scope.get(clazz = EnterpriseServiceCache::class),
        scope.get(EnterpriseToolInstaller::class),
        scope.get(clazz = EnterpriseIdeModesProvider::class),
        scope.get(clazz = EnterpriseAppTypeProvider::class),
        scope.get(clazz = EnterpriseToolsReconfigurator::class, qualifier = general),
        scope.get(clazz = EnterpriseToolsReconfigurator::class, qualifier = frontend),
        scope.get(clazz = SettingsManager::class),
        scope.get(clazz = CoroutineScope::class),
        scope.get(clazz = StatisticsManager::class)
    )

private fun provideApplicationsSettingsRefresher(
    scope: Scope,
    params: ParametersHolder,
): EnterpriseSettingsRefresher = scope.get<EnterpriseSettingsRefresher>()

/**
 * Checks Toolbox settings against the enterprise settings provider; in the services module it is
 * bound as an EnterpriseForcedSettingsChecker.
 */
private fun provideForcedSettingsChecker(
    scope: Scope,
    params: ParametersHolder,
) = EnterpriseToolboxForcedSettingsChecker(
    scope.get(clazz = SettingsManager::class),
    scope.get(clazz = EnterpriseToolboxSettingsProvider::class),
)

/**
 * The importer uses the general subscriptions path resolver and the config manager.
 */
private fun providePluginSubscriptionsImporter(scope: Scope, params: ParametersHolder) =
    EnterprisePluginSubscriptionsImporter(
        scope.get(clazz = FileSystem::class),
        scope.get(clazz = EnterprisePluginSubscriptionsPathResolver::class, qualifier = general),
        scope.get(clazz = EnterpriseConfigManager::class),
    )

private fun provideLicenseLimitStatusManager(
    scope: Scope,
    params: ParametersHolder,
) = EnterpriseLicenseLimitStatusManager()

private fun provideServerReachabilityChecker(
    scope: Scope,
    params: ParametersHolder,
): EnterpriseServerReachabilityChecker =
    EnterpriseServerReachabilityCheckerImpl(
        scope.get(clazz = DownloadManager::class),
    )

private fun provideBlockingLoginChecker(scope: Scope, params: ParametersHolder): EnterpriseBlockingLoginChecker =
    EnterpriseBlockingLoginCheckerImpl(
        scope.get(clazz = DownloadManager::class),
    )

/**
 * The Path is fetched under the name airInfo, which createInfoFile resolves to info.json in the
 * enterprise directory.
 */
private fun provideAirInfoFileEditor(scope: Scope, params: ParametersHolder): EnterpriseAirInfoFileEditor =
    EnterpriseAirInfoFileEditor(
        scope.get(clazz = FileSystem::class),
        scope.get(clazz = Path::class, qualifier = named("airInfo")),
    )

/**
 * Returned as IntelliJPluginVerifier and registered only under the name enterprise, so an
 * unqualified lookup of IntelliJPluginVerifier does not find it.
 */
private fun providePluginVerifier(scope: Scope, params: ParametersHolder): IntelliJPluginVerifier =
    EnterprisePluginVerifier(
        scope.get(clazz = FileSystem::class),
        scope.get(clazz = FeedProvider::class),
        scope.get(clazz = EnterpriseConfigManager::class),
    )

private fun providePluginETagFetcher(scope: Scope, params: ParametersHolder): EnterprisePluginETagFetcher =
    EnterprisePluginETagFetcher(scope.get(clazz = DownloadManager::class))



// Definitions of the lazy enterprise module: services, handlers and the
// file locations under the enterprise directory.

private fun createHttpUtilsConnector(scope: Scope, params: ParametersHolder): HttpUtilsConnector =
    HttpUtilsConnector(scope.get<IntellijNotificationsHttpClientProvider>())

/**
 * The three enterprise caches create their cache managers through this wrapper.
 */
private fun createCacheManagerFactory(scope: Scope, params: ParametersHolder): EnterpriseCacheManagerFactory =
    EnterpriseCacheManagerFactoryImpl(scope.get<CacheManagerFactory>())

/**
 * Built on the BasicDownloadManager, not the DownloadManager, together with the config manager and
 * the coroutine scope.
 */
private fun createIdesMetrics(scope: Scope, params: ParametersHolder): IDESMetrics =
    IDESMetricsImpl(scope.get<EnterpriseConfigManager>(), scope.get<BasicDownloadManager>(), scope.get<CoroutineScope>())

private fun createFileDownloaderMetricsReporter(scope: Scope, params: ParametersHolder) =
    EnterpriseFusFileDownloaderMetricsReporter()

/**
 * The factory receives the scope itself rather than dependencies that are already resolved.
 */
private fun createToolTerminatorFactory(scope: Scope, params: ParametersHolder): EnterpriseToolTerminatorFactory =
    ScopedToolTerminatorFactory(scope)

/**
 * The second and fourth arguments are resolved by constructor type. The third is the
 * CustomHeaderContributor registered under a TypeQualifier of UserProvidedCustomHeaderContributor,
 * cast to that class, and the cast throws if another implementation sits under that qualifier.
 */
private fun createCustomHeadersUpdateNotifier(scope: Scope, params: ParametersHolder) = CustomHeadersUpdateNotifier(
    scope.get<EnterpriseStationCommsClientProvider>(general),
    scope.get(),
    scope.get<CustomHeaderContributor>(TypeQualifier(UserProvidedCustomHeaderContributor::class)) as UserProvidedCustomHeaderContributor,
    scope.get()
)

/**
 * Example: with data location D this is D/enterprise, so the air info file becomes
 * D/enterprise/info.json.
 */
private fun createEnterpriseDirectory(scope: Scope, params: ParametersHolder): Path =
    scope.get<WellKnownPaths>().toolboxDataLocation.resolve("enterprise")

/**
 * The files resolve to D/enterprise/auto-installed-tools.json, feed-filter.json,
 * toolbox-settings.json, info.json and services.json in turn.
 */
private fun createAutoInstalledToolsFile(scope: Scope, params: ParametersHolder): Path =
    scope.get<Path>(named("enterpriseDirectory")).resolve("auto-installed-tools.json")

private fun createFeedFilterFile(scope: Scope, params: ParametersHolder): Path =
    scope.get<Path>(named("enterpriseDirectory")).resolve("feed-filter.json")

private fun createToolboxSettingsFile(scope: Scope, params: ParametersHolder): Path =
    scope.get<Path>(named("enterpriseDirectory")).resolve("toolbox-settings.json")

private fun createInfoFile(scope: Scope, params: ParametersHolder): Path =
    scope.get<Path>(named("enterpriseDirectory")).resolve("info.json")

private fun createServicesFile(scope: Scope, params: ParametersHolder): Path =
    scope.get<Path>(named("enterpriseDirectory")).resolve("services.json")

/**
 * Uses the same qualifier lookup and cast for the user-provided contributor as the update
 * notifier, so both receive the same singleton.
 */
private fun createCustomHeadersStationCommsHandler(scope: Scope, params: ParametersHolder) =
    CustomHeadersStationCommsHandler(scope.get(), scope.get<CustomHeaderContributor>(TypeQualifier(UserProvidedCustomHeaderContributor::class)) as UserProvidedCustomHeaderContributor)

/**
 * Both constructor arguments are resolved by their declared types.
 */
private fun createEnterpriseAuthServiceHandler(scope: Scope, params: ParametersHolder): EnterpriseAuthServiceHandler =
    EnterpriseAuthServiceHandler(scope.get(), scope.get())

private fun createEnterpriseUninstalledPluginHandler(scope: Scope, params: ParametersHolder): EnterpriseUninstalledPluginHandler =
    EnterpriseUninstalledPluginHandler(scope.get(), scope.get())

// Koin definitions for the enterprise module. The captured qualifier selects the frontend or
// default variant of the qualified dependencies.

@JvmName(name = "createVmOptionsManager")
private fun Scope.createVmOptionsManager(qualifier: Qualifier?, parameters: ParametersHolder): EnterpriseVmOptionsManager {
    // VmOptionsManager and the predefined provider are resolved without a qualifier, while the
    // util and channel modifier follow the given qualifier; a null qualifier would make those two
    // lookups unqualified too.
    return EnterpriseVmOptionsManager(
        vmOptionsManager = get(),
        predefinedVmOptionsProvider = get(),
        vmOptionsUtil = get(qualifier),
        enterpriseChannelExtensionModifier = get(qualifier),
    )
}

@JvmName(name = "createPluginsBatchLoader")
private fun Scope.createPluginsBatchLoader(qualifier: Qualifier?, parameters: ParametersHolder): EnterprisePluginsBatchLoader {
    // toolPluginDownloader is a one-element list holding the downloader named enterprise. The ETag
    // provider follows the qualifier, while the URL resolver and ETag fetcher are shared.
    return EnterprisePluginsBatchLoader(
        availableToolsFacade = get(),
        enterpriseConfigManager = get(),
        enterprisePluginETagProvider = get(qualifier),
        enterprisePluginDownloadUrlResolver = get(),
        toolPluginDownloader = listOf(get<ToolPluginDownloader>(named("enterprise"))),
        enterprisePluginEtagFetcher = get(),
        applicationInfoService = get(),
    )
}

@JvmName(name = "createPluginSubscriptionsPathResolver")
private fun Scope.createPluginSubscriptionsPathResolver(qualifier: Qualifier?, parameters: ParametersHolder): EnterprisePluginSubscriptionsPathResolver {
    // The resolver is per context because the IntelliJ directories path resolver it wraps is
    // fetched under the same qualifier.
    return EnterprisePluginSubscriptionsPathResolver(
        intellijDirectoriesPathResolver = get(qualifier),
    )
}

@JvmName(name = "createPluginChannelDetector")
private fun Scope.createPluginChannelDetector(qualifier: Qualifier?, parameters: ParametersHolder): EnterprisePluginChannelDetector {
    // The detector reads files through the shared FileSystem, at the paths given by this context's
    // subscriptions path resolver.
    return EnterprisePluginChannelDetectorImpl(
        fileSystem = get(),
        enterprisePluginSubscriptionsPathResolver = get(qualifier),
    )
}

@JvmName(name = "createDisabledPluginsManager")
private fun Scope.createDisabledPluginsManager(qualifier: Qualifier?, parameters: ParametersHolder): EnterpriseDisabledPluginsManager {
    // Either general or a null qualifier falls into the else branch and takes the unqualified
    // ToolDisabledPluginsManager.
    return EnterpriseDisabledPluginsManager(
        toolDisabledPluginsManagers = listOf(
            if (qualifier == frontend) {
                get<ToolDisabledPluginsManager>(frontend)
            } else {
                get<ToolDisabledPluginsManager>()
            },
        )
    )
}

@JvmName(name = "createRequiredPluginsManager")
private fun Scope.createRequiredPluginsManager(qualifier: Qualifier?, parameters: ParametersHolder): EnterpriseRequiredPluginsManager {
    // The batch loader, installer, channel detector and path resolver all come from the same
    // qualifier, so the frontend required-plugins manager never mixes in general instances.
    return EnterpriseRequiredPluginsManager(
        fileSystem = get(),
        intellijDirectoriesPathResolver = get(qualifier),
        intellijPluginVersionDetector = get(),
        enterprisePluginsBatchLoader = get(qualifier),
        enterprisePluginInstaller = get(qualifier),
        enterprisePluginChannelDetector = get(qualifier),
        enterpriseChannelExtensionModifier = get(qualifier),
    )
}

@JvmName(name = "createIntelliJToolRestartNotifier")
private fun Scope.createIntelliJToolRestartNotifier(qualifier: Qualifier?, parameters: ParametersHolder): EnterpriseIntelliJToolRestartNotifier {
    // The address parser and the connection provider follow the qualifier; the HTTP connector,
    // running-status checker and payload composer are shared.
    return EnterpriseIntelliJToolRestartNotifier(
        intellijAddressParser = get(qualifier),
        httpUtilsConnector = get(),
        toolRunningStatusChecker = get(),
        notificationPayloadComposer = get(),
        stationCommsConnectionProvider = get(qualifier),
    )
}

@JvmName(name = "createIntelliJToolRestarter")
private fun Scope.createIntelliJToolRestarter(qualifier: Qualifier?, parameters: ParametersHolder): EnterpriseIntelliJToolRestarter {
    // Wraps this context's restart notifier with the shared process list and process launcher; the
    // install-plugin protocol handler fetches the general instance.
    return EnterpriseIntelliJToolRestarter(
        enterpriseIntelliJToolRestartNotifier = get(qualifier),
        processes = get(),
        processLauncher = get(),
    )
}

@JvmName(name = "createIntelliJToolLoadedPluginsClient")
private fun Scope.createIntelliJToolLoadedPluginsClient(qualifier: Qualifier?, parameters: ParametersHolder): EnterpriseIntelliJToolLoadedPluginsClient {
    // Uses the same qualified address parser as the restart notifier, and the same shared
    // connector and running-status checker.
    return EnterpriseIntelliJToolLoadedPluginsClient(
        intellijAddressParser = get(qualifier),
        httpUtilsConnector = get(),
        toolRunningStatusChecker = get(),
    )
}

// Koin factory functions that build the enterprise tool configurator, the cleanup
// configurator and the reset settings handler.

private fun Scope.createEnterpriseToolConfigurator(qualifier: Qualifier): EnterpriseToolConfigurator {
	// statisticsManagerLazy is an inject, so StatisticsManager is resolved on first access instead
	// of when this configurator is built, and SYNCHRONIZED makes that first resolution
	// thread-safe. The reconfigurator list is ordered as in createEnterpriseToolsReconfigurator.
	return EnterpriseToolConfigurator(
		accountManager = get(),
		enterpriseConfigManager = get(),
		enterpriseToolOptionsProvider = get(),
		enterpriseIdeModesProvider = get(),
		launchRestrictionManager = get(),
		toolManagerProvider = get(),
		enterpriseAppTypeProvider = get(),
		enterpriseChannelExtensionModifier = get(qualifier),
		enterpriseToolInstanceUpdater = get(qualifier),
		toolReconfigurators = listOf<SingleToolReconfigurator>(
			get<JbToolWithoutExtensionReconfigurator>(qualifier),
			get<IntellijLikeReconfigurator>(qualifier)
		) + getAll<SingleToolReconfigurator>(),
		statisticsManagerLazy = inject(mode = LazyThreadSafetyMode.SYNCHRONIZED),
		settingsManager = get<SettingsManager>()
	)
}

private fun Scope.resolveEnterpriseToolConfigurator(qualifier: Qualifier): EnterpriseToolConfigurator = get(qualifier)

private fun Scope.createEnterpriseCleanupToolConfigurator(qualifier: Qualifier): EnterpriseCleanupToolConfigurator {
	// Lists three steps in this order: disabled plugins, required plugins, then VM options. Each
	// step gets this context's updater and channel modifier, and the configurator itself gets the
	// same modifier.
	return EnterpriseCleanupToolConfigurator(
		steps = listOf(
			EnterpriseDisabledPluginsCleanupStep(
				toolDisabledPluginsManager = if (qualifier == frontend) get<ToolDisabledPluginsManager>(frontend) else get<ToolDisabledPluginsManager>(),
				enterpriseToolInstanceUpdater = get(qualifier),
				enterpriseChannelExtensionModifier = get(qualifier)
			),
			EnterpriseRequiredPluginsCleanupStep(
				fileSystem = get(),
				enterpriseToolInstanceUpdater = get(qualifier),
				enterpriseChannelExtensionModifier = get(qualifier),
				intellijDirectoriesPathResolver = get(qualifier)
			),
			EnterpriseVmOptionsCleanupStep(
				vmOptionsManager = get(),
				enterpriseToolInstanceUpdater = get(qualifier),
				enterprisePredefinedVmOptionsProvider = get(),
				enterpriseChannelExtensionModifier = get(qualifier),
				vmOptionsUtil = get(qualifier)
			)
		),
		enterpriseChannelExtensionModifier = get(qualifier)
	)
}

private fun Scope.createEnterpriseResetSettingsHandler(qualifier: Qualifier): EnterpriseResetSettingsHandler {
	// The configurator is this context's qualified EnterpriseToolConfigurator. The subscriptions
	// cleaner is the single shared one, built on the general path resolver.
	return EnterpriseResetSettingsHandler(
		disabledPluginsManager = get(qualifier),
		enterpriseToolConfigurator = get(qualifier),
		enterprisePluginSubscriptionsCleaner = get(),
		enterpriseChannelExtensionModifier = get(qualifier)
	)
}

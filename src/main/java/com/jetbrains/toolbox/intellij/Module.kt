/*
 * Registers the IntelliJ-side services with Koin dependency injection, split into a lazy module
 * whose singletons are built on first request and an eager module whose three singletons are built
 * when Koin starts. Many services come in "general" and "frontend" variants chosen by string
 * qualifiers, and each variant pulls its own address provider, directory resolver or VM options
 * util, so the two chains stay apart end to end. Several interface entries delegate to
 * get<ConcreteType>(), so one instance serves many roles and any state it holds is shared.
 * intellijModule is the public entry point and includes both halves.
 */
package com.jetbrains.toolbox.intellij

import com.intellij.station.comms.common.api.StationServiceRequestHandler
import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.ExecutablePathProvider
import com.jetbrains.toolbox.FileUtils
import com.jetbrains.toolbox.SystemInfoProvider
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.enterprise.settings.EnterpriseChannelExtensionModifier
import com.jetbrains.toolbox.enterprise.settings.EnterpriseToolboxSettingsProvider
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.intellij.notifications.IntelliJLocalAddressInfoProviderImpl
import com.jetbrains.toolbox.intellij.notifications.IntelliJNotifier
import com.jetbrains.toolbox.intellij.notifications.IntelliJNotifierImpl
import com.jetbrains.toolbox.intellij.notifications.IntelliJResponseManager
import com.jetbrains.toolbox.intellij.notifications.IntelliJResponseManagerImpl
import com.jetbrains.toolbox.intellij.notifications.IntelliJUpdateNotifier
import com.jetbrains.toolbox.intellij.notifications.IntellijNotificationsHttpClientProvider
import com.jetbrains.toolbox.intellij.notifications.IntellijNotificationsHttpClientProviderImpl
import com.jetbrains.toolbox.intellij.plugins.IntelliJDisabledPluginsManagerImpl
import com.jetbrains.toolbox.intellij.plugins.IntelliJPluginDownloaderImpl
import com.jetbrains.toolbox.intellij.plugins.IntelliJPluginVerifier
import com.jetbrains.toolbox.intellij.plugins.IntellijPluginInstallerImpl
import com.jetbrains.toolbox.intellij.plugins.IntellijPluginVersionDetector
import com.jetbrains.toolbox.intellij.plugins.IntellijPluginVersionDetectorImpl
import com.jetbrains.toolbox.intellij.plugins.ToolDisabledPluginsManager
import com.jetbrains.toolbox.intellij.plugins.ToolPluginDownloader
import com.jetbrains.toolbox.intellij.plugins.ToolPluginInstaller
import com.jetbrains.toolbox.intellij.plugins.ToolPluginOrphanedBinariesCleaner
import com.jetbrains.toolbox.intellij.plugins.ToolPluginOrphanedBinariesCleanerImpl
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsManager
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsManagerImpl
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsSynchronizer
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsSynchronizerImpl
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsUpdater
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsUtil
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsValidator
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.shell.ShellEnvironment
import com.jetbrains.toolbox.station.comms.services.DiscoveryService
import com.jetbrains.toolbox.station.comms.services.ToolboxStationServicesClientProvider
import com.jetbrains.toolbox.tools.ApplicationInfoService
import com.jetbrains.toolbox.tools.ToolLaunchManager
import com.jetbrains.toolbox.tools.ToolRunningStatusChecker
import com.jetbrains.toolbox.tools.launcher.ToolLauncher
import com.jetbrains.toolbox.tools.launcher.ToolWelcomeScreenHelper
import com.jetbrains.toolbox.tools.logs.ToolLogsDirectoryProvider
import com.jetbrains.toolbox.tools.logs.ToolSpecificLogCollector
import com.jetbrains.toolbox.tools.model.ExtensionRegistrar
import com.jetbrains.toolbox.additionalInstallStep.InstallStepAdjuster
import com.jetbrains.toolbox.tools.model.ResetToolSettingsHandler
import com.jetbrains.toolbox.tools.model.ToolConfigurator
import com.jetbrains.toolbox.tools.model.ToolPostInstaller
import com.jetbrains.toolbox.tools.model.ToolRefreshHandler
import com.jetbrains.toolbox.tools.model.ToolUninstallHandler
import com.jetbrains.toolbox.tools.provider.AvailableToolsFacade
import java.lang.ref.Cleaner
import kotlinx.coroutines.CoroutineScope
import okio.FileSystem
import okio.Path
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.binds
import org.koin.dsl.module

/**
 * A factory, so every lookup builds a new registrar. The class-type qualifier lets other
 * ExtensionRegistrar bindings coexist without clashing.
 */
private val intellijSerializersModule = module {
    factory<ExtensionRegistrar>(named<IntelliJExtensionRegistrar>()) { IntelliJExtensionRegistrar() }
  }

/**
 * Koin resolves get() calls when an instance is created, not when it is declared, so definitions
 * here may refer to ones further down.
 */
private val lazyIntellijModule = module {
  includes(intellijSerializersModule)
  includes(com.jetbrains.toolbox.station.comms.stationCommunicationsLazyModule)

  // The general and frontend providers differ only in which VmOptionsUtil qualifier they pull. For
  // example, the "frontend" response manager reaches this chain: provider "frontend", then
  // VmOptionsUtil "frontend".
  single<IntelliJLocalAddressInfoProvider>(named("general")) {
    IntelliJLocalAddressInfoProviderImpl(
      get<VmOptionsManager>(),
      get<VmOptionsUtil>(named("general")),
      get<FileSystem>()
    )
  }
  single<IntelliJLocalAddressInfoProvider>(named("frontend")) {
    IntelliJLocalAddressInfoProviderImpl(
      get<VmOptionsManager>(),
      get<VmOptionsUtil>(named("frontend")),
      get<FileSystem>()
    )
  }

  // The single unqualified VmOptionsManager is shared by both address providers, the configurator,
  // the importer and the updater.
  single<VmOptionsManager> { VmOptionsManagerImpl(get<FileSystem>(), get<VmOptionsValidator>()) }

  single<VmOptionsValidator> {
    // Creating this validator fails with a Koin resolution error if no Path qualified
    // "portsDirectory" is registered in the running application.
    VmOptionsValidator(get<FileSystem>(), get<Path>(named("portsDirectory")))
  }

  // The bind adds InstallStepAdjuster as a secondary type, so a lookup by either type returns this
  // one instance.
  single<IntelliJInstallStepAdjuster> { IntelliJInstallStepAdjuster(get<VmOptionsManager>(), get<FileSystem>()) }
      .bind(InstallStepAdjuster::class)

  // ToolRefreshHandler has several singletons told apart only by class qualifiers (renamer,
  // configurator, localizer). An unqualified lookup of this type would not find them.
  single<ToolRefreshHandler>(named<CustomVmOptionsRenamer>()) {
    CustomVmOptionsRenamer(get<FileSystem>())
  }

  // Built once, unqualified. The qualified ToolConfigurator and ToolRefreshHandler entries, the
  // reset handler and the synchronizer all receive this same object rather than new ones.
  single<IntelliJConfigurator> {
    IntelliJConfigurator(
      get<AvailableToolsFacade>(),
      get<VmOptionsManager>(),
      get<SystemInfoProvider>(),
      get<ExecutablePathProvider>(),
      get<EnterpriseToolboxSettingsProvider>(),
      get<EnterpriseChannelExtensionModifier>(named("general"))
    )
  }
  // Delegates to the concrete singleton instead of constructing, so the configurator and refresh
  // roles share one instance.
  single<ToolConfigurator>(named<IntelliJConfigurator>()) { get<IntelliJConfigurator>() }
  single<ToolRefreshHandler>(named<IntelliJConfigurator>()) { get<IntelliJConfigurator>() }

  // Takes the unqualified directory resolver, which is the general one, so localization never
  // touches frontend directories.
  single<IntelliJLocalizer> {
    IntelliJLocalizer(
      get<SettingsManager>(),
      get<AvailableToolsFacade>(),
      get<DownloadManager>(),
      get<ShellEnvironment>(),
      get<FileSystem>(),
      get<IntellijDirectoriesPathResolver>(),
      get<FileUtils>()
    )
  }
  single<ToolConfigurator>(named<IntelliJLocalizer>()) { get<IntelliJLocalizer>() }

  // The five untyped get() calls let Koin infer each type from the constructor's parameter types.
  single<ToolConfigurator>(named<IntelliJSplashMarkerFileUpdater>()) { IntelliJSplashMarkerFileUpdater(get(), get(), get(), get(), get()) }

  single<ToolRefreshHandler>(named<IntelliJLocalizer>()) { get<IntelliJLocalizer>() }

  // Gets the concrete IntelliJConfigurator, i.e. the shared singleton above.
  single<ResetToolSettingsHandler>(named<IntelliJResetSettingsHandler>()) {
    IntelliJResetSettingsHandler(
      get<FileSystem>(),
      get<IntelliJConfigurator>()
    )
  }

  // The notifier is wired only to the general response manager. The frontend one is used only by
  // the status manager.
  single<IntelliJNotifier> {
    IntelliJNotifierImpl(
      get<IntelliJResponseManager>(named("general")),
      get<ToolRunningStatusChecker>()
    )
  }

  single<IntelliJResponseManager>(named("general")) {
    IntelliJResponseManagerImpl(
      get<IntelliJLocalAddressInfoProvider>(named("general")),
      get<IntellijNotificationsHttpClientProvider>()
    )
  }

  // Both response managers share the one unqualified HTTP client provider.
  single<IntelliJResponseManager>(named("frontend")) {
    IntelliJResponseManagerImpl(
      get<IntelliJLocalAddressInfoProvider>(named("frontend")),
      get<IntellijNotificationsHttpClientProvider>()
    )
  }

  // Post-installers are kept apart by class qualifiers, so both can be registered under the same
  // interface type.
  single<ToolPostInstaller>(named<IntelliJToolPostInstaller>()) { IntelliJToolPostInstaller() }

  single<ToolPostInstaller>(named<IntelliJToolConfigImporter>()) {
    IntelliJToolConfigImporter(
      get<FileSystem>(),
      get<IntellijDirectoriesPathResolver>(),
      get<VmOptionsManager>()
    )
  }

  single<ToolUninstallHandler>(named<IntelliJUninstallHandler>()) { IntelliJUninstallHandler(get<FileSystem>()) }

  // The unqualified resolver is the general one. The "general" entry aliases it, so both lookups
  // return one instance, while "frontend" is a separate implementation.
  single<IntellijDirectoriesPathResolver> { IntellijDirectoriesPathResolverImpl(get<VmOptionsManager>()) }
  single<IntellijDirectoriesPathResolver>(named("general")) { get<IntellijDirectoriesPathResolver>() }
  single<IntellijDirectoriesPathResolver>(named("frontend")) { FrontendIntellijDirectoriesPathResolverImpl(get()) }

  single<IntellijPluginVersionDetector> { IntellijPluginVersionDetectorImpl(get<FileSystem>()) }

  single<IntelliJDefaultDirectoryProvider> { IntelliJDefaultDirectoryProviderImpl(get<WellKnownPaths>(), get<Os>()) }

  // Plugin installers and disabled-plugin managers follow the same split: unqualified means the
  // general resolver, and "frontend" passes the frontend resolver explicitly.
  single<ToolPluginInstaller> {
    IntellijPluginInstallerImpl(
      get<FileSystem>(),
      get<IntellijDirectoriesPathResolver>()
    )
  }

  single<ToolPluginInstaller>(named("frontend")) {
    IntellijPluginInstallerImpl(
      get<FileSystem>(),
      get<IntellijDirectoriesPathResolver>(named("frontend"))
    )
  }

  // Qualified "intellij" and also bound as ToolLogsDirectoryProvider, so lookups by either type
  // yield this instance.
  single<IntellijLogsDirectoryProvider>(named("intellij")) {
    IntellijLogsDirectoryProvider(
      get<ApplicationInfoService>(),
      get<IntellijDirectoriesPathResolver>()
    )
  }.bind(ToolLogsDirectoryProvider::class)

  single<ToolDisabledPluginsManager> { IntelliJDisabledPluginsManagerImpl(get<FileSystem>(), get<IntellijDirectoriesPathResolver>()) }
  single<ToolDisabledPluginsManager>(named("frontend")) { IntelliJDisabledPluginsManagerImpl(get<FileSystem>(), get<IntellijDirectoriesPathResolver>(named("frontend"))) }

  // Cleaner.create() starts its own cleaner thread, so one shared Cleaner avoids a thread per
  // consumer.
  single<Cleaner> { Cleaner.create() }
  single<ToolPluginOrphanedBinariesCleaner> { ToolPluginOrphanedBinariesCleanerImpl(get<FileSystem>(), get<Cleaner>()) }

  // The default downloader passes null in the verifier slot. The "enterprise" variant supplies the
  // enterprise verifier and an extra "enterprise" argument.
  single<ToolPluginDownloader> {
    IntelliJPluginDownloaderImpl(
      get<DownloadManager>(),
      get<ShellEnvironment>(),
      get<FileSystem>(),
      null,
      get<ToolPluginOrphanedBinariesCleaner>(),
      get<FileUtils>(),
      get<ApplicationInfoService>()
    )
  }

  single<ToolPluginDownloader>(named("enterprise")) {
    IntelliJPluginDownloaderImpl(
      get<DownloadManager>(),
      get<ShellEnvironment>(),
      get<FileSystem>(),
      get<IntelliJPluginVerifier>(named("enterprise")),
      get<ToolPluginOrphanedBinariesCleaner>(),
      get<FileUtils>(),
      get<ApplicationInfoService>(),
      "enterprise"
    )
  }

  single<IntellijNotificationsHttpClientProvider> { IntellijNotificationsHttpClientProviderImpl() }

  // Receives both response managers so it can use the general and frontend chains. The last three
  // arguments are type-inferred by Koin.
  single<IntelliJStatusManagerImpl> {
    IntelliJStatusManagerImpl(
      get<ToolManager>(),
      get<IntelliJResponseManager>(named("general")),
      get<IntelliJResponseManager>(named("frontend")),
      get(),
      get(),
      get()
    )
  }.binds(arrayOf(IntelliJStatusManager::class))

  // binds(arrayOf(...)) exposes the implementation under its interface as well as its own class.
  single<IntelliJDiscoveryStatusManagerImpl> {
    IntelliJDiscoveryStatusManagerImpl(
      get<DiscoveryService>(),
      get<ToolManager>(),
      get<ToolboxStationServicesClientProvider>(),
      get<CoroutineScope>()
        )
      }.binds(arrayOf(IntelliJDiscoveryStatusManager::class))

  // Bound additionally as ToolSpecificLogCollector and uses the general directory resolver.
  single<IntelliJLogCollector>(named("intelliJLogCollector")) { IntelliJLogCollector(get<ToolManager>(), get<FileSystem>(), get<IntellijDirectoriesPathResolver>()) }
      .bind(ToolSpecificLogCollector::class)

  single<IntelliJSplitModeHelper> { IntelliJSplitModeHelperImpl(get<AccountManager>(), get<AvailableToolsFacade>(), get<CoroutineScope>()) }

  single<ToolWelcomeScreenHelper> { IntelliJWelcomeScreenHelper(get<ToolLauncher>()) }

  // Qualified by the "/toolInstall" string and exposed as StationServiceRequestHandler, so it can
  // be found among the station request handlers.
  single<ToolInstallHandler>(named("/toolInstall")) { ToolInstallHandler(get<ToolManager>(), get<AvailableToolsFacade>(), get<ToolLaunchManager>(), get<I18n>(), get<DiscoveryService>(), get<ToolboxStationServicesClientProvider>(), get<CoroutineScope>()) }
      .bind(StationServiceRequestHandler::class)
}

/**
 * createdAtStart = true makes Koin build these at startup. Any lazy singletons they depend on,
 * such as VmOptionsManager and IntelliJNotifier, are therefore also created then.
 */
private val eagerIntellijModule = module {
  // The IntelliJSettingsUpdater contract is fulfilled by VmOptionsUpdater.
  single<IntelliJSettingsUpdater>(createdAtStart = true) {
    VmOptionsUpdater(
      get<VmOptionsManager>(),
      get<ToolManager>(),
      get<ExecutablePathProvider>(),
      get<FileSystem>(),
      get<CoroutineScope>()
    )
  }
  single<IntelliJUpdateNotifier>(createdAtStart = true) {
    IntelliJUpdateNotifier(
      get<IntelliJNotifier>(),
      get<ToolManager>(),
      get<CoroutineScope>()
    )
  }
  // Pulling IntelliJConfigurator here means the shared configurator is created eagerly at startup
  // too.
  single<VmOptionsSynchronizer>(createdAtStart = true) { VmOptionsSynchronizerImpl(get<ToolManager>(), get<IntelliJConfigurator>()) }
}

/**
 * Combines the lazy and eager definitions so callers load one module.
 */
val intellijModule = module {
  includes(lazyIntellijModule)
  includes(eagerIntellijModule)
}

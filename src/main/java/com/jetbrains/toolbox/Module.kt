/*
 * Declares the Koin definitions that build the application's core services, the tool state
 * machine's workers and the OS integration layer. Each definition delegates to a factory function
 * that resolves its own dependencies from the Koin scope, so the graph is wired by type, and by
 * name where a type has more than one definition. Most definitions are lazy singletons built on
 * first request; three listeners in the eager module are built when Koin starts. `coreModule` is
 * the single entry point: it includes the lazy, eager and OS integration modules. Callers receive
 * shared instances that have been registered under interface types.
 */
package com.jetbrains.toolbox

import com.jetbrains.app.os.Os
import com.jetbrains.fus.reporting.lion3.FeatureUsageLogger
import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.common.filesystem.WorkingCopy
import com.jetbrains.toolbox.diskUsage.DiskUsageManager
import com.jetbrains.toolbox.environment.EnvironmentDescriptorProvider
import com.jetbrains.toolbox.feed.RemoteOs
import com.jetbrains.toolbox.feed.SignatureManager
import com.jetbrains.toolbox.filesystem.WorkingCopyManager
import com.jetbrains.toolbox.filesystem.WorkingCopyManagerImpl
import com.jetbrains.toolbox.fus.FusAssistantProvider
import com.jetbrains.toolbox.fus.IDESMetrics
import com.jetbrains.toolbox.i18n.I18nManager
import com.jetbrains.toolbox.i18n.I18nManagerImpl
import com.jetbrains.toolbox.installCommands.InstallCommandFactory
import com.jetbrains.toolbox.installCommands.InstallCommandHandlers
import com.jetbrains.toolbox.integration.InstallationTypeTracker
import com.jetbrains.toolbox.integration.InstallationTypeTrackerImpl
import com.jetbrains.toolbox.integration.LocalDesktopManagerImpl
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.integration.OSIntegrationManagerImpl
import com.jetbrains.toolbox.integration.OSIntegrationManagerLinux
import com.jetbrains.toolbox.integration.OSIntegrationManagerMac
import com.jetbrains.toolbox.integration.OSIntegrationManagerWindows
import com.jetbrains.toolbox.integration.UrlHandler
import com.jetbrains.toolbox.integration.UrlHandlerImpl
import com.jetbrains.toolbox.intellij.IntelliJDefaultDirectoryProvider
import com.jetbrains.toolbox.intellij.IntelliJSplitModeHelper
import com.jetbrains.toolbox.intellij.IntellijDirectoriesPathResolver
import com.jetbrains.toolbox.intellij.IntellijPreferenceManager
import com.jetbrains.toolbox.intellij.JavaPreferences
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsManager
import com.jetbrains.toolbox.interop.PlistResolver
import com.jetbrains.toolbox.interop.ProcessRunner
import com.jetbrains.toolbox.interop.Win32Integration
import com.jetbrains.toolbox.jbclient.ClientBuildInfoProvider
import com.jetbrains.toolbox.jbclient.ClientInstallPathProvider
import com.jetbrains.toolbox.lifecycle.AppLifecycleTracker
import com.jetbrains.toolbox.lifecycle.AppLifecycleTrackerImpl
import com.jetbrains.toolbox.manager.CacheManagerFactory
import com.jetbrains.toolbox.manager.EndUserAgreementManager
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.manager.tool.ToolCleanupManager
import com.jetbrains.toolbox.manager.tool.ToolInstanceHelper
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.manager.tool.ToolManagerProvider
import com.jetbrains.toolbox.managers.ApplyingConfiguratorStateWorker
import com.jetbrains.toolbox.managers.BackupVerificationStateWorker
import com.jetbrains.toolbox.managers.RestartDuringUpdateDisabler
import com.jetbrains.toolbox.subscriptions.AutoUpdateToolsAppSettingSubscription
import com.jetbrains.toolbox.managers.CacheManagerFactoryImpl
import com.jetbrains.toolbox.managers.CancelingInstantUpdateStateWorker
import com.jetbrains.toolbox.managers.CancellingPendingUpdateStateWorker
import com.jetbrains.toolbox.managers.CheckingForUpdatesStateWorker
import com.jetbrains.toolbox.managers.CheckingInstantUpdateEligibilityStateWorker
import com.jetbrains.toolbox.managers.ConfigurationPendingStateWorker
import com.jetbrains.toolbox.managers.ConfiguringAfterInstallStateWorker
import com.jetbrains.toolbox.managers.ConfiguringAfterUpdateStateWorker
import com.jetbrains.toolbox.managers.ConfiguringForInstantUpdateStateWorker
import com.jetbrains.toolbox.managers.DownloadStateWorker
import com.jetbrains.toolbox.managers.IdleStateWorker
import com.jetbrains.toolbox.managers.InstallingStateWorker
import com.jetbrains.toolbox.managers.PatchDownloadStateWorker
import com.jetbrains.toolbox.managers.PatchVerificationStateWorker
import com.jetbrains.toolbox.managers.PatchingStateWorker
import com.jetbrains.toolbox.managers.PendingInstantUpdateStateWorker
import com.jetbrains.toolbox.managers.PerformingInstantUpdateStateWorker
import com.jetbrains.toolbox.managers.PreinstallingStateWorker
import com.jetbrains.toolbox.managers.PrepareInstallationStateWorker
import com.jetbrains.toolbox.managers.PrepareInstallationWithoutFeedStateWorker
import com.jetbrains.toolbox.managers.PreparingForInstantUpdateStateWorker
import com.jetbrains.toolbox.managers.RefreshStateWorker
import com.jetbrains.toolbox.managers.RefreshingPendingSelfUpdateStateWorker
import com.jetbrains.toolbox.managers.RefreshingPendingToolUpdateStateWorker
import com.jetbrains.toolbox.managers.ResettingSettingsStateWorker
import com.jetbrains.toolbox.managers.SelfUpdatePendingStateWorker
import com.jetbrains.toolbox.managers.SelfUpdateStateWorker
import com.jetbrains.toolbox.managers.ToolCleanupManagerImpl
import com.jetbrains.toolbox.managers.ToolInstanceHelperImpl
import com.jetbrains.toolbox.managers.ToolManagerImpl
import com.jetbrains.toolbox.managers.ToolStopHelper
import com.jetbrains.toolbox.managers.ToolsVersionRefresher
import com.jetbrains.toolbox.managers.UninstallStateWorker
import com.jetbrains.toolbox.managers.UnpackStateWorker
import com.jetbrains.toolbox.managers.UpdateFailedStateWorker
import com.jetbrains.toolbox.managers.UpdatePendingStateWorker
import com.jetbrains.toolbox.managers.VerificationStateWorker
import com.jetbrains.toolbox.managers.product.IntelliJToolProductHandler
import com.jetbrains.toolbox.managers.product.ToolProductHandler
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.packageextractor.PackageExtractor
import com.jetbrains.toolbox.platform.backgroundTaskScheduler.BackgroundTaskScheduler
import com.jetbrains.toolbox.platform.image.internal.ImageCache
import com.jetbrains.toolbox.platform.tools.BuildMapper
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.StorageManager
import com.jetbrains.toolbox.shell.ShellEnvironment
import com.jetbrains.toolbox.shell.ShellLaunchersToolExtensionFactory
import com.jetbrains.toolbox.theme.ThemeManager
import com.jetbrains.toolbox.tools.ApplicationInfoService
import com.jetbrains.toolbox.tools.ChannelStateWorker
import com.jetbrains.toolbox.tools.ChannelStateWorkers
import com.jetbrains.toolbox.tools.DefaultDeserializer
import com.jetbrains.toolbox.tools.LicenseAgreementManager
import com.jetbrains.toolbox.tools.ToolProcessManagerProvider
import com.jetbrains.toolbox.tools.ToolUninstaller
import com.jetbrains.toolbox.tools.launcher.ProcessLauncher
import com.jetbrains.toolbox.tools.launcher.ToolLauncher
import com.jetbrains.toolbox.tools.model.ChannelExtension
import com.jetbrains.toolbox.tools.model.ExtensionRegistrar
import com.jetbrains.toolbox.tools.model.ExternalInstaller
import com.jetbrains.toolbox.tools.model.ExternalUninstaller
import com.jetbrains.toolbox.tools.model.ResetToolSettingsHandler
import com.jetbrains.toolbox.tools.model.ToolConfigurator
import com.jetbrains.toolbox.tools.model.ToolExtension
import com.jetbrains.toolbox.tools.model.ToolInstallConfigurator
import com.jetbrains.toolbox.tools.model.ToolPostInstaller
import com.jetbrains.toolbox.tools.model.ToolRefreshHandler
import com.jetbrains.toolbox.tools.model.ToolUninstallHandler
import com.jetbrains.toolbox.tools.model.ToolUpdate
import com.jetbrains.toolbox.tools.model.ToolUpdateConfigurator
import com.jetbrains.toolbox.tools.provider.AvailableToolsFacade
import com.jetbrains.toolbox.tools.provider.LocalToolPathManager
import com.jetbrains.toolbox.tools.provider.LocalToolScanner
import com.jetbrains.toolbox.tools.provider.ProductLicenseProvider
import com.jetbrains.toolbox.tools.recovery.InstallationProgressTracker
import com.jetbrains.toolbox.validation.validatedAndSorted
import kotlin.coroutines.CoroutineContext
import kotlin.time.Clock
import kotlin.time.TimeSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.modules.polymorphic
import okio.FileSystem
import okio.Path
import org.koin.core.module.Module
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.StringQualifier
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope
import org.koin.dsl.bind
import org.koin.dsl.binds
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.manager.ServiceManager
import com.jetbrains.toolbox.manager.ToolboxVersionUpdateDialogPresenter
import com.jetbrains.toolbox.api.core.os.LocalDesktopManager
import com.jetbrains.toolbox.managers.ServiceManagerImpl
import org.koin.core.qualifier.qualifier
import org.koin.dsl.module

/**
 * One qualifier object serves both sides: the offline config `Path` is registered under it, and
 * `provideOfflineModeManager` reads it back under it. Without a qualifier, that `Path` would clash
 * with the other `Path` definitions such as the one named "log".
 */
private val offlineModeConfig: StringQualifier = named("offlineModeConfig")

/**
 * Every definition here is a plain `single`, so no object is built until something first asks for
 * it. After that, each lookup returns the same instance.
 */
private fun lazyCoreModuleDeclarations(module: Module) {
  with(module) {
    // The definition's main key is the concrete class, and `bind` adds the interface as a second
    // key. Asking for `LocalDesktopManagerImpl` or for `LocalDesktopManager` therefore returns one
    // shared object.
    single<LocalDesktopManagerImpl> { localDesktopManagerDefinition(this, it) } bind LocalDesktopManager::class
    single<UrlHandler> { urlHandlerDefinition(this, it) }
    single<ExitTrigger> { exitTriggerDefinition(this, it) }
    // Resolved from `Os.current` once, so every consumer that asks for `Os` sees the same value
    // that the OS integration module switches on.
    single<Os> { Os.current }
    single<ApplicationsRefresher> { createApplicationsRefresher(this, it) }
    single<ExeIconProvider> { createExeIconProvider(this, it) }
    single<EndUserAgreementManager> { createEndUserAgreementManager(this, it) }
    // Consumers may ask for `StatisticsManager` or for `StatisticsManagerImpl`; both lookups give
    // the one instance.
    single<StatisticsManagerImpl> { createStatisticsManager(this, it) } bind StatisticsManager::class
    single<FeatureUsageLogger> { createFeatureUsageLogger(this, it) }
    single<JetBrainsAnalytics> { createJetBrainsAnalytics(this, it) }
    single<FusAssistantProviderImpl> { createFusAssistantProvider(this, it) } bind FusAssistantProvider::class
    single<IntellijPreferenceManager> { createIntellijPreferenceManager(this, it) }
    single<Notifications> { createNotifications(this, it) }
    single<SignatureManager> { createSignatureManager(this, it) }
    single<RemoteOs> { createRemoteOs(this, it) }
    // The monotonic time source is an object, so this definition and its second key both return
    // that object.
    single<TimeSource.Monotonic> { createMonotonicTimeSource(this, it) } bind TimeSource.WithComparableMarks::class
    // `binds` adds two more keys. Asking for `I18nManagerImpl`, `I18n` or `I18nManager` yields the
    // same manager.
    single<I18nManagerImpl> { createI18nManager(this, it) } binds arrayOf(I18n::class, I18nManager::class)
    // The constructor's parameter types drive each `get()`. The first argument uses `getAll()`, so
    // it receives every definition bound to that parameter's type, or an empty list when there is
    // none.
    single<ServiceManager> { ServiceManagerImpl(getAll(), get(), get(), get(), get(), get()) }
    single<CacheManagerFactory> { createCacheManagerFactory(this, it) }
    single<FileUtils> { createFileUtils(this, it) }
    single<WorkingCopyManagerImpl> { createWorkingCopyManager(this, it) } bind WorkingCopyManager::class
    single<StorageUtils> { createStorageUtils(this, it) }
    single<UIGlobalStateManager> { createUIGlobalStateManager(this, it) } bind UIGlobalState::class
    single<HostResolver> { createHostResolver(this, it) }
    // Only lookups that pass `named("channelSerializers")` find this module. An unqualified
    // `get<SerializersModule>()` does not match it.
    single<SerializersModule>(named("channelSerializers")) { createSerializersModule(this, it) }
    // Because of this `bind`, the handler is one of the entries that
    // `getAll<ToolProductHandler>()` returns in `createToolInstanceHelper`.
    single<IntelliJToolProductHandler> { createIntelliJToolProductHandler(this, it) } bind ToolProductHandler::class
    single<ToolInstanceHelper> { createToolInstanceHelper(this, it) }
    single<ToolStopHelper> { toolStopHelper(it) }
    single<SystemInfoProvider> { systemInfoProvider(it) }
    single<ChangeOptionsCalculator> { changeOptionsCalculator(it) }
    single<ToolManager> { provideToolManager(this, it) }
    single<AppRestartInhibitor> { provideAppRestartInhibitor(this, it) }
    single<ToolManagerProvider> { provideToolManagerProvider(this, it) }
    single<ToolCleanupManager> { provideToolCleanupManager(this, it) }
    single<ToolboxVersionUpdateDialogManager> { provideToolboxVersionUpdateDialogManager(this, it) } bind ToolboxVersionUpdateDialogPresenter::class
    // Without an explicit type argument, the definition's key is the inferred class
    // `UILicenseAgreementManager`.
    single { UILicenseAgreementManager(get(), get()) }
    single<InstallCommandFactory> { provideInstallCommandFactory(this, it) }
    single<InstallCommandHandlers> { provideInstallCommandHandlers(this, it) }
    single<AppLifecycleTracker> { provideAppLifecycleTracker(this, it) }
    single<LocalLogCollector> { provideLocalLogCollector(this, it) }
    // This is registered under the `offlineModeConfig` qualifier, so a plain `get<Path>()` does
    // not match this definition.
    single<Path>(offlineModeConfig) { provideOfflineConfigPath(this, it) }
    single<OfflineModeManager> { provideOfflineModeManager(this, it) }

    // The tool state machine's workers: one each, found together through getAll<ChannelStateWorker>().
    single<InstallingStateWorker> { createInstallingStateWorker(this, it) }
    // The worker is created through the unqualified `single` above. This qualified entry then
    // resolves that same object. As a result, `get<InstallingStateWorker>()` and
    // `getAll<ChannelStateWorker>()` both reach one instance instead of two.
    channelStateWorker { getInstallingStateWorker(this, it) }
    channelStateWorker { createIdleStateWorker(this, it) }
    channelStateWorker { createPatchingStateWorker(this, it) }
    channelStateWorker { createSelfUpdateStateWorker(this, it) }
    channelStateWorker { createSelfUpdatePendingStateWorker(this, it) }
    channelStateWorker { createConfiguringAfterInstallStateWorker(this, it) }
    channelStateWorker { createConfiguringAfterUpdateStateWorker(this, it) }
    channelStateWorker { createUpdatePendingStateWorker(this, it) }
    channelStateWorker { createRefreshingPendingSelfUpdateStateWorker(this, it) }
    channelStateWorker { createRefreshingPendingToolUpdateStateWorker(this, it) }
    channelStateWorker { createCancellingPendingUpdateStateWorker(this, it) }
    channelStateWorker { applyingConfiguratorStateWorker(it) }
    channelStateWorker { resettingSettingsStateWorker(it) }
    channelStateWorker { updateFailedStateWorker(it) }
    channelStateWorker { uninstallStateWorker(it) }
    channelStateWorker { configurationPendingStateWorker(it) }
    channelStateWorker { checkingInstantUpdateEligibilityStateWorker(it) }
    channelStateWorker { preparingForInstantUpdateStateWorker(it) }
    channelStateWorker { configuringForInstantUpdateStateWorker(it) }
    channelStateWorker { pendingInstantUpdateStateWorker(it) }
    channelStateWorker { performingInstantUpdateStateWorker(it) }
    channelStateWorker { cancelingInstantUpdateStateWorker(it) }
    channelStateWorker { createCheckingForUpdatesStateWorker(it) }
    channelStateWorker { createRefreshStateWorker(it) }
    channelStateWorker { createDownloadStateWorker(it) }
    channelStateWorker { createPreinstallingStateWorker(it) }
    channelStateWorker { createPrepareInstallationStateWorker(it) }
    channelStateWorker { createPrepareInstallationWithoutFeedStateWorker(it) }
    channelStateWorker { createPatchDownloadStateWorker(it) }
    channelStateWorker { createUnpackStateWorker(it) }
    channelStateWorker { createVerificationStateWorker(it) }
    channelStateWorker { createPatchVerificationStateWorker(it) }
    channelStateWorker { createBackupVerificationStateWorker(it) }
    // Collects every worker registered through `channelStateWorker` into one container. Workers
    // added with a plain `single` and no `bind` would not appear here.
    single<ChannelStateWorkers> { channelStateWorkers(it) }
  }
}

/** Registers a worker of the tool state machine under its own type, for getAll<ChannelStateWorker>(). */
private inline fun <reified T : ChannelStateWorker<*>> Module.channelStateWorker(noinline create: Scope.(ParametersHolder) -> T) {
  // A type qualifier gives each worker its own key. Workers can then share the
  // `ChannelStateWorker` binding without one definition overriding another. For
  // `InstallingStateWorker`, the qualifier also keeps this entry apart from the unqualified
  // definition of the same class.
  single<T>(qualifier<T>()) { create(it) } bind ChannelStateWorker::class
}

/**
 * Definitions marked `createdAtStart` are built when Koin starts rather than on first request.
 * Building one also builds whatever it asks for, such as the `ToolManager`.
 */
private fun eagerCoreModuleDeclarations(module: Module) {
  with(module) {
    // Built at start so that a refresh the user asks for (check for updates) shows its progress and its failure
    single<ApplicationsRefreshNotificationPresenter>(createdAtStart = true) {
      // The fourth argument's type comes from the presenter's constructor. The remaining arguments
      // are fixed to the named singletons.
      ApplicationsRefreshNotificationPresenter(get<ApplicationsRefresher>(), get<SettingsManager>(), get<ToolManager>(), get(), get<I18n>())
    }
    // Built at start so that the tools follow the "update all automatically" setting, and a restart waits for updates
    single<AutoUpdateToolsAppSettingSubscription>(createdAtStart = true) {
      AutoUpdateToolsAppSettingSubscription(settings = get<SettingsManager>().settings, toolManager = get<ToolManager>())
    }
    // Created at start so it is active from launch, even though no other component asks for it. It
    // shares the `AppRestartInhibitor` singleton with the idle and pending self-update workers.
    single<RestartDuringUpdateDisabler>(createdAtStart = true) {
      RestartDuringUpdateDisabler(toolManager = get<ToolManager>(), restartInhibitor = get<AppRestartInhibitor>(), coroutineScope = get())
    }
  }
}

private fun coreModuleDeclarations(module: Module) {
  with(module) {
  }
}

/**
 * The module is public, so callers can load it separately; it is also part of `coreModule`. The OS
 * branch is chosen once, when the manager is first requested.
 */
val osIntegrationManagerModule = module {
  single<InstallationTypeTrackerImpl> {
    InstallationTypeTrackerImpl(get(), get(), get())
  } bind InstallationTypeTracker::class

  single<OSIntegrationManagerImpl> {
    // The log directory comes from the definition named "log". This branch passes it explicitly,
    // while every other argument is matched by type.
    val logPath = get<Path>(named("log"))

    // As an expression without `else`, this `when` only compiles if Windows, Linux and Mac cover
    // every `Os` value. The chosen object is then stored under `OSIntegrationManagerImpl` and
    // `OSIntegrationManager`.
    when (Os.current) {
      Os.Windows -> {
        OSIntegrationManagerWindows(get(), get(), get(), logPath, get(), get(), get())
      }
      Os.Linux -> {
        // Only the Linux manager needs the two extra named dependencies. Each is resolved by its
        // own name.
        OSIntegrationManagerLinux(
          get(),
          get(),
          get(),
          logPath,
          get(),
          get(),
          get(),
          get(named("updateIconCache")),
          get(named("updateMimeTypesCacheDb")),
          get(),
          get()
        )
      }
      Os.Mac -> {
        OSIntegrationManagerMac(get(), get(), get(), logPath, get(), get())
      }
    }
  } bind OSIntegrationManager::class
}

/**
 * Keeping the lazy and eager declarations in separate modules lets `coreModule` include both while
 * each keeps its own creation policy.
 */
private val lazyCoreModule = module { lazyCoreModuleDeclarations(this) }

private val eagerCoreModule = module { eagerCoreModuleDeclarations(this) }

/**
 * Loading this one module pulls in the lazy singletons, the start-time listeners and the OS
 * integration manager.
 */
val coreModule = module {
  includes(lazyCoreModule, eagerCoreModule, osIntegrationManagerModule)
  coreModuleDeclarations(this)
}

/**
 * The `UrlHandler` it receives was itself built from the `OSIntegrationManagerImpl`. Both
 * arguments therefore lead back to the same OS integration singleton.
 */
private fun localDesktopManagerDefinition(scope: Scope, parameters: ParametersHolder): LocalDesktopManagerImpl {
  return LocalDesktopManagerImpl(
    scope.get<OSIntegrationManager>(),
    scope.get<UrlHandler>()
  )
}

private fun urlHandlerDefinition(scope: Scope, parameters: ParametersHolder): UrlHandler {
  // This asks for the concrete class. That works because the OS integration definition is keyed by
  // `OSIntegrationManagerImpl` first.
  return UrlHandlerImpl(
    scope.get<OSIntegrationManagerImpl>()
  )
}

private fun exitTriggerDefinition(scope: Scope, parameters: ParametersHolder): ExitTrigger {
  // The second argument is taken from the definition named "raw". The first is matched by the
  // constructor's parameter type.
  return ExitTriggerImpl(scope.get(), scope.get(named("raw")))
}

// Factories the Koin core module definitions use to build the state workers from the scope.

private fun createPatchingStateWorker(scope: Scope, params: ParametersHolder): PatchingStateWorker {
    val fileSystem: FileSystem = scope.get()
    val fileUtils: FileUtils = scope.get()
    val shellEnvironment: ShellEnvironment = scope.get()
    val processRunner: ProcessRunner = scope.get()
    return PatchingStateWorker(fileSystem, fileUtils, shellEnvironment, processRunner)
}

/**
 * Each `getAll` list holds every registered implementation and is empty when there is none. The
 * worker receives the settings `StateFlow` itself, so it reads current values rather than a copy
 * taken here.
 */
private fun createInstallingStateWorker(scope: Scope, params: ParametersHolder): InstallingStateWorker {
    val toolUninstaller: ToolUninstaller = scope.get()
    val toolScanner: LocalToolScanner = scope.get()
    val toolInstanceHelper: ToolInstanceHelper = scope.get()
    val toolPostInstallers: List<ToolPostInstaller> = scope.getAll()
    val externalInstallers: List<ExternalInstaller> = scope.getAll()
    val externalUninstallers: List<ExternalUninstaller> = scope.getAll()
    val fileSystem: FileSystem = scope.get()
    val clock: Clock = scope.get()
    val os: Os = scope.get()
    val settings: StateFlow<SelfSettings> = scope.get<SettingsManager>().settings
    val buildMapper = scope.get<BuildMapper>()
    return InstallingStateWorker(
        toolUninstaller,
        toolScanner,
        toolInstanceHelper,
        toolPostInstallers,
        externalInstallers,
        externalUninstallers,
        fileSystem,
        clock,
        os,
        settings,
        buildMapper,
        scope.get<InstallationProgressTracker.Factory>(),
    )
}

/**
 * Returns the unqualified singleton, so the qualified worker entry shares that instance.
 */
private fun getInstallingStateWorker(scope: Scope, params: ParametersHolder): InstallingStateWorker {
    return scope.get<InstallingStateWorker>()
}

/**
 * `getOrNull` yields null when no `PlistResolver` is registered in the scope. The worker is still
 * built in that case. The other dependencies are required, and a missing one makes the lookup
 * throw.
 */
private fun createSelfUpdateStateWorker(scope: Scope, params: ParametersHolder): SelfUpdateStateWorker {
    val commandLine: CommandLine = scope.get()
    val fileSystem: FileSystem = scope.get()
    val processLauncher: ProcessLauncher = scope.get()
    val windowManager: WindowManager = scope.get()
    val os: Os = scope.get()
    val exitTrigger: ExitTrigger = scope.get()
    val osIntegrationManager: OSIntegrationManager = scope.get()
    
    return SelfUpdateStateWorker(
        commandLine,
        fileSystem,
        processLauncher,
        windowManager,
        os,
        exitTrigger,
        osIntegrationManager,
        scope.getOrNull<PlistResolver>(),
    )
}

private fun createSelfUpdatePendingStateWorker(scope: Scope, params: ParametersHolder): SelfUpdatePendingStateWorker {
    val backgroundTaskScheduler: BackgroundTaskScheduler = scope.get()
    val appRestartInhibitor: AppRestartInhibitor = scope.get()
    val applicationBackgroundState: ApplicationBackgroundState = scope.get()
    
    return SelfUpdatePendingStateWorker(
        backgroundTaskScheduler,
        appRestartInhibitor,
        applicationBackgroundState,
    )
}

/**
 * `filterIsInstance` keeps only the configurators that implement the install interface. For
 * example, if three configurators are registered and two implement `ToolInstallConfigurator`, the
 * worker gets those two.
 */
private fun createConfiguringAfterInstallStateWorker(scope: Scope, params: ParametersHolder): ConfiguringAfterInstallStateWorker {
    return ConfiguringAfterInstallStateWorker(
        scope.getAll<ToolConfigurator>().filterIsInstance<ToolInstallConfigurator>()
    )
}

/**
 * The same filtering is applied for update configurators. A configurator that implements both
 * interfaces reaches the install worker and this one.
 */
private fun createConfiguringAfterUpdateStateWorker(scope: Scope, params: ParametersHolder): ConfiguringAfterUpdateStateWorker {
    return ConfiguringAfterUpdateStateWorker(
        scope.getAll<ToolConfigurator>().filterIsInstance<ToolUpdateConfigurator>()
    )
}

private fun createUpdatePendingStateWorker(scope: Scope, params: ParametersHolder): UpdatePendingStateWorker {
    val toolUninstaller: ToolUninstaller = scope.get()
    val toolProcessManagerProvider: ToolProcessManagerProvider = scope.get()
    val toolStopHelper: ToolStopHelper = scope.get()

    return UpdatePendingStateWorker(
        toolUninstaller,
        toolProcessManagerProvider,
        toolStopHelper,
    )
}

/**
 * Both refreshing workers get the one `ChangeOptionsCalculator` singleton, so they share its
 * state.
 */
private fun createRefreshingPendingSelfUpdateStateWorker(scope: Scope, params: ParametersHolder): RefreshingPendingSelfUpdateStateWorker {
    return RefreshingPendingSelfUpdateStateWorker(scope.get<ChangeOptionsCalculator>())
}

private fun createRefreshingPendingToolUpdateStateWorker(scope: Scope, params: ParametersHolder): RefreshingPendingToolUpdateStateWorker {
    return RefreshingPendingToolUpdateStateWorker(scope.get<ChangeOptionsCalculator>())
}

/**
 * This is the only dependency this worker needs, so nothing else is resolved for it.
 */
private fun createCancellingPendingUpdateStateWorker(scope: Scope, params: ParametersHolder): CancellingPendingUpdateStateWorker {
    return CancellingPendingUpdateStateWorker(scope.get<FileSystem>())
}

// This excerpt holds the Koin definitions of the core module that build the
// channel state workers, the stop helper, the system info provider and
// the change options calculator. Each function resolves its dependencies from
// the given scope and returns the constructed object.

private fun Scope.applyingConfiguratorStateWorker(params: ParametersHolder): ApplyingConfiguratorStateWorker =
    ApplyingConfiguratorStateWorker()

/**
 * Receives every registered reset handler, in registration order, or an empty list when there is
 * none.
 */
private fun Scope.resettingSettingsStateWorker(params: ParametersHolder): ResettingSettingsStateWorker =
    ResettingSettingsStateWorker(getAll<ResetToolSettingsHandler>())

/**
 * Passing the `StateFlow` lets the worker observe settings changes after it has been built.
 */
private fun Scope.updateFailedStateWorker(params: ParametersHolder): UpdateFailedStateWorker =
    UpdateFailedStateWorker(get<SettingsManager>().settings, get<Clock>())

/**
 * The two handler lists may be empty. The `ToolUninstaller` is required.
 */
private fun Scope.uninstallStateWorker(params: ParametersHolder): UninstallStateWorker =
    UninstallStateWorker(
        getAll<ToolUninstallHandler>(),
        getAll<ExternalUninstaller>(),
        get<ToolUninstaller>()
    )

private fun Scope.configurationPendingStateWorker(params: ParametersHolder): ConfigurationPendingStateWorker =
    ConfigurationPendingStateWorker(get<ToolStopHelper>())

/**
 * Gets the `ToolManager` through the provider rather than directly, so the lookup happens when the
 * provider is called.
 */
private fun Scope.checkingInstantUpdateEligibilityStateWorker(params: ParametersHolder): CheckingInstantUpdateEligibilityStateWorker =
    CheckingInstantUpdateEligibilityStateWorker(
        get<SettingsManager>().settings,
        get<ToolManagerProvider>(),
        get<IntellijDirectoriesPathResolver>(),
        get<LocalToolScanner>(),
        get<ToolInstanceHelper>()
    )

/**
 * The post-installers here are the same singletons that `InstallingStateWorker` receives.
 */
private fun Scope.preparingForInstantUpdateStateWorker(params: ParametersHolder): PreparingForInstantUpdateStateWorker =
    PreparingForInstantUpdateStateWorker(
        get<VmOptionsManager>(),
        get<IntellijDirectoriesPathResolver>(),
        get<WorkingCopyManager>(),
        get<FileSystem>(),
        getAll<ToolPostInstaller>()
    )

// Only the configurators that also support instant updates are passed on.
private fun Scope.configuringForInstantUpdateStateWorker(params: ParametersHolder): ConfiguringForInstantUpdateStateWorker =
    ConfiguringForInstantUpdateStateWorker(getAll<ToolConfigurator>().filterIsInstance<ToolUpdateConfigurator>())

/**
 * Takes the same three dependencies, in the same order, as `UpdatePendingStateWorker`.
 */
private fun Scope.pendingInstantUpdateStateWorker(params: ParametersHolder): PendingInstantUpdateStateWorker =
    PendingInstantUpdateStateWorker(
        get<ToolUninstaller>(),
        get<ToolProcessManagerProvider>(),
        get<ToolStopHelper>()
    )

/**
 * The worker receives the shared application `CoroutineScope`, so work it launches there is tied
 * to that scope rather than to the worker.
 */
private fun Scope.performingInstantUpdateStateWorker(params: ParametersHolder): PerformingInstantUpdateStateWorker =
    PerformingInstantUpdateStateWorker(
        get<WorkingCopyManager>(),
        get<SettingsManager>().settings,
        get<Clock>(),
        get<CoroutineScope>()
    )

/**
 * Shares the `WorkingCopyManager` singleton with the preparing and performing instant-update
 * workers.
 */
private fun Scope.cancelingInstantUpdateStateWorker(params: ParametersHolder): CancelingInstantUpdateStateWorker =
    CancelingInstantUpdateStateWorker(get<WorkingCopyManager>())

/**
 * The refresher is created inside `lazy`, so `get<ToolManager>()` runs only when the refresher is
 * first used, not when this container is built. The cast works because `provideToolManager`
 * returns a `ToolManagerImpl`.
 */
private fun Scope.channelStateWorkers(params: ParametersHolder): ChannelStateWorkers =
    ChannelStateWorkers(getAll<ChannelStateWorker<*>>(), lazy { ToolsVersionRefresher(get<ToolManager>() as ToolManagerImpl) })

/**
 * Registered once and then handed to the update-pending, configuration-pending and
 * instant-update-pending workers.
 */
private fun Scope.toolStopHelper(params: ParametersHolder): ToolStopHelper =
    ToolStopHelper(get<ToolUninstaller>(), get<ToolProcessManagerProvider>())

private fun Scope.systemInfoProvider(params: ParametersHolder): SystemInfoProvider =
    SystemInfoProviderImpl()

// The patch setting is read lazily so that later settings changes are seen.
private fun Scope.changeOptionsCalculator(params: ParametersHolder): ChangeOptionsCalculator =
    ChangeOptionsCalculator(
        get<AvailableToolsFacade>(),
        get<EnvironmentDescriptorProvider>(),
        { get<SettingsManager>().settings.value.advanced.allowPatches },
        get<Clock>(),
        get<FileSystem>()
    )

// Definitions of the core Koin module.

private fun createApplicationsRefresher(scope: Scope, parametersHolder: ParametersHolder): ApplicationsRefresher {
    // The third argument is a lambda, so the refresh steps are collected from the scope each time
    // the refresher calls it rather than once at construction. A step registered later is still
    // found.
    return ApplicationsRefresherImpl(scope.get<StorageManager>(), scope.get<Clock>(), {
        scope.getAll<ApplicationsRefreshStep>().validatedAndSorted()
    }, scope.get<CoroutineScope>(), scope.get<IDESMetrics>() )
}

private fun createExeIconProvider(scope: Scope, parametersHolder: ParametersHolder): ExeIconProvider {
    return ExeIconProviderImpl(scope.get<ImageCache>())
}

private fun createEndUserAgreementManager(scope: Scope, parametersHolder: ParametersHolder): EndUserAgreementManager {
    // `JavaPreferences` is passed as the object itself, not resolved from the scope.
    return EndUserAgreementManagerImpl(scope.get<EuaConfig>(), JavaPreferences)
}

private fun createStatisticsManager(scope: Scope, parametersHolder: ParametersHolder): StatisticsManagerImpl {
    // The arguments are positional. Each `get` type must match the `StatisticsManagerImpl`
    // parameter in the same position.
    return StatisticsManagerImpl(
        scope.get<OSIntegrationManager>(),
        scope.get<SettingsManager>(),
        scope.get<DiskUsageManager>(),
        // resolved lazily on first use
        scope.inject(),
        scope.get<ToolLauncher>(),
        scope.get<JetBrainsAnalytics>(),
        scope.get<BackgroundTaskScheduler>(),
        scope.get<ExitTrigger>(),
        scope.get<CoroutineScope>()
    )
}

private fun createFeatureUsageLogger(scope: Scope, parametersHolder: ParametersHolder): FeatureUsageLogger {
    // The logger is the one owned by the analytics singleton. The first request for a
    // `FeatureUsageLogger` therefore builds `JetBrainsAnalytics` and its dependencies.
    return scope.get<JetBrainsAnalytics>().logger
}

private fun createJetBrainsAnalytics(scope: Scope, parametersHolder: ParametersHolder): JetBrainsAnalytics {
    // Both log files are kept in the same `statistics` directory under the data location:
    // `events.log` and `sent-events.log`.
    val statisticsLocation: Path = scope.get<WellKnownPaths>().toolboxDataLocation.resolve("statistics")
    return JetBrainsAnalyticsImpl(
        deviceId = deviceId(),
        logFile = statisticsLocation.resolve("events.log"),
        sentEventsFile = statisticsLocation.resolve("sent-events.log"),
        settingsManager = scope.get<SettingsManager>(),
        downloadManager = scope.get<DownloadManager>(),
        storageManager = scope.get<StorageManager>(),
        themeManager = scope.get<ThemeManager>(),
        performanceMetrics = null,
        intelliJSplitModeHelper = scope.get<IntelliJSplitModeHelper>(),
        keychain = scope.get<Keychain>(),
        fileSystem = scope.get<FileSystem>(),
        os = scope.get<Os>(),
        fusAssistantProviders = scope.getAll<FusAssistantProvider>(),
        productLicenseProvider = scope.get<ProductLicenseProvider>(),
        coroutineScope = scope.get<CoroutineScope>() 
    )
}

private fun createFusAssistantProvider(scope: Scope, parametersHolder: ParametersHolder): FusAssistantProviderImpl {
    return FusAssistantProviderImpl(deviceId(), scope.get<DownloadManager>(), scope.get<SettingsManager>())
}

private fun createIntellijPreferenceManager(scope: Scope, parametersHolder: ParametersHolder): IntellijPreferenceManager {
    return IntellijPreferenceManager(scope.get<CoroutineScope>())
}

private fun createNotifications(scope: Scope, parametersHolder: ParametersHolder): Notifications {
    // Notifications get the coroutine context registered under the name "rhizome", not the default
    // `CoroutineScope`.
    return NotificationsImpl(scope.get<CoroutineContext>(named("rhizome")))
}

private fun createSignatureManager(scope: Scope, parametersHolder: ParametersHolder): SignatureManager {
    return SignatureManager()
}

private fun createRemoteOs(scope: Scope, parametersHolder: ParametersHolder): RemoteOs {
    // Maps the local OS to the feed's OS value. For example, `Os.Mac` becomes `RemoteOs.MacOs`,
    // and any new `Os` value stops this `when` from compiling until it is mapped.
    return when (scope.get<Os>()) {
        Os.Windows -> RemoteOs.Windows
        Os.Linux -> RemoteOs.Linux
        Os.Mac -> RemoteOs.MacOs
    }
}

private fun createMonotonicTimeSource(scope: Scope, parametersHolder: ParametersHolder): TimeSource.Monotonic {
    // Returns the standard monotonic time source itself. Every consumer therefore measures against
    // the same clock.
    return TimeSource.Monotonic
}

private fun createI18nManager(scope: Scope, parametersHolder: ParametersHolder): I18nManagerImpl {
    return I18nManagerImpl(scope.get<SettingsManager>(), scope.get<CoroutineScope>())
}

private fun createCacheManagerFactory(scope: Scope, params: ParametersHolder): CacheManagerFactory = CacheManagerFactoryImpl(
    fileSystem = scope.get<FileSystem>(),
    imageCache = scope.get<ImageCache>(),
    wellKnownPaths = scope.get<WellKnownPaths>(),
    coroutineScope = scope.get<CoroutineScope>()
)

private fun createFileUtils(scope: Scope, params: ParametersHolder): FileUtils {
    val wellKnownPaths = scope.get<WellKnownPaths>()
    // Temporary files go under `<cache location>/temp`. `toNioPath()` converts the okio `Path`
    // because this constructor takes a `java.nio` path.
    return FileUtilsImpl(wellKnownPaths.toolboxCacheLocation.resolve("temp").toNioPath(), scope.get<CoroutineScope>())
}

private fun createWorkingCopyManager(scope: Scope, params: ParametersHolder): WorkingCopyManagerImpl = WorkingCopyManagerImpl(
    cacheManager = scope.get<CacheManagerFactory>().create("working_copies.json", ListSerializer(WorkingCopy.serializer()), emptyList()),
    fileSystem = scope.get<FileSystem>(),
    coroutineScope = scope.get<CoroutineScope>()
)

private fun createStorageUtils(scope: Scope, params: ParametersHolder): StorageUtils = StorageUtilsImpl()

private fun createUIGlobalStateManager(scope: Scope, params: ParametersHolder): UIGlobalStateManager = UIGlobalStateManager()

private fun createHostResolver(scope: Scope, params: ParametersHolder): HostResolver = HostResolver()

private fun createSerializersModule(scope: Scope, params: ParametersHolder): SerializersModule = SerializersModule {
    // The registrars are collected once and reused for both polymorphic hierarchies. Every
    // registrar must therefore already be registered when this module is first requested.
    val registrars = scope.getAll<ExtensionRegistrar>()
    polymorphic(ChannelExtension::class) {
        // Each registrar adds its own channel subclasses. A class name that none of them registers
        // falls through to the default deserializer below.
        registrars.forEach { registrar ->
            registrar.registerChannelSerializer(this)
        }
        // For any unregistered class name, kotlinx.serialization calls this fallback. The fallback
        // ignores the name and returns the single strategy registered under
        // `DefaultDeserializer.Extension`.
        defaultDeserializer { scope.get<DeserializationStrategy<ChannelExtension>>(named(DefaultDeserializer.Extension)) }
    }
    polymorphic(ToolExtension::class) {
        registrars.forEach { registrar ->
            registrar.registerToolSerializer(this)
        }
        // Tool extensions use the same fallback key, with a strategy typed for `ToolExtension`.
        defaultDeserializer { scope.get<DeserializationStrategy<ToolExtension>>(named(DefaultDeserializer.Extension)) }
    }
    // `ToolUpdate` lists exactly two subclasses and has no default. A payload with any other type
    // name therefore fails with a `SerializationException`.
    polymorphic(ToolUpdate::class) {
        subclass(ToolUpdate.Full::class, ToolUpdate.Full.serializer())
        subclass(ToolUpdate.Patches::class, ToolUpdate.Patches.serializer())
    }
}

private fun createIntelliJToolProductHandler(scope: Scope, params: ParametersHolder): IntelliJToolProductHandler = IntelliJToolProductHandler(
    os = scope.get<Os>(),
    intelliJDefaultDirectoryProvider = scope.get<IntelliJDefaultDirectoryProvider>(),
    availableToolsFacade = scope.get<AvailableToolsFacade>()
)

/**
 * `handlers` collects every bound `ToolProductHandler`, so the IntelliJ handler defined above is
 * always among them.
 */
private fun createToolInstanceHelper(scope: Scope, params: ParametersHolder): ToolInstanceHelper = ToolInstanceHelperImpl(
    clock = scope.get<Clock>(),
    os = scope.get<Os>(),
    vmOptionsManager = scope.get<VmOptionsManager>(),
    shellLaunchersExtensionFactory = scope.get<ShellLaunchersToolExtensionFactory>(),
    fileSystem = scope.get<FileSystem>(),
    buildMapper = scope.get<BuildMapper>(),
    applicationInfoService = scope.get<ApplicationInfoService>(),
    handlers = scope.getAll<ToolProductHandler>(),
    availableToolsFacade = scope.get<AvailableToolsFacade>()
)

private fun createIdleStateWorker(scope: Scope, params: ParametersHolder): IdleStateWorker {
    // The inhibitor is resolved once here. The lambda below then reads `restartRequested` at each
    // call, so the worker sees the current value rather than the value at construction.
    val restartInhibitor = scope.get<AppRestartInhibitor>()
    return IdleStateWorker(
        isUnrestrictedConnection = Win32Integration::isUnrestrictedConnection,
        isRestartRequested = { restartInhibitor.restartRequested.value }
    )
}

// Factory functions that build the state workers for the Koin core module,
// each resolving its dependencies from the scope.

private fun Scope.createCheckingForUpdatesStateWorker(it: ParametersHolder): CheckingForUpdatesStateWorker =
    CheckingForUpdatesStateWorker(
        get<RemoteApplicationsAccess>(), get<ChangeOptionsCalculator>(), get<AvailableToolsFacade>()
    )

private fun Scope.createRefreshStateWorker(it: ParametersHolder): RefreshStateWorker =
    RefreshStateWorker(
        getAll<ToolRefreshHandler>(), get<ChangeOptionsCalculator>(), get<FileSystem>()
    )

private fun Scope.createDownloadStateWorker(it: ParametersHolder): DownloadStateWorker = DownloadStateWorker(
    get<DownloadManager>(), get<StorageUtils>(), get<IDESMetrics>(), get<String>(named("deviceId"))
)

private fun Scope.createPreinstallingStateWorker(it: ParametersHolder): PreinstallingStateWorker =
    PreinstallingStateWorker(
        get<LocalToolPathManager>(), get<LocalToolScanner>(), get<ToolInstanceHelper>()
    )

/**
 * The two client providers are optional and become null when no definition exists. The other seven
 * dependencies must be registered.
 */
private fun Scope.createPrepareInstallationStateWorker(it: ParametersHolder): PrepareInstallationStateWorker =
    PrepareInstallationStateWorker(
        get<AvailableToolsFacade>(), getOrNull<ClientBuildInfoProvider>(), getOrNull<ClientInstallPathProvider>(),
        get<SettingsManager>(), get<LocalToolPathManager>(), get<LicenseAgreementManager>(), get<FileSystem>(),
        get<Os>(), get<Clock>()
    )

/**
 * This variant takes neither `AvailableToolsFacade` nor `ClientBuildInfoProvider`. Apart from
 * those, it gets the same dependencies as the feed-based worker.
 */
private fun Scope.createPrepareInstallationWithoutFeedStateWorker(it: ParametersHolder): PrepareInstallationWithoutFeedStateWorker =
    PrepareInstallationWithoutFeedStateWorker(
        getOrNull<ClientInstallPathProvider>(), get<SettingsManager>(), get<LocalToolPathManager>(),
        get<LicenseAgreementManager>(), get<FileSystem>(), get<Os>(), get<Clock>()
    )

private fun Scope.createPatchDownloadStateWorker(it: ParametersHolder): PatchDownloadStateWorker =
    PatchDownloadStateWorker(
        get<DownloadManager>(), get<StorageUtils>()
    )

private fun Scope.createUnpackStateWorker(it: ParametersHolder): UnpackStateWorker = UnpackStateWorker(
    get<FileSystem>(), getAll<PackageExtractor>(), get<FileUtils>()
)

private fun Scope.createVerificationStateWorker(it: ParametersHolder): VerificationStateWorker =
    VerificationStateWorker(
        get<FileSystem>()
    )

private fun Scope.createPatchVerificationStateWorker(it: ParametersHolder): PatchVerificationStateWorker =
    PatchVerificationStateWorker(
        get<FileSystem>()
    )

private fun Scope.createBackupVerificationStateWorker(it: ParametersHolder): BackupVerificationStateWorker =
    BackupVerificationStateWorker(
        get<FileSystem>()
    )


/**
 * Each of the fifteen `get()` calls takes its type from the `ToolManagerImpl` parameter in the
 * same position. Adding or reordering constructor parameters changes what is resolved here without
 * any edit to this function.
 */
private fun provideToolManager(scope: Scope, it: ParametersHolder): ToolManager {
    return ToolManagerImpl(
        scope.get(),
        scope.get(),
        scope.get(),
        scope.get(),
        scope.get(),
        scope.get(),
        scope.get(),
        scope.get(),
        scope.get(),
        scope.get(),
        scope.get(),
        scope.get(),
        scope.get(),
        scope.get(),
        scope.get(),
        // set only for non-snapshot builds started without an install command
        !Build.isSNAPSHOT && scope.get<CommandLine>().installCommand.isNullOrEmpty(),
    )
}

/**
 * This is one instance, shared by the idle worker, the pending self-update worker and
 * `RestartDuringUpdateDisabler`. A restart request made through any of them is seen by the others.
 */
private fun provideAppRestartInhibitor(scope: Scope, it: ParametersHolder): AppRestartInhibitor =
    AppRestartInhibitorImpl()

/**
 * The anonymous provider keeps the scope and resolves `ToolManager` each time it is called.
 * Classes that take the provider can therefore be built before the `ToolManager` exists. Because
 * `ToolManager` is a `single`, every call returns the same instance.
 */
private fun provideToolManagerProvider(scope: Scope, it: ParametersHolder): ToolManagerProvider {
    return object : ToolManagerProvider {
        override fun getToolManager(): ToolManager {
            return scope.get()
        }

    }
}

private fun provideToolCleanupManager(scope: Scope, it: ParametersHolder): ToolCleanupManager {
    // Both arguments are matched by the constructor's parameter types.
    return ToolCleanupManagerImpl(scope.get(), scope.get())
}

private fun provideToolboxVersionUpdateDialogManager(scope: Scope, it: ParametersHolder): ToolboxVersionUpdateDialogManager {
    return ToolboxVersionUpdateDialogManager()
}

private fun provideInstallCommandFactory(scope: Scope, it: ParametersHolder): InstallCommandFactory {
    return InstallCommandFactory()
}

private fun provideInstallCommandHandlers(scope: Scope, it: ParametersHolder): InstallCommandHandlers {
    // The four handlers' dependencies are resolved positionally by type. The types come from the
    // `InstallCommandHandlers` constructor.
    return InstallCommandHandlers(
        scope.get(),
        scope.get(),
        scope.get(),
        scope.get()
    )
}

private fun provideAppLifecycleTracker(scope: Scope, it: ParametersHolder): AppLifecycleTracker {
    return AppLifecycleTrackerImpl(
        scope.get(),
        scope.get(),
    )
}

private fun provideLocalLogCollector(scope: Scope, it: ParametersHolder): LocalLogCollector {
    // The middle argument comes from the definition named "log-dir". The outer two are matched by
    // parameter type.
    return LocalLogCollectorImpl(
        scope.get(),
        scope.get(named("log-dir")),
        scope.get(),
    )
}

private fun provideOfflineConfigPath(scope: Scope, it: ParametersHolder): Path {
    // The offline config lives directly in the data location as `offline_config.json`, next to the
    // `statistics` directory.
    return scope.get<WellKnownPaths>().toolboxDataLocation.resolve("offline_config.json")
}

private fun provideOfflineModeManager(scope: Scope, it: ParametersHolder): OfflineModeManager {
    // The first argument is the offline flag read from the command line. The second is the config
    // path from the `offlineModeConfig` qualifier. The remaining four are matched by parameter
    // type.
    return OfflineModeManagerImpl(
        scope.get<CommandLine>().offlineMode,
        scope.get(offlineModeConfig),
        scope.get(),
        scope.get(),
        scope.get(),
        scope.get(),
    )
}

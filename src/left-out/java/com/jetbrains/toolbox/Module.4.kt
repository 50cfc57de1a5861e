/*
 * Builds the Koin dependency graph for the app's core services: OS integration, localisation, the
 * monotonic clock, analytics and feature-usage logging, file and working-copy helpers, a tool
 * product handler with its serializers, one worker per channel update state, and the managers that
 * drive them. Each `single` is created lazily on first resolution and then shared, and every
 * `get()` resolves by the parameter's declared type or by an explicit qualifier. Declaration order
 * inside a module therefore does not matter, but every requested type must be bound in the loaded
 * modules. The state workers are gathered into the ChannelStateWorkers bundle, ToolManager takes
 * its stateWorkers from the container, and that one ToolManager is then handed to
 * ToolManagerProvider and ToolCleanupManager.
 */
package com.jetbrains.toolbox

import com.jetbrains.fus.reporting.lion3.FeatureUsageLogger
import com.jetbrains.toolbox.api.core.os.LocalDesktopManager
import com.jetbrains.toolbox.feed.RemoteOs
import com.jetbrains.toolbox.feed.SignatureManager
import com.jetbrains.toolbox.filesystem.WorkingCopyManager
import com.jetbrains.toolbox.filesystem.WorkingCopyManagerImpl
import com.jetbrains.toolbox.fus.FeatureStateReporterEntity
import com.jetbrains.toolbox.fus.FusAssistantProvider
import com.jetbrains.toolbox.i18n.I18nManager
import com.jetbrains.toolbox.i18n.I18nManagerImpl
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.installCommands.InstallCommandFactory
import com.jetbrains.toolbox.installCommands.InstallCommandHandlers
import com.jetbrains.toolbox.integration.LocalDesktopManagerImpl
import com.jetbrains.toolbox.integration.UrlHandler
import com.jetbrains.toolbox.intellij.IntellijPreferenceManager
import com.jetbrains.toolbox.io.fileWatcherModule
import com.jetbrains.toolbox.lifecycle.AppLifecycleItemEntity
import com.jetbrains.toolbox.lifecycle.AppLifecycleTracker
import com.jetbrains.toolbox.manager.CacheManagerFactory
import com.jetbrains.toolbox.manager.EndUserAgreementManager
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.manager.ToolboxVersionUpdateDialogPresenter
import com.jetbrains.toolbox.manager.ToolboxVersionUpdateDialogProvider
import com.jetbrains.toolbox.manager.tool.ToolCleanupManager
import com.jetbrains.toolbox.manager.tool.ToolInstanceHelper
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.manager.tool.ToolManagerProvider
import com.jetbrains.toolbox.managers.ApplyingConfiguratorStateWorker
import com.jetbrains.toolbox.managers.BackupVerificationStateWorker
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
import com.jetbrains.toolbox.managers.ToolStopHelper
import com.jetbrains.toolbox.managers.UninstallStateWorker
import com.jetbrains.toolbox.managers.UnpackStateWorker
import com.jetbrains.toolbox.managers.UpdateFailedStateWorker
import com.jetbrains.toolbox.managers.UpdatePendingStateWorker
import com.jetbrains.toolbox.managers.VerificationStateWorker
import com.jetbrains.toolbox.managers.product.IntelliJToolProductHandler
import com.jetbrains.toolbox.managers.product.ToolProductHandler
import com.jetbrains.toolbox.tools.ChannelStateWorker
import com.jetbrains.toolbox.tools.ChannelStateWorkers
import com.jetbrains.toolbox.window.GlobalHotkeyEntity
import kotlin.time.Duration.Companion.days
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlin.time.TimeSource
import kotlinx.serialization.json.Json
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.modules.polymorphic
import kotlinx.serialization.modules.subclass
import okio.Path
import org.koin.core.module.Module
import org.koin.core.qualifier.StringQualifier
import org.koin.core.qualifier.named
import org.koin.core.qualifier.qualifier
import org.koin.dsl.bind
import org.koin.dsl.binds
import org.koin.dsl.module

/**
 * Keeps the offline-mode file path apart from the unqualified Path it is derived from. The
 * definition at the bottom of lazyCoreModule and OfflineModeManager's lookup must both use this
 * same value.
 */
private val offlineModeConfig: StringQualifier = named("offlineModeConfig")

/**
 * Picks the OSIntegrationManager implementation for the running OS. In debug mode the whole body
 * is skipped, so this module then declares no OSIntegrationManager at all.
 */
val osIntegrationManagerModule = module {
  if (!isDebugMode) {
    // The OS is read once, when this module value is built, not each time the manager is resolved.
    when (getCurrentOS()) {
      OS.Windows -> {
        single<OSIntegrationManager> { WindowsOSIntegrationManager() }
      }

      OS.Linux -> {
        single<OSIntegrationManager> { LinuxOSIntegrationManager(get()) }
      }

      OS.MacOS -> {
        // The check runs inside the module declaration itself, not inside the single's factory. An
        // unsupported macOS version therefore throws while this top-level value is being
        // initialised, before anything is resolved. Because lazyCoreModule includes this module,
        // the failure reaches it too.
        if (!getSupportedMacOsVersions().contains(macOsVersion)) {
          val errorMessage = "Unsupported macOS version: $macOsVersion. Expected one of ${getSupportedMacOsVersions()}"

          // The same message is used for the exception and for its IllegalStateException cause,
          // and the detected version is carried on the exception as well.
          throw UnsupportedPlatformException(
            errorMessage,
            IllegalStateException(errorMessage),
            macOsVersion
          )
        }
        single<OSIntegrationManager> { MacOsIntegrationManager(get(), get()) }
      }
    }
  }
}

/**
 * The includes call pulls in the file-watcher and OS-integration modules, so loading this module
 * also loads their definitions. That includes the debug-mode skip and the macOS version check
 * above.
 */
val lazyCoreModule: Module = module {
  includes(
    fileWatcherModule,
    osIntegrationManagerModule,
  )
  // Registered under both its own class and LocalDesktopManager, so a lookup by either type
  // returns the same instance.
  single { LocalDesktopManagerImpl(get(), get()) } bind LocalDesktopManager::class
  single { UrlHandler(lionClient = get()) }
  single {
    ExitTrigger(
      scope = get(),
      updateStateManager = get(),
      analytics = get(),
      localDesktopManager = get(),
      featureUsageLogger = get(),
      showStatisticsManager = get(),
    )
  }
  // One I18nManagerImpl answers lookups for I18n, I18nManager and its own class, so all three
  // resolve to the same object.
  single { I18nManagerImpl(get(), get()) } binds arrayOf(I18n::class, I18nManager::class)
  // TimeSource.Monotonic is a Kotlin singleton object. Binding it to both TimeSource and
  // TimeSource.WithComparableMarks means consumers that need comparable marks and those needing
  // only elapsed time get the same clock.
  single { TimeSource.Monotonic } binds arrayOf(TimeSource::class, TimeSource.WithComparableMarks::class)
  single { RemoteOs() }
  single { SignatureManager(sharedHttpClient = get()) }
  single { Notifications() }
  single { IntellijPreferenceManager() }
  // The analytics client, FeatureUsageLogger, StatisticsManagerImpl and ToolManager all fetch this
  // provider with qualifier<FusAssistantProviderImpl>(). They therefore rely on this helper
  // registering it under that qualifier.
  fusAssistantProvider { FusAssistantProviderImpl() }
  // The analytics client is tagged with the resolved OS name and the release version. It takes its
  // event source from the qualified assistant provider rather than from a plain type lookup.
  single<JetBrainsAnalytics> {
    JetBrainsAnalytics(
      get<OS>().name,
      RELEASE_VERSION,
      source = DataSource.TOOLBOX,
      httpClient = get(),
      eventSource = get(qualifier<FusAssistantProviderImpl>()),
      otlEndpoint = "https://analytics.example/api/import",
    )
  }
  // Uploads go through LogServiceUploader, formatted with the default Json instance, and metadata
  // is kept in a .fus store under the application data directory. A debug build sends every 5
  // seconds with a zero frequency limit. Any other build sends every 30 minutes with a 30-day
  // limit, so a debug run reports almost at once.
  single {
    FeatureUsageLogger(
      assistantProvider = get(qualifier<FusAssistantProviderImpl>()),
      uploader = LogServiceUploader(
        client = get(),
        formatter = Json,
        endpoint = "https://events.example/events",
        assistantProvider = get(qualifier<FusAssistantProviderImpl>()),
      ),
      loggerScope = get(),
      metadataStorage = FusMetadataStorage(get<PathLocator>().applicationDataDirectory, ".fus"),
      config = FusLoggerConfig(
        recorderId = "SA",
        sendPeriodMs = if (BuildInfo.isDebugMode) 5.seconds else 30.minutes,
        frequencyLimitMs = if (BuildInfo.isDebugMode) 0.seconds else 30.days,
        productName = "TBX",
        productVersion = RELEASE_VERSION,
      ),
    )
  }
  // Each positional get() takes its type from the constructor parameter at that position.
  // Reordering those parameters needs no change here as long as every type stays bound.
  // providerFactory must still come from the qualified assistant provider.
  single { StatisticsManagerImpl(get(), get(), get(), get(), get(), get(), get(), fusGroups = get(), providerFactory = get(qualifier<FusAssistantProviderImpl>())) } bind StatisticsManager::class
  single { EndUserAgreementManager(get(), get(), get()) }
  single { ExeIconProvider(bannedOsStrategy = get()) }
  single { ApplicationsRefresher(applicationsServiceKt = get()) }
  single { CacheManagerFactory(get(), get(), get()) }
  single { FileUtils(get(), get(), get(), get(), get()) }
  // Also bound as WorkingCopyManager, so callers that depend on the interface receive this same
  // instance.
  single { WorkingCopyManagerImpl(get(), get(), get(), get()) } bind WorkingCopyManager::class
  single { StorageUtils(pathLocator = get()) }
  // The manager is also exposed as UIGlobalState, and both lookups yield one object.
  single { UIGlobalStateManager(scope = get(), proxy = get(), analytics = get(), preferences = get(), logoutHandler = get()) }
    .bind(UIGlobalState::class)
  single { HostResolver(preferenceManager = get()) }

  // This named SerializersModule is used for channel payloads. Each of the three polymorphic base
  // types has exactly one concrete subclass registered. JSON whose type discriminator names any
  // other subclass fails with a serialization error until that subclass is added here.
  single(named("channelSerializers")) {
    SerializersModule {
      polymorphic(ToolProduct.ToolProductMeta::class) {
        subclass(ToolProduct.IntelliJToolProduct.IntelliJToolProductMeta.serializer())
      }
      polymorphic(LocalToolData.LocalToolDataMeta::class) {
        subclass(LocalIntellijData.LocalIntelliJDataMeta.serializer())
      }
      polymorphic(ToolProduct.LocalToolProduct.LocalToolData::class) {
        subclass(LocalIntellijData.serializer())
      }
    }
  }
  // The handler is registered under a string name and bound to ToolProductHandler. Its json
  // argument is fetched with the "channelSerializers" name, so that string must match the name
  // used on the module above.
  single(named("intellijToolProductHandler")) { IntelliJToolProductHandler(sharedHttpClient = get(), json = get(named("channelSerializers")), scope = get(), translations = get()) } bind ToolProductHandler::class
  single { ToolInstanceHelper(scope = get(), updateStateManager = get(), userFeatureExperimentsProvider = get()) }
  // ChannelStateWorkers looks each worker up with qualifier<WorkerClass>(). Every worker added
  // through this helper is therefore expected under the qualifier of its own class.
  channelStateWorker { IdleStateWorker() }
  // PrepareInstallationStateWorker and PrepareInstallationWithoutFeedStateWorker receive an
  // identical set of fourteen dependencies. A dependency added to one block is not added to the
  // other automatically.
  channelStateWorker {
    PrepareInstallationStateWorker(
      fusHelper = get(),
      translations = get(),
      ki18n = get(),
      httpClient = get(),
      downloadProgressFactory = get(),
      directoriesProvider = get(),
      cacheManagerFactory = get(),
      platformProvider = get(),
      storageUtils = get(),
      downloadManager = get(),
      obsoleteToolsModel = get(),
      userAgentBuilder = get(),
      crashReporter = get(),
      system = get(),
    )
  }
  channelStateWorker {
    PrepareInstallationWithoutFeedStateWorker(
      fusHelper = get(),
      translations = get(),
      ki18n = get(),
      httpClient = get(),
      downloadProgressFactory = get(),
      directoriesProvider = get(),
      cacheManagerFactory = get(),
      platformProvider = get(),
      storageUtils = get(),
      downloadManager = get(),
      obsoleteToolsModel = get(),
      userAgentBuilder = get(),
      crashReporter = get(),
      system = get(),
    )
  }
  channelStateWorker {
    PreinstallingStateWorker(
      fusHelper = get(),
      checkForUpdatesWorker = get(),
      translations = get(),
      ki18n = get(),
      httpClient = get(),
      crashReporter = get(),
      fileAccessProvider = get(),
      obsoleteToolsModel = get(),
      system = get(),
    )
  }
  channelStateWorker { RefreshStateWorker(fusHelper = get(), translations = get(), httpClient = get()) }
  channelStateWorker {
    CheckingForUpdatesStateWorker(
      fusHelper = get(),
      translations = get(),
      ki18n = get(),
      appLauncher = get(),
      httpClient = get(),
      crashReporter = get(),
      system = get(),
    )
  }
  // DownloadStateWorker and PatchDownloadStateWorker receive the same ten dependencies, including
  // streamStorageFactory and fileChecker; only the argument order differs.
  channelStateWorker {
    DownloadStateWorker(
      fusHelper = get(),
      translations = get(),
      ki18n = get(),
      httpClient = get(),
      downloadProgressFactory = get(),
      scope = get(),
      streamStorageFactory = get(),
      crashReporter = get(),
      fileChecker = get(),
      system = get(),
    )
  }
  channelStateWorker {
    PatchDownloadStateWorker(
      fusHelper = get(),
      translations = get(),
      ki18n = get(),
      downloadProgressFactory = get(),
      scope = get(),
      streamStorageFactory = get(),
      httpClient = get(),
      crashReporter = get(),
      fileChecker = get(),
      system = get(),
    )
  }
  // The full, patch and backup verification workers are built from the same seven dependencies.
  // PreparingForInstantUpdateStateWorker later receives the full and backup ones by type.
  channelStateWorker {
    VerificationStateWorker(
      fusHelper = get(),
      translations = get(),
      throttle = get(),
      downloadManager = get(),
      crashReporter = get(),
      fileChecker = get(),
      system = get(),
    )
  }
  channelStateWorker {
    PatchVerificationStateWorker(
      fusHelper = get(),
      translations = get(),
      throttle = get(),
      downloadManager = get(),
      crashReporter = get(),
      fileChecker = get(),
      system = get(),
    )
  }
  channelStateWorker {
    BackupVerificationStateWorker(
      fusHelper = get(),
      translations = get(),
      throttle = get(),
      downloadManager = get(),
      crashReporter = get(),
      fileChecker = get(),
      system = get(),
    )
  }
  // UnpackStateWorker is the only worker here given a pathResolver. PatchingStateWorker and
  // InstallingStateWorker take an unpackWorker argument resolved by type.
  channelStateWorker {
    UnpackStateWorker(
      fusHelper = get(),
      translations = get(),
      ki18n = get(),
      throttle = get(),
      downloadManager = get(),
      pathResolver = get(),
      fileChecker = get(),
      crashReporter = get(),
      system = get(),
    )
  }
  channelStateWorker {
    PatchingStateWorker(
      fusHelper = get(),
      translations = get(),
      ki18n = get(),
      commandExecutor = get(),
      pathEscaper = get(),
      post = get(),
      throttle = get(),
      operatingSystem = get(),
      unpackWorker = get(),
      shellCheckerProvider = get(),
      downloadManager = get(),
      streamStorageFactory = get(),
      crashReporter = get(),
      preferenceManager = get(),
      system = get(),
      environment = get(),
      createFileStorage = get(),
    )
  }
  // Declared as a plain single rather than through channelStateWorker, so it can be fetched by
  // type. It is the only worker given render, installCommandHandlers, tempOperationProvider and
  // desktopManager.
  single {
    InstallingStateWorker(
      fusHelper = get(),
      scope = get(),
      i18n = get(),
      ki18n = get(),
      commandExecutor = get(),
      pathEscaper = get(),
      post = get(),
      render = get(),
      throttle = get(),
      operatingSystem = get(),
      unpackWorker = get(),
      installCommandHandlers = get(),
      shellCheckerProvider = get(),
      downloadManager = get(),
      crashReporter = get(),
      preferenceManager = get(),
      system = get(),
      environment = get(),
      createFileStorage = get(),
      tempOperationProvider = get(),
      desktopManager = get(),
    )
  }
  // The channel worker for installing reuses the plain InstallingStateWorker singleton
  channelStateWorker { get<InstallingStateWorker>() }
  // Besides the common dependencies it receives applicationsService, applicationPatcher,
  // restartAppDialog and staleAppTerminator. It also gets applicationsRefresher, the single
  // registered near the top of this module.
  channelStateWorker {
    SelfUpdateStateWorker(
      fusHelper = get(),
      updateStateManager = get(),
      scope = get(),
      translations = get(),
      ki18n = get(),
      commandExecutor = get(),
      pathEscaper = get(),
      applicationsService = get(),
      applicationPatcher = get(),
      restartAppDialog = get(),
      staleAppTerminator = get(),
      throttle = get(),
      operatingSystem = get(),
      applicationsRefresher = get(),
      downloadManager = get(),
      crashReporter = get(),
      preferenceManager = get(),
      appLauncher = get(),
      system = get(),
      userAgentBuilder = get(),
      environment = get(),
      fileSystem = get(),
    )
  }
  channelStateWorker { SelfUpdatePendingStateWorker(fusHelper = get(), updateStateManager = get(), preferenceManager = get(), system = get(), environment = get(), updateVariantsProvider = get()) }
  channelStateWorker { ConfiguringAfterInstallStateWorker(fusHelper = get(), updateStateManager = get(), crashReporter = get(), preferenceManager = get(), system = get()) }
  channelStateWorker {
    ConfiguringAfterUpdateStateWorker(
      fusHelper = get(),
      updateStateManager = get(),
      scope = get(),
      crashReporter = get(),
      restartAppDialog = get(),
      preferenceManager = get(),
      system = get(),
      environment = get(),
    )
  }
  // The pending-update workers share preferenceManager, system, environment and
  // updateVariantsProvider. UpdatePendingStateWorker is the only one of them not given
  // updateStateManager.
  channelStateWorker { UpdatePendingStateWorker(fusHelper = get(), preferenceManager = get(), system = get(), environment = get(), updateVariantsProvider = get()) }
  channelStateWorker {
    RefreshingPendingSelfUpdateStateWorker(fusHelper = get(), updateStateManager = get(), preferenceManager = get(), system = get(), environment = get(), updateVariantsProvider = get())
  }
  channelStateWorker {
    RefreshingPendingToolUpdateStateWorker(fusHelper = get(), updateStateManager = get(), preferenceManager = get(), system = get(), environment = get(), updateVariantsProvider = get())
  }
  channelStateWorker { CancellingPendingUpdateStateWorker(fusHelper = get(), updateStateManager = get(), crashReporter = get(), preferenceManager = get(), system = get(), environment = get()) }
  channelStateWorker { ApplyingConfiguratorStateWorker(fusHelper = get(), updateStateManager = get(), scope = get()) }
  channelStateWorker { ResettingSettingsStateWorker(fusHelper = get(), updateStateManager = get(), preferenceManager = get()) }
  channelStateWorker { UpdateFailedStateWorker(fusHelper = get(), updateStateManager = get()) }
  channelStateWorker {
    UninstallStateWorker(
      fusHelper = get(),
      updateStateManager = get(),
      scope = get(),
      translations = get(),
      ki18n = get(),
      crashReporter = get(),
      system = get(),
    )
  }
  channelStateWorker { ConfigurationPendingStateWorker(fusHelper = get(), updateStateManager = get(), scope = get()) }
  channelStateWorker { CheckingInstantUpdateEligibilityStateWorker(fusHelper = get(), checkForUpdatesWorker = get(), updateStateManager = get(), scope = get()) }
  // This worker is composed from six other workers resolved from the container: preinstalling,
  // download, verification, backup verification, unpack and patching. It does not construct them
  // itself, and each must be resolvable when this worker is first created.
  channelStateWorker {
    PreparingForInstantUpdateStateWorker(
      fusHelper = get(),
      updateStateManager = get(),
      scope = get(),
      preinstallingStateWorker = get(),
      downloadStateWorker = get(),
      verificationStateWorker = get(),
      backupVerificationStateWorker = get(),
      unpackStateWorker = get(),
      patchingStateWorker = get(),
      preferenceManager = get(),
    )
  }
  channelStateWorker { ConfiguringForInstantUpdateStateWorker(fusHelper = get(), updateStateManager = get(), restartAppDialog = get()) }
  channelStateWorker { PendingInstantUpdateStateWorker(fusHelper = get(), updateStateManager = get(), restartAppDialog = get(), cancelInstantUpdate = get()) }
  channelStateWorker { PerformingInstantUpdateStateWorker(fusHelper = get(), updateStateManager = get(), restartAppDialog = get(), cancelInstantUpdate = get()) }
  channelStateWorker {
    CancelingInstantUpdateStateWorker(
      fusHelper = get(),
      updateStateManager = get(),
      downloadManager = get(),
      streamStorageFactory = get(),
      scope = get(),
      storageUtils = get(),
      translations = get(),
      ki18n = get(),
      restartAppDialog = get(),
      fileSystem = get(),
    )
  }
  // Gathers all 33 state workers into one bundle, each fetched with the qualifier of its own
  // class. Adding a state takes a channelStateWorker entry above and a matching argument here. A
  // missing entry surfaces as a Koin resolution error only when this bundle is first resolved.
  single {
    ChannelStateWorkers(
      idleState = get(qualifier<IdleStateWorker>()),
      prepareInstallationState = get(qualifier<PrepareInstallationStateWorker>()),
      prepareInstallationWithoutFeedState = get(qualifier<PrepareInstallationWithoutFeedStateWorker>()),
      preinstallingState = get(qualifier<PreinstallingStateWorker>()),
      refreshState = get(qualifier<RefreshStateWorker>()),
      checkingForUpdatesState = get(qualifier<CheckingForUpdatesStateWorker>()),
      downloadState = get(qualifier<DownloadStateWorker>()),
      patchDownloadState = get(qualifier<PatchDownloadStateWorker>()),
      verificationState = get(qualifier<VerificationStateWorker>()),
      patchVerificationState = get(qualifier<PatchVerificationStateWorker>()),
      backupVerificationState = get(qualifier<BackupVerificationStateWorker>()),
      unpackState = get(qualifier<UnpackStateWorker>()),
      patchingState = get(qualifier<PatchingStateWorker>()),
      installingState = get(qualifier<InstallingStateWorker>()),
      selfUpdateState = get(qualifier<SelfUpdateStateWorker>()),
      selfUpdatePendingState = get(qualifier<SelfUpdatePendingStateWorker>()),
      configuringAfterInstallState = get(qualifier<ConfiguringAfterInstallStateWorker>()),
      configuringAfterUpdateState = get(qualifier<ConfiguringAfterUpdateStateWorker>()),
      updatePendingState = get(qualifier<UpdatePendingStateWorker>()),
      refreshingPendingSelfUpdateState = get(qualifier<RefreshingPendingSelfUpdateStateWorker>()),
      refreshingPendingToolUpdateState = get(qualifier<RefreshingPendingToolUpdateStateWorker>()),
      cancellingPendingUpdateState = get(qualifier<CancellingPendingUpdateStateWorker>()),
      applyingConfiguratorState = get(qualifier<ApplyingConfiguratorStateWorker>()),
      resettingSettingsState = get(qualifier<ResettingSettingsStateWorker>()),
      updateFailedState = get(qualifier<UpdateFailedStateWorker>()),
      uninstallState = get(qualifier<UninstallStateWorker>()),
      configurationPendingState = get(qualifier<ConfigurationPendingStateWorker>()),
      checkingInstantUpdateEligibilityState = get(qualifier<CheckingInstantUpdateEligibilityStateWorker>()),
      preparingForInstantUpdateState = get(qualifier<PreparingForInstantUpdateStateWorker>()),
      configuringForInstantUpdateState = get(qualifier<ConfiguringForInstantUpdateStateWorker>()),
      pendingInstantUpdateState = get(qualifier<PendingInstantUpdateStateWorker>()),
      performingInstantUpdateState = get(qualifier<PerformingInstantUpdateStateWorker>()),
      cancelingInstantUpdateState = get(qualifier<CancelingInstantUpdateStateWorker>()),
    )
  }
  single { ToolStopHelper(scope = get(), updateStateManager = get(), processChecker = get(), preferenceManager = get()) }
  single { SystemInfoProvider(systemInfoFlow = get(), scope = get()) }
  single { ChangeOptionsCalculator(preferenceManager = get(), energyStateProvider = get(), networkState = get(), appHealingState = get(), system = get()) }
  // ToolManager takes stateWorkers, mainScope and the qualified feature-usage assistant provider
  // from the container. Being a single, this one ToolManager is what ToolManagerProvider and
  // ToolCleanupManager receive.
  single {
    ToolManager(
      fusHelper = get(),
      httpClient = get(),
      preferenceManager = get(),
      stateWorkers = get(),
      logoutHelper = get(),
      mainScope = get(),
      channelsSorter = get(),
      system = get(),
      changeOptionsCalculator = get(),
      que = get(),
      assistantProvider = get(qualifier<FusAssistantProviderImpl>()),
    )
  }
  // Combines the inhibitedAppRestarter, unprotectedAppLauncher and unprotectedAppExitTrigger
  // lookups with the AppLifecycleTracker declared further down. That tracker is declared later in
  // the module, which is fine because resolution happens on first use.
  single {
    AppRestartInhibitor(
      scope = get(),
      inhibitedAppRestarter = get(),
      unprotectedAppLauncher = get(),
      unprotectedAppExitTrigger = get(),
      appLifecycleTracker = get(),
      preferenceManager = get(),
      globalUIManager = get(),
      system = get(),
    )
  }
  single { ToolManagerProvider(scope = get(), toolManager = get(), stateManager = get(), processControlService = get(), tracker = get(), preferenceManager = get(), currentToolInstanceProvider = get(), recentSettingsProvider = get()) }
  single { ToolCleanupManager(fusHelper = get(), toolManager = get(), updateStateManager = get(), scope = get(), logSettingsManager = get(), recentSettingsProvider = get(), localDesktopManager = get()) }
  // One instance serves as both ToolboxVersionUpdateDialogPresenter and
  // ToolboxVersionUpdateDialogProvider, so both roles act on the same object's state.
  single {
    ToolboxVersionUpdateDialogManager(
      fusHelper = get(),
      preferenceManager = get(),
      ki18nManager = get(),
      scope = get(),
      appLauncher = get(),
      exitTrigger = get(),
      appLifecycleTracker = get(),
      pathLocator = get(),
      statisticsManager = get(),
      i18n = get(),
      operatingSystem = get(),
      updateInfoProvider = get(),
      signatureVerifier = get(),
      downloadProgressFactory = get(),
      shellCheckerProvider = get(),
      httpClient = get(),
    )
  } binds arrayOf(ToolboxVersionUpdateDialogPresenter::class, ToolboxVersionUpdateDialogProvider::class)
  single { InstallCommandFactory(i18n = get(), installCommandHandlers = get()) }
  // A single InstallCommandHandlers, which InstallCommandFactory and InstallingStateWorker both
  // request through their installCommandHandlers arguments.
  single { InstallCommandHandlers(scope = get(), fileHelper = get(), krunnerFactory = get(), commandExecutor = get(), appsService = get(), graphicalApiWrapper = get(), uiContext = get(), i18n = get()) }
  entity(AppLifecycleItemEntity)
  entity(GlobalHotkeyEntity)
  entity(FeatureStateReporterEntity)

  // Being a single, one tracker is shared by AppRestartInhibitor and the version update dialog
  // manager, which both ask for appLifecycleTracker.
  single {
    AppLifecycleTracker(
      scope = get(),
      application = get(),
      appLauncher = get(),
    )
  }
  single { LocalLogCollector(localTraceCollector = get()) }
  // Built from the unqualified Path binding with okio's / operator, which appends a child segment:
  // a base of /home/u/.app yields /home/u/.app/offline.mode. The qualifier keeps this derived Path
  // from colliding with the base binding.
  single(offlineModeConfig) {
    get<Path>() / "offline.mode"
  }
  // The path is read through the same offlineModeConfig qualifier. An unqualified get() here would
  // return the base Path instead of the offline.mode file.
  single { OfflineModeManager(configFilePath = get(offlineModeConfig)) }
}

/*
 * Wires the tools subsystem into Koin: the exported toolsModule includes a lazy module of
 * launchers, scanners, providers, state managers and recovery services, plus an eager module whose
 * two notifiers are built as soon as Koin starts. Most definitions call private factory functions
 * or Scope extension properties that resolve their own dependencies from the scope when the
 * definition first runs. Several definitions share a single instance through bind, binds or a
 * second lookup, so one object answers for more than one type. Collections such as the process
 * state workers, install step adjusters and log directory providers are gathered with getAll, so
 * registering another definition of those types changes what the consumers receive.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.AppRestartInhibitor
import com.jetbrains.toolbox.FileUtils
import com.jetbrains.toolbox.Notifications
import com.jetbrains.toolbox.additionalInstallStep.InstallStepAdjuster
import com.jetbrains.toolbox.additionalInstallStep.PostInstallConfigurator
import com.jetbrains.toolbox.additionalInstallStep.PostUpdateConfigurator
import com.jetbrains.toolbox.additionalInstallStep.PreUninstallHandler
import com.jetbrains.toolbox.air.AirStatusManager
import com.jetbrains.toolbox.common.SimpleRateLimiter
import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.integration.UrlHandler
import com.jetbrains.toolbox.intellij.IntelliJDiscoveryStatusManager
import com.jetbrains.toolbox.intellij.IntelliJSplitModeHelper
import com.jetbrains.toolbox.intellij.IntelliJStatusManager
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.platform.image.internal.ImageCache
import com.jetbrains.toolbox.platform.koin.rhizomeEntity
import com.jetbrains.toolbox.protocolhandler.ProtocolHandler
import com.jetbrains.toolbox.protocolhandler.protocolHandler
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.StorageManager
import com.jetbrains.toolbox.station.comms.services.DiscoveryService
import com.jetbrains.toolbox.tools.image.ImageManager
import com.jetbrains.toolbox.tools.launcher.LinuxProcessLauncher
import com.jetbrains.toolbox.tools.launcher.LocalToolLauncher
import com.jetbrains.toolbox.tools.launcher.MacOSProcessLauncher
import com.jetbrains.toolbox.tools.launcher.ProcessLauncher
import com.jetbrains.toolbox.tools.launcher.ToolLauncher
import com.jetbrains.toolbox.tools.launcher.WindowsProcessLauncher
import com.jetbrains.toolbox.tools.logs.ToolLogCollector
import com.jetbrains.toolbox.tools.logs.ToolLogCollectorImpl
import com.jetbrains.toolbox.tools.logs.ToolLogsDirectoryProvider
import com.jetbrains.toolbox.tools.logs.ToolSpecificLogCollector
import com.jetbrains.toolbox.tools.model.ExtensionRegistrar
import com.jetbrains.toolbox.tools.model.ToolConfigurator
import com.jetbrains.toolbox.tools.model.ToolRefreshHandler
import com.jetbrains.toolbox.tools.model.toolRefreshHandler
import com.jetbrains.toolbox.tools.model.ToolUninstallHandler
import com.jetbrains.toolbox.tools.model.UnknownExtension
import com.jetbrains.toolbox.tools.model.licensing.LicenseInfoEntity
import com.jetbrains.toolbox.tools.model.licensing.LicenseInfoViewEntity
import com.jetbrains.toolbox.tools.notifications.ChannelStateChangedNotifier
import com.jetbrains.toolbox.tools.notifications.UninstallFeedbackNotifier
import com.jetbrains.toolbox.tools.process.workers.DiscoveringStateWorker
import com.jetbrains.toolbox.tools.process.workers.DiscoveringViaStatusStateWorker
import com.jetbrains.toolbox.tools.process.workers.ExitingStateWorker
import com.jetbrains.toolbox.tools.process.workers.LaunchingStateWorker
import com.jetbrains.toolbox.tools.provider.AvailableSubscriptionsProvider
import com.jetbrains.toolbox.tools.provider.AvailableSubscriptionsProviderImpl
import com.jetbrains.toolbox.tools.provider.AvailableToolsFacade
import com.jetbrains.toolbox.tools.provider.ChannelFileHelper
import com.jetbrains.toolbox.tools.provider.ChannelFileHelperImpl
import com.jetbrains.toolbox.tools.provider.DetectedToolInfoProvider
import com.jetbrains.toolbox.tools.provider.IntelliJDetectedToolInfoProvider
import com.jetbrains.toolbox.tools.provider.LocalAvailableToolsFacade
import com.jetbrains.toolbox.tools.provider.LocalToolPathManager
import com.jetbrains.toolbox.tools.provider.LocalToolPathManagerImpl
import com.jetbrains.toolbox.tools.provider.LocalToolPathProvider
import com.jetbrains.toolbox.tools.provider.LocalToolProvider
import com.jetbrains.toolbox.tools.provider.LocalToolProviderImpl
import com.jetbrains.toolbox.tools.provider.LocalToolScanner
import com.jetbrains.toolbox.tools.provider.LocalToolScannerImpl
import com.jetbrains.toolbox.tools.provider.PreinstalledChannelFileHelper
import com.jetbrains.toolbox.tools.provider.PreinstalledChannelFileHelperImpl
import com.jetbrains.toolbox.tools.provider.linux.IJLikeLinuxDesktopFileFilter
import com.jetbrains.toolbox.tools.provider.linux.LinuxDesktopFileFilter
import com.jetbrains.toolbox.tools.provider.linux.LinuxDesktopFileScanner
import com.jetbrains.toolbox.tools.recovery.InstallationProgressTracker
import com.jetbrains.toolbox.tools.recovery.InstallationProgressTrackerFactory
import com.jetbrains.toolbox.tools.recovery.RecoveryManager
import com.jetbrains.toolbox.tools.recovery.RecoveryManagerImpl
import com.jetbrains.toolbox.tools.uninstaller.LinuxToolUninstaller
import com.jetbrains.toolbox.tools.uninstaller.MacOsToolUninstaller
import com.jetbrains.toolbox.tools.uninstaller.WindowsToolUninstaller
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.CoroutineScope
import kotlinx.datetime.Clock
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.KSerializer
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath
import org.koin.core.definition.Definition
import org.koin.core.module.Module
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.StringQualifier
import org.koin.core.qualifier.TypeQualifier
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope
import org.koin.dsl.bind
import org.koin.dsl.binds
import org.koin.dsl.module

// Koin modules of the tools subsystem: the client extension serializers module, the lazy tools
// module, which registers the tool launchers, providers, state managers, workers and recovery
// services, and tags the well-known applications, and the eager module of notifiers.
private val clientToolExtensionSerializersModule: Module = module {
    // Qualified by the registrar's class name so it can coexist with the other ExtensionRegistrar
    // definitions; being a factory, every lookup builds a new registrar.
    factory<ExtensionRegistrar>(qualifier = named<ClientToolExtensionRegistrar>()) {
        ClientToolExtensionRegistrar()
    }
    // Both tunnel serializers are factories keyed only by their KSerializer type, so each request
    // gets a fresh serializer object.
    factory<KSerializer<out TunnelRequest>> { TunnelRequestSerializer() }
    factory<KSerializer<out TunnelResponse>> { TunnelResponseSerializer() }
}

/*
* This module contains tool-related services that should NOT be loaded upon the application launch
* */
private val lazyToolsModule: Module = module(createdAtStart = false) {
    // Pulling the serializer module in here makes the registrar and tunnel serializers available
    // whenever the lazy module is loaded.
    includes(clientToolExtensionSerializersModule)
    // Unlike the desktop file scanner further down, this Linux registrar is declared on every OS,
    // under its own class-name qualifier.
    factory<ExtensionRegistrar>(qualifier = named<LinuxExtensionRegistrar>()) {
        LinuxExtensionRegistrar()
    }

    // The launcher is chosen from the Os resolved from Koin at first use; only the macOS launcher
    // also needs a plist helper, and the when covers all three Os values.
    single<ProcessLauncher> {
        when (get<Os>()) {
            Os.Linux -> LinuxProcessLauncher(
                processes = get(),
                fileSystem = get(),
            )

            Os.Mac -> MacOSProcessLauncher(
                fileSystem = get(),
                pListHelper = get(),
                processes = get())

            Os.Windows -> WindowsProcessLauncher(
                fileSystem = get(),
                processes = get()
            )
        }
    }

    // Every tool launch goes through the single ProcessLauncher chosen above.
    single<ToolLauncher> {
        LocalToolLauncher(
            processLauncher = get(),
            toolManager = get(),
        )
    }

    // All three uninstallers share the file system, file utilities and lock inspector; only the
    // macOS one also takes the directory registered as "internalToolsDirectory".
    single<ToolUninstaller> {
        when (get<Os>()) {
            Os.Linux -> LinuxToolUninstaller(
                fileSystem = get(),
                fileUtils = get(),
                pathLockInspector = get(),
            )

            Os.Mac -> MacOsToolUninstaller(
                fileSystem = get(),
                internalToolsDirectory = get(named("internalToolsDirectory")),
                fileUtils = get(),
                pathLockInspector = get(),
            )

            Os.Windows -> WindowsToolUninstaller(
                pathLockInspector = get(),
                fileSystem = get(),
                fileUtils = get(),
            )
        }
    }

    single<ToolRunningStatusChecker> {
        ToolRunningStatusCheckerImpl()
    }

    // This check runs once, when the module value is built, not when a definition is resolved, so
    // on other systems neither the filter nor the desktop file scanner is ever declared.
    if (Os.isLinux()) {
        // Binding the named filter to LinuxDesktopFileFilter lets the scanner's getAll below find
        // it alongside any other filter bound to that type.
        single(named("IntelliJ-like")) { IJLikeLinuxDesktopFileFilter() } bind LinuxDesktopFileFilter::class
        localToolPathProvider {
            LinuxDesktopFileScanner(
                fileSystem = get(),
                filters = getAll()
            )
        }
    }

    // pathProviders receives every definition compatible with the constructor's parameter type.
    // The rescan interval is 2 seconds when the resolved Os is Mac and 1 second on Linux and
    // Windows.
    single<LocalToolPathManager> {
        LocalToolPathManagerImpl(
            pathProviders = getAll(),
            scanIntervalInSeconds = if (get<Os>() == Os.Mac) 2 else 1,
        )
    }

    // Registered under a name and also bound to DetectedToolInfoProvider, so the same instance
    // answers both a named lookup and a lookup by the interface.
    single<IntelliJDetectedToolInfoProvider>(named("intellij provider")) {
        IntelliJDetectedToolInfoProvider(
            os = get(),
            fileSystem = get()
        )
    } bind DetectedToolInfoProvider::class

    // On Mac the ignore marker resolves to Contents/Resources/.toolbox-ignore inside each bundle
    // and isIgnoredPath is passed as an extra predicate; other systems look for .toolbox-ignore
    // directly and pass no predicate.
    single<LocalToolScanner> {
        when (get<Os>()) {
            // macOS app bundles keep the ignore marker under Contents/Resources
            Os.Mac -> LocalToolScannerImpl(get(), "Contents".toPath().resolve("Resources").resolve(".toolbox-ignore"), getAll(), get()) {
                isIgnoredPath(it)
            }
            else -> LocalToolScannerImpl(get(), ".toolbox-ignore".toPath(), getAll(), get())
        }
    }
    // The provider combines the scanner and the path manager above, so on Linux it depends on the
    // desktop file scanner being declared.
    single<LocalToolProvider> { LocalToolProviderImpl(scanner = get(), pathManager = get(), fileSystem = get()) }
    // License agreements are persisted in the storage object owned by StorageManager, not in a
    // store of their own.
    single<LicenseAgreementManager> { LicenseAgreementManagerImpl(storage = get<StorageManager>().storage) }
    // The channel directory and the serializers module both come from named definitions that must
    // be declared elsewhere under exactly these names.
    single<ChannelFileHelper> {
        ChannelFileHelperImpl(
            channelDirectory = get(named("channelDirectory")),
            serializersModule = get(named("channelSerializers")),
            fs = get()
        )
    }

    single<PreinstalledChannelFileHelper> {
        PreinstalledChannelFileHelperImpl(
            preinstalledChannelDirectory = get(named("preinstalledChannelDirectory")),
            fs = get()
        )
    }

    // The lambda creates its own SimpleRateLimiter with a one-minute interval, so the limiter is
    // not shared through Koin with anything else.
    protocolHandler {
        ToolManagerProtocolHandler(
            get(),
            get<ToolManager>().model,
            get(),
            get(),
            SimpleRateLimiter(interval = 1.minutes),
            get<StatisticsManager>().logger,
            get(),
            get()
        )
    }

    // One ImageManagerImpl is created and bound to both ImageManager and ImageCache, so lookups of
    // either type return that same object and share its cache directory.
    single<ImageManagerImpl> {
        ImageManagerImpl(get(), get(named("imageCacheDir")), get(named("imageCache")), get(), get())
    } binds arrayOf(ImageManager::class, ImageCache::class)

    // The two getAll arguments take every definition of the matching parameter types, so adding
    // such a definition anywhere widens what the facade sees.
    single<AvailableToolsFacade> {
        LocalAvailableToolsFacade(get(), getAll(), getAll(), get(), get(), get(), get())
    }

    single<AvailableSubscriptionsProvider> {
        AvailableSubscriptionsProviderImpl(
            feedProvider = get(),
            imageCache = get(),
            coroutineScope = get()
        )
    }

    // A singleton serializer for UnknownExtension, available to anything that asks for
    // KSerializer<UnknownExtension>.
    single<KSerializer<UnknownExtension>> {
        UnknownExtension.serializer()
    }
    // The default deserializer is registered under the DefaultDeserializer.Extension name and also
    // bound to DeserializationStrategy.
    single<KSerializer<*>>(named(DefaultDeserializer.Extension)) { DefaultDeserializerImpl() } bind DeserializationStrategy::class

    // Backup cleaning reads the live settings object from SettingsManager at construction time.
    toolRefreshHandler { BackupDirectoryCleaner(get(), get(), get<SettingsManager>().settings) }
    // TypeQualifier keys each handler by its class, so several ToolRefreshHandler singletons can
    // live side by side without clashing.
    single<ToolRefreshHandler>(TypeQualifier(ToolIconRefresher::class)) { createToolIconRefresher(this, it) }
    single<ToolRefreshHandler>(TypeQualifier(SymlinkInstallationPathHandler::class)) { createSymlinkInstallationPathHandler(this, it) }
    // Two ToolLogCollector singletons differ only by name: the local one draws on the IntelliJ
    // collector and the remote one on the client collector.
    single<ToolLogCollector>(named("localLogCollector")) { createToolLogCollector(this, it) }
    single<ToolLogCollector>(named("remoteLogCollector")) { createJbClientToolLogCollector(this, it) }
    // The three install-step definitions use class qualifiers so each configurator or handler can
    // be looked up on its own.
    single<ToolConfigurator>(TypeQualifier(PostInstallConfigurator::class)) { createPostInstallConfigurator(this, it) }
    single<ToolConfigurator>(TypeQualifier(PostUpdateConfigurator::class)) { createPostUpdateConfigurator(this, it) }
    single<ToolUninstallHandler>(TypeQualifier(PreUninstallHandler::class)) { createPreUninstallHandler(this, it) }
    // One LocalToolStateManager instance serves both ToolStateManager and LocalToolStateManager
    // requests.
    single { createLocalToolStateManager(this, it) } binds arrayOf(ToolStateManager::class, LocalToolStateManager::class)
    single { createLocalToolSettingsManager(this, it) } bind ToolSettingsManager::class
    // The extension property builds a new LocalToolLaunchManager on each read, but wrapping it in
    // single means Koin reads it once.
    single { toolLaunchManager } bind ToolLaunchManager::class
    // Each of the four workers is bound to ToolProcessStateWorker, which is how
    // createToolProcessManager's getAll collects all four.
    single { launchingStateWorker } bind ToolProcessStateWorker::class
    single { discoveringStateWorker } bind ToolProcessStateWorker::class
    single { discoveringViaStatusStateWorker } bind ToolProcessStateWorker::class
    single { exitingStateWorker } bind ToolProcessStateWorker::class
    single { launchRestrictionManager }
    // The process manager is a singleton, so the provider below returns this same instance on
    // every access.
    single { toolProcessManager }
    single { toolProcessManagerProvider }
    // One qualifier object is shared by the path definition and both recovery factories, keeping
    // the name they look up identical.
    val recoveryPathQualifier = named("recovery")
    // The path is computed once from WellKnownPaths when first requested and then reused.
    single<Path>(recoveryPathQualifier) { recoveryPath }
    single { createInstallationProgressTrackerFactory(recoveryPathQualifier) }
    // Bound to RecoveryManager, so the installation progress tracker factory receives this same
    // RecoveryManagerImpl.
    single { createRecoveryManagerImpl(recoveryPathQualifier) } bind RecoveryManager::class
    // The recovery manager also acts as the channel state worker
    single<ChannelStateWorker<*>>(TypeQualifier(RecoveryManagerImpl::class)) { recoveryManager }
    // Each resolves through a Scope extension property that builds a new object, made singleton by
    // the surrounding definition.
    single { intellijToolBuildQuery }
    single<ApplicationInfoService> { applicationInfoService }

  // Twenty-five applications are listed once here and reused for both tags below, so adding or
  // removing a product changes both tag sets together.
  val intellijBasedOrJbApplications = with(WellKnownApplications) {
    listOf(
      androidStudio, appCode, cLion,
      dataGrip, dataSpell, dotCover,
      dotMemory, dotPeek, dotTrace,
      air, gateway, goland,
      ideaComunity, ideaUltimate, jetBrainsClient,
      pyCharmCommunity, pyCharmProfessional,
      phpStorm, reSharperUltimate, rider,
      rubyMine, rustRover, space,
      toolbox, webStorm
    )
  }

  // Both tags receive the same list object, so the two tag sets stay identical.
  tagApplications(IntelliJBasedOrJBProduct, intellijBasedOrJbApplications)

  tagApplications(CanChangeInstallationOnDetected, intellijBasedOrJbApplications)

  // Both license entities are registered as rhizome entities alongside the tool services.
  rhizomeEntity(LicenseInfoEntity)
  rhizomeEntity(LicenseInfoViewEntity)
}

/**
 * Kept apart from the lazy module so that only its definitions are created at start.
 */
private val eagerToolsModule: Module = module {
    eagerToolsModuleConfig()
}

// Declared after the included modules so they are initialized before being included.
val toolsModule: Module = module {
    includes(lazyToolsModule, eagerToolsModule)
}

/**
 * createdAtStart makes Koin build both notifiers at startup, which in turn forces ToolManager,
 * AvailableToolsFacade and every other dependency they ask for to be resolved then rather than on
 * first use.
 */
private fun Module.eagerToolsModuleConfig() {
    // Listens to ToolManager transitions and reports channel state changes through Notifications,
    // with the restart inhibitor and coroutine scope passed in alongside.
    single(createdAtStart = true) {
        ChannelStateChangedNotifier(
            get<ToolManager>().transitions,
            get<Notifications>(),
            get<I18n>(),
            get<AppRestartInhibitor>(),
            get<CoroutineScope>()
        )
    }

    // Watches the same transitions together with the tool model, and works through the URL handler
    // and snackbar manager.
    single(createdAtStart = true) {
        UninstallFeedbackNotifier(
            get<ToolManager>().transitions,
            get<ToolManager>().model,
            get<AvailableToolsFacade>(),
            get<UrlHandler>(),
            get<SnackbarManager>(),
            get<CoroutineScope>()
        )
    }
}

/**
 * Only the last path segment is checked: ".DS_Store" and "downloaded" are ignored, while
 * "IDEA.app" or "Downloaded" are not, since the comparison is case-sensitive.
 */
private fun isIgnoredPath(path: Path): Boolean {
    return path.name.startsWith(".") || path.name == "downloaded"
}

/**
 * Builds the icon refresher from the image manager, file system and available tools found in the
 * given scope.
 */
private fun createToolIconRefresher(
    koinScope: Scope,
    it: ParametersHolder
): ToolIconRefresher {
    return ToolIconRefresher(
        imageManager = koinScope.get(),
        fileSystem = koinScope.get(),
        availableTools = koinScope.get()
    )
}

/**
 * Needs only the file system from the scope.
 */
private fun createSymlinkInstallationPathHandler(
    koinScope: Scope,
    it: ParametersHolder
) = SymlinkInstallationPathHandler(
    fileSystem = koinScope.get()
)

/**
 * getOrNull yields null for a name that has no definition, and listOfNotNull drops it, so the list
 * holds zero, one or two collectors; with only "airLogCollector" defined it has one element.
 */
private fun createToolLogCollector(
    koinScope: Scope,
    it: ParametersHolder
): ToolLogCollector {
    val logCollectors = listOfNotNull(
        koinScope.getOrNull<ToolSpecificLogCollector>(named("airLogCollector")),
        koinScope.getOrNull(named("intelliJLogCollector"))
    )
    return ToolLogCollectorImpl(logCollectors)
}

/**
 * Collects logs from the air and JetBrains Client log collectors, skipping those that are not registered.
 */
private fun createJbClientToolLogCollector(
    koinScope: Scope,
    it: ParametersHolder
): ToolLogCollector {
    // The second lookup takes its type from the first element, so both ask for
    // ToolSpecificLogCollector.
    val logCollectors = listOfNotNull(
        koinScope.getOrNull<ToolSpecificLogCollector>(named("airLogCollector")),
        koinScope.getOrNull(named("jbclientLogCollector"))
    )
    return ToolLogCollectorImpl(logCollectors)
}

/**
 * The install, update and pre-uninstall handlers are built from the same dependencies.
 */
private fun createPostInstallConfigurator(
    koinScope: Scope,
    it: ParametersHolder
): PostInstallConfigurator = PostInstallConfigurator(
    adjusters = koinScope.getAll<InstallStepAdjuster>(),
    processLauncher = koinScope.get<ProcessLauncher>(),
    fileSystem = koinScope.get(),
    fileUtils = koinScope.get<FileUtils>()
)

/**
 * Every InstallStepAdjuster in Koin is passed here and to the other two install-step builders, so
 * adding an adjuster affects install, update and pre-uninstall alike.
 */
private fun createPostUpdateConfigurator(
    koinScope: Scope,
    it: ParametersHolder
): PostUpdateConfigurator = PostUpdateConfigurator(
    adjusters = koinScope.getAll<InstallStepAdjuster>(),
    processLauncher = koinScope.get<ProcessLauncher>(),
    fileSystem = koinScope.get(),
    fileUtils = koinScope.get<FileUtils>()
)

/**
 * Same dependencies as the install and update configurators, so a change to one constructor
 * usually needs the same change in the other two.
 */
private fun createPreUninstallHandler(
    koinScope: Scope,
    it: ParametersHolder
): PreUninstallHandler = PreUninstallHandler(
    adjusters = koinScope.getAll<InstallStepAdjuster>(),
    processLauncher = koinScope.get<ProcessLauncher>(),
    fileSystem = koinScope.get(),
    fileUtils = koinScope.get<FileUtils>()
)

/**
 * Every argument is resolved by type except the enterprise channel modifier, which must exist
 * under the name "general".
 */
private fun createLocalToolStateManager(
    koinScope: Scope,
    it: ParametersHolder
): LocalToolStateManager {
    return LocalToolStateManager(
        toolManager = koinScope.get(),
        settingsManager = koinScope.get(),
        storageManager = koinScope.get(),
        downloadManager = koinScope.get(),
        licenseInfoProvider = koinScope.get(),
        environmentDescriptorProvider = koinScope.get(),
        storageUtils = koinScope.get(),
        clock = koinScope.get(),
        enterpriseChannelExtensionModifier = koinScope.get(named("general")),
        coroutineScope = koinScope.get(),
        toolsFacade = koinScope.get()
    )
}

/**
 * Log directory providers are collected with getAll, so each provider registered anywhere is
 * handed to the settings manager.
 */
private fun createLocalToolSettingsManager(
    koinScope: Scope,
    it: ParametersHolder
) = LocalToolSettingsManager(
    availableTools = koinScope.get(),
    toolManager = koinScope.get(),
    splitModeHelper = koinScope.get(),
    lockedSettingsProvider = koinScope.get(),
    osIntegrationManager = koinScope.get(),
    vmOptionsSynchronizer = koinScope.get(),
    intelliJSettingsUpdater = koinScope.get(),
    toolLogsDirectoryProviders = koinScope.getAll<ToolLogsDirectoryProvider>(),
    filesystem = koinScope.get(),
    coroutineScope = koinScope.get()
)

// Factory functions that the module uses to build tool launch, process,
// recovery and build-query services from the Koin scope.

private val Scope.applicationInfoService: ApplicationInfoService
    get() = ApplicationInfoServiceImpl(getAll<TaggedApplication>())

/**
 * Combines the available tools facade with ToolManager to answer IntelliJ build queries.
 */
private val Scope.intellijToolBuildQuery: IntellijToolBuildQuery
    get() = LocalIntellijToolBuildQuery(get<AvailableToolsFacade>(), get<ToolManager>())

// The recovery directory is resolved through the qualifier it was registered under.
private fun Scope.createRecoveryManagerImpl(recoveryPathQualifier: StringQualifier): RecoveryManagerImpl =
    RecoveryManagerImpl(
        get<Path>(recoveryPathQualifier),
        get<FileSystem>(),
        get<FileUtils>(),
        get<Clock>()
    )

/**
 * Receives the same recovery directory and, through the RecoveryManager binding, the same
 * RecoveryManagerImpl as the recovery manager definition.
 */
private fun Scope.createInstallationProgressTrackerFactory(
    recoveryPathQualifier: StringQualifier
): InstallationProgressTracker.Factory =
    InstallationProgressTrackerFactory(
        get<Path>(recoveryPathQualifier),
        get<FileSystem>(),
        get<RecoveryManager>()
    )

/**
 * Each getter builds a new worker; the single definitions above ensure each worker is built once.
 */
private val Scope.launchingStateWorker: LaunchingStateWorker
    get() = LaunchingStateWorker(get<ToolManager>(), get<ProcessLauncher>())

private val Scope.discoveringStateWorker: DiscoveringStateWorker
    get() = DiscoveringStateWorker(get<ToolManager>(), get<ProcessLauncher>(), get<LocalToolProvider>())

/**
 * This worker needs only the process launcher.
 */
private val Scope.discoveringViaStatusStateWorker: DiscoveringViaStatusStateWorker
    get() = DiscoveringViaStatusStateWorker(get<ProcessLauncher>())

/**
 * Exiting needs the IntelliJ discovery and status managers plus the air status manager, besides
 * ToolManager and the launcher.
 */
private val Scope.exitingStateWorker: ExitingStateWorker
    get() = ExitingStateWorker(
        get<ToolManager>(),
        get<IntelliJDiscoveryStatusManager>(),
        get<IntelliJStatusManager>(),
        get<AirStatusManager>(),
        get<ProcessLauncher>()
    )

// Resolves the process manager lazily on every access.
private val Scope.toolProcessManagerProvider: ToolProcessManagerProvider
    get() = object : ToolProcessManagerProvider {
        // The lookup runs on every read rather than once, so the manager is not resolved when the
        // provider is created; with the singleton definition each read yields the same instance.
        override val toolProcessManager: ToolProcessManager
            get() = this@toolProcessManagerProvider.get<ToolProcessManager>()
    }

private val Scope.toolProcessManager
    get() = createToolProcessManager()

/**
 * The workers list is whatever getAll finds at creation time, so a worker registered later is not
 * picked up by the existing manager.
 */
private fun Scope.createToolProcessManager(): ToolProcessManager {
    return ToolProcessManagerImpl(
        ToolProcessStateWorkers(getAll<ToolProcessStateWorker<*>>()),
        get<CoroutineScope>()
    )
}

/**
 * Takes no dependencies from the scope.
 */
private val Scope.launchRestrictionManager: LaunchRestrictionManager
    get() = LaunchRestrictionManagerImpl()

// Looked up from the channel state worker definition.
private val Scope.recoveryManager: RecoveryManagerImpl
    get() = get<RecoveryManagerImpl>()

/**
 * The recovery directory is the "recovery" child of the toolbox cache location, e.g.
 * <cache>/recovery.
 */
private val Scope.recoveryPath
    get() = get<WellKnownPaths>().toolboxCacheLocation.resolve("recovery")

/**
 * Both constructor arguments are resolved purely by their parameter types.
 */
private val Scope.toolLaunchManager
    get() = LocalToolLaunchManager(
        get(),
        get()
    )

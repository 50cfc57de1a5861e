package com.jetbrains.toolbox.tools

import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.platform.image.internal.ImageCache
import com.jetbrains.toolbox.protocolhandler.ProtocolHandler
import com.jetbrains.toolbox.tools.additionalstep.PostInstallConfigurator
import com.jetbrains.toolbox.tools.additionalstep.PostUpdateConfigurator
import com.jetbrains.toolbox.tools.additionalstep.PreUninstallHandler
import com.jetbrains.toolbox.tools.image.ImageManager
import com.jetbrains.toolbox.tools.launcher.ProcessLauncher
import com.jetbrains.toolbox.tools.launcher.ToolLauncher
import com.jetbrains.toolbox.tools.logs.ToolLogCollector
import com.jetbrains.toolbox.tools.model.ExtensionRegistrar
import com.jetbrains.toolbox.tools.model.ToolConfigurator
import com.jetbrains.toolbox.tools.model.ToolRefreshHandler
import com.jetbrains.toolbox.tools.model.ToolUninstallHandler
import com.jetbrains.toolbox.tools.model.licensing.LicenseInfoEntity
import com.jetbrains.toolbox.tools.model.licensing.LicenseInfoViewEntity
import com.jetbrains.toolbox.tools.process.workers.DiscoveringStateWorker
import com.jetbrains.toolbox.tools.process.workers.DiscoveringViaStatusStateWorker
import com.jetbrains.toolbox.tools.process.workers.ExitingStateWorker
import com.jetbrains.toolbox.tools.process.workers.LaunchingStateWorker
import com.jetbrains.toolbox.tools.provider.AvailableSubscriptionsProvider
import com.jetbrains.toolbox.tools.provider.AvailableToolsFacade
import com.jetbrains.toolbox.tools.provider.ChannelFileHelper
import com.jetbrains.toolbox.tools.provider.DetectedToolInfoProvider
import com.jetbrains.toolbox.tools.provider.IntelliJDetectedToolInfoProvider
import com.jetbrains.toolbox.tools.provider.LocalToolPathManager
import com.jetbrains.toolbox.tools.provider.LocalToolPathProvider
import com.jetbrains.toolbox.tools.provider.LocalToolProvider
import com.jetbrains.toolbox.tools.provider.LocalToolScanner
import com.jetbrains.toolbox.tools.provider.PreinstalledChannelFileHelper
import com.jetbrains.toolbox.tools.provider.linux.IJLikeLinuxDesktopFileFilter
import com.jetbrains.toolbox.tools.provider.linux.LinuxDesktopFileFilter
import com.jetbrains.toolbox.tools.provider.linux.LinuxDesktopFileScanner
import com.jetbrains.toolbox.tools.recovery.InstallationProgressTracker
import com.jetbrains.toolbox.tools.recovery.RecoveryManager
import com.jetbrains.toolbox.tools.recovery.RecoveryManagerImpl
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.KSerializer
import okio.Path
import org.koin.core.module.Module
import org.koin.core.qualifier.TypeQualifier
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.binds
import org.koin.dsl.module

// Koin modules of the tools subsystem: the client extension serializers module and the lazy
// tools module, which registers the tool launchers, providers, state managers, workers and
// recovery services, and tags the well-known applications.
val clientToolExtensionSerializersModule: Module = module {
  // Both serializers are factories, so each lookup returns a new instance; this module is pulled
  // into the tools module by includes().
  factory<KSerializer<out TunnelRequest>> { TunnelRequestSerializer() }
  factory<KSerializer<out TunnelResponse>> { TunnelResponseSerializer() }
}

val lazyToolsModule = module {
  includes(clientToolExtensionSerializersModule)
  // A factory yields a new registrar each time it is resolved.
  factory<ExtensionRegistrar>(TypeQualifier(LinuxExtensionRegistrar::class)) { LinuxExtensionRegistrar() }
  single { ProcessLauncherImpl() as ProcessLauncher }
  single { ToolLauncherImpl() as ToolLauncher }
  single { ToolUninstallerImpl() as ToolUninstaller }
  single { ToolRunningStatusCheckerImpl() as ToolRunningStatusChecker }
  // These definitions exist only on Linux, so elsewhere the desktop file filter and scanner cannot
  // be resolved.
  if (Os.isLinux()) {
    single(named("IntelliJ-like")) { IJLikeLinuxDesktopFileFilter() } bind LinuxDesktopFileFilter::class
    // get() takes the LinuxDesktopFileFilter bound on the line above.
    single<LocalToolPathProvider>(TypeQualifier(LinuxDesktopFileScanner::class)) { LinuxDesktopFileScanner(linuxDesktopFileFilter = get()) }
  }
  single { LocalToolPathManagerImpl() as LocalToolPathManager }
  // The named qualifier separates this provider from other IntelliJDetectedToolInfoProvider
  // definitions, and the binding also exposes it as a DetectedToolInfoProvider.
  single<IntelliJDetectedToolInfoProvider>(named("intellij provider")) {
    IntelliJDetectedToolInfoProviderImpl(get(), get())
  } bind DetectedToolInfoProvider::class
  single { LocalToolScannerImpl() as LocalToolScanner }
  single { LocalToolProviderImpl() as LocalToolProvider }
  single { LicenseAgreementManager() }
  single { ChannelFileHelperImpl() as ChannelFileHelper }
  single { PreinstalledChannelFileHelperImpl() as PreinstalledChannelFileHelper }
  single<ProtocolHandler>(TypeQualifier(ToolManagerProtocolHandler::class)) { ToolManagerProtocolHandler() }
  // Koin builds this eagerly when it starts rather than on first lookup, and ImageManager and
  // ImageCache lookups both return this one instance.
  single(createdAtStart = true) { ImageManagerImpl(localFileSystem = get(), environmentDirectories = get(), limitProvider = get()) } binds arrayOf(ImageManager::class, ImageCache::class)
  single { AvailableToolsFacadeImpl() as AvailableToolsFacade }
  single { AvailableSubscriptionsProviderImpl() as AvailableSubscriptionsProvider }
  // One instance serves both as KSerializer and as DeserializationStrategy under the
  // DefaultDeserializer.Extension name.
  single<KSerializer<*>>(named(DefaultDeserializer.Extension)) { DefaultDeserializerImpl() } bind DeserializationStrategy::class
  // The type qualifiers keep the several ToolRefreshHandler definitions apart, since they share
  // one declared type.
  single<ToolRefreshHandler>(TypeQualifier(BackupDirectoryCleaner::class)) { BackupDirectoryCleaner(fileSystem = get(), diskChecker = get()) }
  single<ToolRefreshHandler>(TypeQualifier(ToolIconRefresher::class)) { ToolIconRefresher(get()) }
  single<ToolRefreshHandler>(TypeQualifier(SymlinkInstallationPathHandler::class)) { SymlinkInstallationPathHandler(fileSystem = get()) }
  single<ToolLogCollector>(named("localLogCollector")) { localLogCollector(fileSystem = get(), environment = get()) }
  single<ToolLogCollector>(named("remoteLogCollector")) { remoteLogCollector(fileSystem = get(), environment = get()) }
  // As with the refresh handlers, the qualifier tells the configurators apart under the shared
  // ToolConfigurator type.
  single<ToolConfigurator>(TypeQualifier(PostInstallConfigurator::class)) { PostInstallConfigurator() }
  single<ToolConfigurator>(TypeQualifier(PostUpdateConfigurator::class)) { PostUpdateConfigurator() }
  single<ToolUninstallHandler>(TypeQualifier(PreUninstallHandler::class)) { PreUninstallHandler() }
  // ToolStateManager and LocalToolStateManager lookups resolve to the same instance.
  single { LocalToolStateManager() } binds arrayOf(ToolStateManager::class, LocalToolStateManager::class)
  single { LocalToolSettingsManager() } bind ToolSettingsManager::class
  single { LocalToolLaunchManager() } bind ToolLaunchManager::class
  // The four workers are separate singletons that share the ToolProcessStateWorker binding.
  single { LaunchingStateWorker() } bind ToolProcessStateWorker::class
  single { DiscoveringStateWorker() } bind ToolProcessStateWorker::class
  single { DiscoveringViaStatusStateWorker() } bind ToolProcessStateWorker::class
  single { ExitingStateWorker() } bind ToolProcessStateWorker::class
  single { LaunchRestrictionManager() }
  single { ToolProcessManagerImpl() as ToolProcessManager }
  single { ToolProcessManagerProviderImpl() as ToolProcessManagerProvider }
  // Each get() for the recovery directory must pass this same qualifier to reach the Path defined
  // here.
  val recoveryPath = named("recovery")
  // The recovery directory is created once, when the singleton is first resolved.
  single<Path>(recoveryPath) { fileSystem().createAppDirectory(named = "recovery", environment = get()) }
  single { InstallationProgressTracker.Factory(get(recoveryPath)) }
  single { RecoveryManagerImpl(get(recoveryPath), get()) } bind RecoveryManager::class
  // The recovery manager also acts as the channel state worker
  single<ChannelStateWorker>(TypeQualifier(RecoveryManagerImpl::class)) { get<RecoveryManagerImpl>() }
  single { IntellijToolBuildQuery() }
  single<ApplicationInfoService> { ApplicationInfoServiceImpl() }

  // A single list feeds both tags below, so adding an application here gives it both tags.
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

  tagApplications(IntelliJBasedOrJBProduct, intellijBasedOrJbApplications)

  tagApplications(CanChangeInstallationOnDetected, intellijBasedOrJbApplications)

  rhizomeEntity(LicenseInfoEntity)
  rhizomeEntity(LicenseInfoViewEntity)
}

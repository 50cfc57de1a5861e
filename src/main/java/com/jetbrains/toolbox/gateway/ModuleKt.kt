@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
@file:OptIn(org.koin.core.annotation.KoinInternalApi::class)

package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.Keychain
import com.jetbrains.toolbox.Notifications
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.WindowManager
import com.jetbrains.toolbox.enterprise.settings.toolbox.EnterpriseToolboxSettingsStorage
import com.jetbrains.toolbox.gateway.impl.ClientConnectionTracker
import com.jetbrains.toolbox.gateway.impl.GlobalLaunchServiceImpl
import com.jetbrains.toolbox.gateway.impl.RemoteToolLaunchManagerFactory
import com.jetbrains.toolbox.gateway.log.RemoteDevLogArchiveCollector
import com.jetbrains.toolbox.gateway.project.RemoteProjectListUpdateListener
import com.jetbrains.toolbox.gateway.ssh.SshClient
import com.jetbrains.toolbox.gateway.ssh.SshPasswordStore
import com.jetbrains.toolbox.gateway.station.LogCollectionStationService
import com.jetbrains.toolbox.gateway.wrapper.JavaPluginApiWrapperFactory
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.jbclient.clientLink.JBClientConnectionHandleManager
import com.jetbrains.toolbox.manager.DialogManager
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.rpc.RemoteToolboxClientFactory
import com.jetbrains.toolbox.platform.telemetry.TracerContextElement
import kotlinx.coroutines.CoroutineScope
import okio.FileSystem
import okio.Path
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope
import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.gateway.project.CustomToolLaunchMethodUpdater
import com.jetbrains.toolbox.gateway.project.RemoteProjectCache
import com.jetbrains.toolbox.gateway.project.RemoteProjectDetector
import com.jetbrains.toolbox.gateway.project.RemoteProjectLauncher
import com.jetbrains.toolbox.gateway.project.RemoteProjectSource
import com.jetbrains.toolbox.gateway.project.RemoteProjectStatusAggregatorImpl
import com.jetbrains.toolbox.gateway.project.RemoteToolLaunchMethodUpdater
import com.jetbrains.toolbox.i18n.I18nManager
import com.jetbrains.toolbox.project.projectDetector
import com.jetbrains.toolbox.project.projectLauncher
import com.jetbrains.toolbox.project.projectModelUpdater
import com.jetbrains.toolbox.gateway.impl.RemoteToolLaunchHelperFactory
import com.jetbrains.toolbox.gateway.methods.HostConnectionMethodsFactory
import com.jetbrains.toolbox.gateway.ssh.DelegatingSshClient
import com.jetbrains.toolbox.gateway.ssh.DirectSshClient
import com.jetbrains.toolbox.gateway.ssh.daemon.DaemonSshClient
import com.jetbrains.toolbox.gateway.ssh.daemon.DaemonSshFailureNotifier
import com.jetbrains.toolbox.platform.koin.WorkerScope
import kotlinx.coroutines.launch
import com.jetbrains.toolbox.gateway.impl.LocalToolStateAggregator
import com.jetbrains.toolbox.gateway.log.DummyRemoteDevLogArchiveCollector
import com.jetbrains.toolbox.gateway.project.DummyRemoteProjectStatusAggregator
import com.jetbrains.toolbox.gateway.project.RemoteProjectStatusAggregator
import com.jetbrains.toolbox.gateway.tool.ToolStateAggregator
import com.jetbrains.toolbox.tools.LocalToolStateManager
import com.jetbrains.toolbox.tools.ToolStateManager
import org.koin.core.definition.BeanDefinition
import org.koin.core.definition.Kind
import org.koin.core.definition.KoinDefinition
import org.koin.core.instance.SingleInstanceFactory
import org.koin.core.module.Module
import org.koin.core.registry.ScopeRegistry

// Koin definition functions that build the gateway services and protocol handlers.
// Each function resolves its dependencies from the given scope and returns the
// constructed instance.
private fun createPluginDataDirectoryProvider(scope: Scope, params: ParametersHolder): PluginDataDirectoryProvider {
  val fileSystem = scope.get<FileSystem>()
  // The directory is looked up by the "pluginDataDirectory" qualifier, so only a Path registered
  // under that name satisfies it; an unqualified Path definition is not used here.
  return PluginDataDirectoryProviderImpl(
    fileSystem,
    scope.get<Path>(named("pluginDataDirectory")),
  )
}

/**
 * Depends on the PluginDataDirectoryProvider definition above, which must be resolvable in the
 * same scope or this lookup throws.
 */
private fun createPluginsSettingsProvider(scope: Scope, params: ParametersHolder): PluginsSettingsProvider {
  return PluginsSettingsProviderImpl(
    pluginDataDirectoryProvider = scope.get<PluginDataDirectoryProvider>(),
    enterpriseToolboxSettingsStorage = scope.get<EnterpriseToolboxSettingsStorage>(),
    fileSystem = scope.get<FileSystem>(),
  )
}

private fun createPluginSecretStoreProvider(scope: Scope, params: ParametersHolder): PluginSecretStoreProvider {
  return PluginSecretStoreProviderImpl(scope.get<Keychain>())
}

/**
 * Builds a GlobalLaunchServiceImpl without resolving anything from the scope, so this definition
 * has no Koin dependencies.
 */
private fun createCustomLaunchService(scope: Scope, params: ParametersHolder): CustomLaunchService {
  return GlobalLaunchServiceImpl()
}

/**
 * The listener and action-provider lists come from getAll, which collects every matching
 * definition and yields an empty list when none is registered, so zero or more of each may be
 * contributed. Every other dependency uses get, which throws if no definition exists.
 */
private fun createJavaPluginApiWrapperFactory(scope: Scope, params: ParametersHolder): JavaPluginApiWrapperFactory {
  return JavaPluginApiWrapperFactory(
    remoteToolboxClientFactory = scope.get<RemoteToolboxClientFactory>(),
    pluginsSettingsProvider = scope.get<PluginsSettingsProvider>(),
    rawInterfacesFactory = scope.get<RawInterfacesFactory>(),
    pluginSecretStoreProvider = scope.get<PluginSecretStoreProvider>(),
    pluginDataDirectoryProvider = scope.get<PluginDataDirectoryProvider>(),
    windowManager = scope.get<WindowManager>(),
    remoteLogCollector = scope.get<RemoteDevLogArchiveCollector>(),
    remoteProjectListUpdateListeners = scope.getAll<RemoteProjectListUpdateListener>(),
    sshPasswordStore = scope.get<SshPasswordStore>(),
    actionProviders = scope.getAll<DevEnvironmentActionProvider>(),
    // The plugins' spans are traced: the global scope handed to the factory carries the tracer it takes.
    globalCoroutineScope = CoroutineScope(scope.get<CoroutineScope>().coroutineContext + TracerContextElement()),
    statisticsManager = scope.get<StatisticsManager>(),
    clientHandleManager = scope.get<JBClientConnectionHandleManager>(),
    toolToConnectionAssociationManager = scope.get<ToolToConnectionAssociationManager>(),
    clientConnectionTracker = scope.get<ClientConnectionTracker>(),
    dialogManager = scope.get<DialogManager>(),
    sshClient = scope.get<SshClient>(),
    remoteToolLaunchManagerFactory = scope.get<RemoteToolLaunchManagerFactory>(),
  )
}

/**
 * Takes the same collector and tracker types as the wrapper factory; whether both see one instance
 * depends on how those definitions are registered.
 */
private fun createLogCollectionStationService(scope: Scope, params: ParametersHolder): LogCollectionStationService {
  return LogCollectionStationService(
    logArchiveCollector = scope.get<RemoteDevLogArchiveCollector>(),
    clientConnectionTracker = scope.get<ClientConnectionTracker>(),
  )
}

private fun createGatewayProtocolHandler(scope: Scope, params: ParametersHolder): GatewayProtocolHandler {
  return GatewayProtocolHandler(
    environmentManager = scope.get<DevEnvironmentManager>(),
    pluginManager = scope.get<PluginManager>(),
    snackbarManager = scope.get<SnackbarManager>(),
    windowManager = scope.get<WindowManager>(),
    i18n = scope.get<I18n>(),
    uiGlobalState = scope.get<UIGlobalState>(),
  )
}

/**
 * Uninstall and reload handlers take the same three dependencies and differ only in the handler
 * type built.
 */
private fun createUninstallPluginProtocolHandler(scope: Scope, params: ParametersHolder): UninstallPluginProtocolHandler {
  return UninstallPluginProtocolHandler(
    pluginManager = scope.get<PluginManager>(),
    notifications = scope.get<Notifications>(),
    i18n = scope.get<I18n>(),
  )
}

private fun createReloadPluginProtocolHandler(scope: Scope, params: ParametersHolder): ReloadPluginProtocolHandler {
  return ReloadPluginProtocolHandler(
    pluginManager = scope.get<PluginManager>(),
    notifications = scope.get<Notifications>(),
    i18n = scope.get<I18n>(),
  )
}

/** The gateway's plugin hosting: plugin data, settings and secrets, the plugin API wrapper, and its links. */
internal val gatewayPluginsModule = org.koin.dsl.module {
    single { createPluginDataDirectoryProvider(this, it) }
    single { createPluginsSettingsProvider(this, it) }
    single { createPluginSecretStoreProvider(this, it) }
    single { createCustomLaunchService(this, it) }
    single { createJavaPluginApiWrapperFactory(this, it) }
    single<com.intellij.station.comms.common.api.StationServiceRequestHandler>(named("logCollection")) { createLogCollectionStationService(this, it) }
    single<com.jetbrains.toolbox.protocolhandler.ProtocolHandler>(named("gateway")) { createGatewayProtocolHandler(this, it) }
    single<com.jetbrains.toolbox.protocolhandler.ProtocolHandler>(named("uninstallPlugin")) { createUninstallPluginProtocolHandler(this, it) }
    single<com.jetbrains.toolbox.protocolhandler.ProtocolHandler>(named("reloadPlugin")) { createReloadPluginProtocolHandler(this, it) }
}

/**
 * Each get() infers its type from the constructor parameter it fills and resolves it from this
 * Koin scope. If two parameters share a type, swapping them still compiles.
 */
private fun Scope.clientConnectionTracker(it: ParametersHolder): ClientConnectionTracker =
  ClientConnectionTracker(get(), get(), get())

private fun Scope.connectionStateListener(it: ParametersHolder): ConnectionStateListener =
  ConnectionStateListener(get())

private fun Scope.rawInterfacesFactory(it: ParametersHolder): RawInterfacesFactory =
  RawInterfacesFactoryImpl(
    toolCounterpartManager = get(),
    toolLogCollector = get(named("remoteLogCollector")),
    i18n = get<I18nManager>().state,
    remoteToolboxConfigurationManager = get(),
    remoteDevLogArchiveCollector = get(),
    keychain = get(),
    coroutineScope = get(),
    imageCache = get(),
    coroutineExceptionHandler = get(),
  )

private fun Scope.environmentVisibilityManager(it: ParametersHolder): EnvironmentVisibilityManager =
  EnvironmentVisibilityManagerImpl(get())

private fun Scope.sshPasswordStore(it: ParametersHolder): SshPasswordStore =
  SshPasswordStore(get())

private fun Scope.remoteProjectLauncher(it: ParametersHolder): RemoteProjectLauncher =
  RemoteProjectLauncher(get())

private fun Scope.remoteProjectDetector(it: ParametersHolder): RemoteProjectDetector =
  RemoteProjectDetector(get())

private fun Scope.remoteToolLaunchMethodUpdater(it: ParametersHolder): RemoteToolLaunchMethodUpdater =
  RemoteToolLaunchMethodUpdater(get(), get())

private fun Scope.customToolLaunchMethodUpdater(it: ParametersHolder): CustomToolLaunchMethodUpdater =
  CustomToolLaunchMethodUpdater(get(), get(), get())

/**
 * The cache file is remote_projects.json under the Toolbox cache location. Renaming or moving it
 * means projects cached at the old path are no longer read.
 */
private fun Scope.remoteProjectCache(it: ParametersHolder): RemoteProjectCache =
  RemoteProjectCache(get<WellKnownPaths>().toolboxCacheLocation.resolve("remote_projects.json"), get())

private fun Scope.remoteProjectSource(it: ParametersHolder): RemoteProjectSource =
  RemoteProjectSource(get(), get(), get())

private fun Scope.remoteProjectStatusAggregator(it: ParametersHolder): RemoteProjectStatusAggregator =
  RemoteProjectStatusAggregatorImpl(providerManager = get(), localToolProcessManager = get(), coroutineScope = get())

/** The gateway's environments, connections and remote projects. */
internal val gatewayEnvironmentsModule = org.koin.dsl.module {
    single { clientConnectionTracker(it) }
    single { connectionStateListener(it) }
    single { rawInterfacesFactory(it) }
    single { environmentVisibilityManager(it) }
    single { sshPasswordStore(it) }
    projectLauncher { remoteProjectLauncher(it) }
    projectDetector { remoteProjectDetector(it) }
    projectModelUpdater { remoteToolLaunchMethodUpdater(it) }
    single { customToolLaunchMethodUpdater(it) }
    single { remoteProjectCache(it) }
    single { remoteProjectSource(it) }
    single { remoteProjectStatusAggregator(it) }
}

// Koin factory functions that build the gateway's SSH clients, the daemon failure
// notifier, the reported failures worker and the host connection and remote tool
// launch components.
object ModuleKt {

  private fun createDaemonSshFailureNotifier(scope: Scope, parameters: ParametersHolder): DaemonSshFailureNotifier {
    return DaemonSshFailureNotifier(
      localLogCollector = scope.get(),
      osIntegrationManager = scope.get(),
      urlHandler = scope.get()
    )
  }

  private fun launchReportedFailuresWorker(worker: WorkerScope) {
    // The notifier is resolved inside the coroutine, so the lookup runs on the worker rather than
    // in the caller. If the worker scope is cancelled before the coroutine starts, no reported
    // failures are shown.
    worker.launch {
      val daemonSshFailureNotifier = worker.koinScope.get<DaemonSshFailureNotifier>()
      daemonSshFailureNotifier.showReportedFailures()
    }
  }

  /**
   * failureNotifier is resolved from the scope, so a DaemonSshFailureNotifier definition must
   * exist or creation fails.
   */
  private fun createDaemonSshClient(scope: Scope, parameters: ParametersHolder): DaemonSshClient {
    return DaemonSshClient(
      pluginApiConnectionInfoPreprocessor = scope.get(),
      sshPromptHandlerFactory = scope.get(),
      notifier = scope.get(),
      scope = scope.get()
    )
  }

  /**
   * Declared as SshClient, so code asking for SshClient gets this delegating client. Building it
   * resolves both the direct and the daemon client right away, so both need Koin definitions under
   * their own types.
   */
  private fun createSshClient(scope: Scope, parameters: ParametersHolder): SshClient {
    return DelegatingSshClient(
      settingsManager = scope.get(),
      directSshClient = scope.get(),
      daemonSshClient = scope.get()
    )
  }

  private fun createDirectSshClient(scope: Scope, parameters: ParametersHolder): DirectSshClient {
    return DirectSshClient(
      sshConnectionService = scope.get(),
      sshPromptHandlerFactory = scope.get(),
      pluginApiConnectionInfoPreprocessor = scope.get(),
      settingsManager = scope.get(),
      appScope = scope.get()
    )
  }

  private fun createHostConnectionMethodsFactory(scope: Scope, parameters: ParametersHolder): HostConnectionMethodsFactory {
    return HostConnectionMethodsFactory(
      builtInServer = scope.get(),
      handleManager = scope.get(),
      clientManager = scope.get(),
      visibilityManager = scope.get(),
      statisticsManager = scope.get(),
      clientConnectionTracker = scope.get(),
      clientProvider = scope.get(),
      discoveryService = scope.get(),
      coroutineScope = scope.get()
    )
  }

  private fun createRemoteToolLaunchHelperFactory(scope: Scope, parameters: ParametersHolder): RemoteToolLaunchHelperFactory {
    return RemoteToolLaunchHelperFactory(
      airProtocolHandler = scope.get(),
      availableTools = scope.get()
    )
  }

  /**
   * Uses the two factories built above, so both must be registered in the same reachable scope.
   */
  private fun createRemoteToolLaunchManagerFactory(scope: Scope, parameters: ParametersHolder): RemoteToolLaunchManagerFactory {
    return RemoteToolLaunchManagerFactory(
      hostConnectionMethodsFactory = scope.get(),
      remoteToolLaunchHelperFactory = scope.get(),
      toolToConnectionAssociationManager = scope.get(),
      notificationManager = scope.get(),
      snackbarManager = scope.get()
    )
  }

  /** The SSH clients (in this process, through the daemon, and the one that picks), and the launch factories. */
  internal val sshModule = org.koin.dsl.module {
    single { createDaemonSshFailureNotifier(this, it) }
    single { createDaemonSshClient(this, it) }
    single { createDirectSshClient(this, it) }
    single { createSshClient(this, it) }
    single { createHostConnectionMethodsFactory(this, it) }
    single { createRemoteToolLaunchHelperFactory(this, it) }
    single { createRemoteToolLaunchManagerFactory(this, it) }
  }
}

// Registers the dummy gateway's singleton dependencies with Koin: the factory
// functions for each singleton and the module body that defines them.
private fun createPluginManager(_scope: Scope, parametersHolder: ParametersHolder): PluginManager =
  DummyPluginManager()

private fun createDevEnvironmentManager(_scope: Scope, parametersHolder: ParametersHolder): DevEnvironmentManager =
  DummyDevEnvironmentManager()

private fun createEnvironmentVisibilityManager(_scope: Scope, parametersHolder: ParametersHolder): EnvironmentVisibilityManager =
  DummyEnvironmentVisibilityManager()

private fun createRemoteDevLogArchiveCollector(_scope: Scope, parametersHolder: ParametersHolder): RemoteDevLogArchiveCollector =
  DummyRemoteDevLogArchiveCollector()

private fun createRemoteProjectStatusAggregator(_scope: Scope, parametersHolder: ParametersHolder): RemoteProjectStatusAggregator =
  DummyRemoteProjectStatusAggregator()

/**
 * Unlike the other factories, this one depends on another definition. It looks up the
 * ToolStateManager bound under the LocalToolStateManager class with no qualifier, so resolution
 * fails unless that exact binding is registered.
 */
private fun createToolStateAggregator(_scope: Scope, parametersHolder: ParametersHolder): ToolStateAggregator =
  LocalToolStateAggregator(_scope.get<ToolStateManager>(LocalToolStateManager::class, null, null))

internal fun dummyGatewayModule(module: Module) {
  // PluginManager singleton
  run {
    // Each block binds one type in the root scope with no qualifier and no secondary types.
    // Lookups must therefore use this exact declared type, and an implementation class or
    // supertype will not match. Every block below follows this pattern.
    val definition = BeanDefinition(ScopeRegistry.rootScopeQualifier, PluginManager::class, null, definition = { parametersHolder ->
        createPluginManager(this, parametersHolder)
     }, kind = Kind.Singleton, secondaryTypes = emptyList())
    // Kind.Singleton with SingleInstanceFactory means the factory function runs at most once per
    // Koin application. Every later get returns that first instance.
    val factory = SingleInstanceFactory(definition)
    // Registration happens here. Another definition of the same type with no qualifier would
    // collide with this index entry.
    module.indexPrimaryType(factory)
    // When the module is marked created-at-start, the instance is built eagerly at Koin startup.
    // Otherwise it is built on the first get, and for ToolStateAggregator that first get is also
    // when a missing LocalToolStateManager would surface.
    if (module._createdAtStart) {
      module.prepareForCreationAtStart(factory)
    }
    KoinDefinition<PluginManager>(module = module, factory = factory)
  }

  // DevEnvironmentManager singleton
  run {
    val definition = BeanDefinition(ScopeRegistry.rootScopeQualifier, DevEnvironmentManager::class, null, definition = { parametersHolder ->
        createDevEnvironmentManager(this, parametersHolder)
     }, kind = Kind.Singleton, secondaryTypes = emptyList())
    val factory = SingleInstanceFactory(definition)
    module.indexPrimaryType(factory)
    if (module._createdAtStart) {
      module.prepareForCreationAtStart(factory)
    }
    KoinDefinition<DevEnvironmentManager>(module = module, factory = factory)
  }

  // EnvironmentVisibilityManager singleton
  run {
    val definition = BeanDefinition(ScopeRegistry.rootScopeQualifier, EnvironmentVisibilityManager::class, null, definition = { parametersHolder ->
        createEnvironmentVisibilityManager(this, parametersHolder)
     }, kind = Kind.Singleton, secondaryTypes = emptyList())
    val factory = SingleInstanceFactory(definition)
    module.indexPrimaryType(factory)
    if (module._createdAtStart) {
      module.prepareForCreationAtStart(factory)
    }
    KoinDefinition<EnvironmentVisibilityManager>(module = module, factory = factory)
  }

  // RemoteDevLogArchiveCollector singleton
  run {
    val definition = BeanDefinition(ScopeRegistry.rootScopeQualifier, RemoteDevLogArchiveCollector::class, null, definition = { parametersHolder ->
        createRemoteDevLogArchiveCollector(this, parametersHolder)
     }, kind = Kind.Singleton, secondaryTypes = emptyList())
    val factory = SingleInstanceFactory(definition)
    module.indexPrimaryType(factory)
    if (module._createdAtStart) {
      module.prepareForCreationAtStart(factory)
    }
    KoinDefinition<RemoteDevLogArchiveCollector>(module = module, factory = factory)
  }

  // RemoteProjectStatusAggregator singleton
  run {
    val definition = BeanDefinition(ScopeRegistry.rootScopeQualifier, RemoteProjectStatusAggregator::class, null, definition = { parametersHolder ->
        createRemoteProjectStatusAggregator(this, parametersHolder)
     }, kind = Kind.Singleton, secondaryTypes = emptyList())
    val factory = SingleInstanceFactory(definition)
    module.indexPrimaryType(factory)
    if (module._createdAtStart) {
      module.prepareForCreationAtStart(factory)
    }
    KoinDefinition<RemoteProjectStatusAggregator>(module = module, factory = factory)
  }

  // ToolStateAggregator singleton
  run {
    val definition = BeanDefinition(ScopeRegistry.rootScopeQualifier, ToolStateAggregator::class, null, definition = { parametersHolder ->
        createToolStateAggregator(this, parametersHolder)
     }, kind = Kind.Singleton, secondaryTypes = emptyList())
    val factory = SingleInstanceFactory(definition)
    module.indexPrimaryType(factory)
    if (module._createdAtStart) {
      module.prepareForCreationAtStart(factory)
    }
    KoinDefinition<ToolStateAggregator>(module = module, factory = factory)
  }
}

/*
 * Registers the gateway's services in Koin. Private builder functions resolve each constructor
 * argument from the Scope they are given, and the module values bind the results by type and,
 * where needed, by name. gatewayModule includes the remote, connection, plugins, environments and
 * SSH modules and adds the plugin management, marketplace and environment manager bindings. Koin
 * runs a single definition once, on first lookup unless its module is created at start, and runs a
 * factory definition on every lookup. dummyGatewayModule builds singleton definitions by hand
 * through Koin members outside its public API, which the file-level opt-in and suppressions
 * permit.
 */
@file:JvmName("GatewayModuleKt")
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
@file:OptIn(org.koin.core.annotation.KoinInternalApi::class)

package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.applicationsRefreshStep
import com.jetbrains.toolbox.gateway.impl.ToolCounterpartManagerImpl
import com.jetbrains.toolbox.protocolhandler.protocolHandler
import com.jetbrains.toolbox.gateway.pluginManagement.InstalledPluginsRegistry
import com.jetbrains.toolbox.gateway.pluginManagement.MarketplacePluginFetcher
import com.jetbrains.toolbox.gateway.pluginManagement.MarketplacePluginsProvider
import com.jetbrains.toolbox.gateway.pluginManagement.MarketplaceProgressUtil
import com.jetbrains.toolbox.gateway.pluginManagement.PluginManagerImpl
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.module
import com.jetbrains.app.daemon.agent.deploy.JbrDistributionProvider
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.OfflineModeManager
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccountProvider
import com.jetbrains.toolbox.api.remoteDev.deploy.AgentDistributionProvider
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.gateway.config.EnterpriseAccountConfigurationProvider
import com.jetbrains.toolbox.gateway.config.GoogleAccountConfigurationProvider
import com.jetbrains.toolbox.gateway.config.JBAccountConfigurationProvider
import com.jetbrains.toolbox.gateway.config.RemoteToolboxConfigurationManager
import com.jetbrains.toolbox.gateway.config.RemoteToolboxConfigurationProvider
import com.jetbrains.toolbox.gateway.deploy.DownloadableToolboxAgentDistributionProvider
import com.jetbrains.toolbox.gateway.deploy.LocalSnapshotToolboxAgentDistributionProvider
import com.jetbrains.toolbox.gateway.deploy.logs.RemoteDevLogArchiveCollectorImpl
import com.jetbrains.toolbox.gateway.impl.RemoteToolStateAggregator
import com.jetbrains.toolbox.gateway.log.RemoteDevLogArchiveCollector
import com.jetbrains.toolbox.gateway.project.CachedRemoteProjectSource
import com.jetbrains.toolbox.gateway.project.RemoteProjectLogCollector
import com.jetbrains.toolbox.gateway.project.toProjectEnvironmentId
import com.jetbrains.toolbox.project.ProjectLogCollector
import com.jetbrains.toolbox.project.ProjectManager
import com.jetbrains.toolbox.project.filteredBy
import com.jetbrains.toolbox.project.RemoteProject
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.tools.LocalToolStateManager
import okio.FileSystem
import org.koin.core.error.DefinitionParameterException
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.koin.ext.getFullName
import com.jetbrains.toolbox.gateway.impl.ClientConnectionHandler
import com.jetbrains.toolbox.gateway.impl.RemoteEventHandler
import com.jetbrains.toolbox.gateway.impl.RemoteProxyPasswordConfigurationProvider
import com.jetbrains.toolbox.gateway.ssh.PluginApiConnectionInfoPreprocessor
import com.jetbrains.toolbox.gateway.ssh.RemoteDevConnectionProtocolHandler
import com.jetbrains.toolbox.gateway.ssh.ToolboxSshPromptHandlerFactory
import com.jetbrains.toolbox.gateway.ssh.configImport.intellij.IntellijSshConfigImporter
import com.jetbrains.toolbox.gateway.ssh.configImport.intellij.IntellijSshConfigManager
import com.jetbrains.toolbox.gateway.tools.ToolHintParser
import com.jetbrains.toolbox.gateway.tools.ToolHintParserImpl
import com.jetbrains.toolbox.gateway.wrapper.IdeConnectionRequestHandler
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.StringQualifier
import com.jetbrains.toolbox.Keychain
import com.jetbrains.toolbox.Notifications
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.WindowManager
import com.jetbrains.toolbox.enterprise.settings.toolbox.EnterpriseToolboxSettingsStorage
import com.jetbrains.toolbox.gateway.impl.ClientConnectionTracker
import com.jetbrains.toolbox.gateway.impl.GlobalLaunchServiceImpl
import com.jetbrains.toolbox.gateway.impl.RemoteToolLaunchManagerFactory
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
import okio.Path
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
import com.jetbrains.toolbox.tools.ToolStateManager
import org.koin.core.definition.BeanDefinition
import org.koin.core.definition.Kind
import org.koin.core.definition.KoinDefinition
import org.koin.core.instance.SingleInstanceFactory
import org.koin.core.registry.ScopeRegistry

/**
 * Bound only as ToolStateAggregator in gatewayRemoteModule, so a lookup for
 * RemoteToolStateAggregator itself finds no definition. The second argument is fetched explicitly
 * as LocalToolStateManager. The other two are inferred from the constructor's parameter types. The
 * parameters holder is not read.
 */
private fun createRemoteToolStateAggregator(
    scope: Scope,
    it: ParametersHolder
): RemoteToolStateAggregator = RemoteToolStateAggregator(
    scope.get(),
    scope.get<LocalToolStateManager>(),
    scope.get()
)

/**
 * Registered as an unqualified single, so every lookup of CachedRemoteProjectSource shares the
 * instance built here from the DevEnvironmentManager and one more inferred dependency.
 */
private fun createCachedRemoteProjectSource(
    scope: Scope,
    it: ParametersHolder
): CachedRemoteProjectSource {
    val manager = scope.get<DevEnvironmentManager>()
    return CachedRemoteProjectSource(manager, scope.get())
}

/**
 * Builds nothing: it returns the existing CachedRemoteProjectSource single. The ProjectDetector
 * and RemoteProjectListUpdateListener bindings named cachedRemote therefore both hand out that
 * same object instead of separate copies. As a RemoteProjectListUpdateListener definition, it is
 * also among the results of getAll in createJavaPluginApiWrapperFactory.
 */
private fun findCachedRemoteProjectSource(
    scope: Scope,
    it: ParametersHolder
): CachedRemoteProjectSource {
    return scope.get<CachedRemoteProjectSource>()
}

/**
 * Backs the ProjectManager factory named remote, so each lookup builds a fresh filtered view and
 * must pass a DevEnvironmentId as the definition parameter. The id is turned into the project-side
 * string by toProjectEnvironmentId. When no DevEnvironmentId is passed,
 * DefinitionParameterException is thrown with the type's full name, rather than an unfiltered
 * manager being returned.
 */
private fun createFilteredProjectManager(scope: Scope, it: ParametersHolder): ProjectManager {
    val environmentId: String =
        it.getOrNull<DevEnvironmentId>()?.toProjectEnvironmentId()
            ?: throw DefinitionParameterException("No value found for type '${DevEnvironmentId::class.getFullName()}'")

    // Only remote projects that belong to the requested environment
    return scope.get<ProjectManager>().filteredBy {
        // The is test does two jobs: it drops every project that is not a RemoteProject, and its
        // smart cast is what lets environmentId be read.
        it is RemoteProject && it.environmentId == environmentId
    }
}

/**
 * Backs the ProjectLogCollector factory named remote. Like the filtered ProjectManager, it
 * requires a DevEnvironmentId definition parameter and throws DefinitionParameterException without
 * one. It then passes that id first to RemoteProjectLogCollector, followed by three inferred
 * dependencies.
 */
private fun createProjectLogCollector(
    scope: Scope,
    it: ParametersHolder
): ProjectLogCollector {
    val devEnvironmentId: DevEnvironmentId =
        it.getOrNull<DevEnvironmentId>()
            ?: throw DefinitionParameterException("No value found for type '${DevEnvironmentId::class.getFullName()}'")
    return RemoteProjectLogCollector(
        devEnvironmentId,
        scope.get(),
        scope.get(),
        scope.get()
    )
}

/**
 * The third argument is the dependency registered under the name remoteLogCollector, which
 * rawInterfacesFactory also resolves; the other arguments are unqualified lookups inferred from
 * the constructor. The result is registered as a single, so JavaPluginApiWrapperFactory and
 * LogCollectionStationService share one archive collector.
 */
private fun createRemoteDevLogArchiveCollector(
    scope: Scope,
    it: ParametersHolder
): RemoteDevLogArchiveCollector {
    return RemoteDevLogArchiveCollectorImpl(
        scope.get<FileSystem>(),
        scope.get(),
        scope.get(named("remoteLogCollector")),
        scope.get(),
        scope.get(),
        scope.get(),
        scope.get(),
        scope.get()
    )
}

/**
 * Chooses the agent distribution source once per Koin application, because its binding is a
 * single. When Build.isSNAPSHOT() is true, the local snapshot provider reads through the
 * FileSystem. Every other build gets the downloadable provider, together with the JBR distribution
 * provider and the offline-mode flag. isOfflineMode is read from OfflineModeManager when this
 * single is first created.
 */
private fun createAgentDistributionProvider(
    scope: Scope,
    params: ParametersHolder
): AgentDistributionProvider =
    if (Build.isSNAPSHOT()) {
        LocalSnapshotToolboxAgentDistributionProvider(
            scope.get(),
            scope.get<FileSystem>()
        )
    } else {
        DownloadableToolboxAgentDistributionProvider(
            scope.get(),
            scope.get(),
            jbrDistributionProvider = scope.get<JbrDistributionProvider>(),
            isOfflineMode = scope.get<OfflineModeManager>().isOfflineMode
        )
    }

/**
 * Forwards the unqualified AgentDistributionProvider lookup to the definition named
 * defaultAgentProvider. Both keys therefore yield the same instance, and a caller that asks
 * without a qualifier still gets the build-dependent choice.
 */
private fun createDefaultAgentProvider(
    scope: Scope,
    params: ParametersHolder
): AgentDistributionProvider =
    scope.get<AgentDistributionProvider>(named("defaultAgentProvider"))


/**
 * getAll gathers every RemoteToolboxConfigurationProvider definition in the Koin application. That
 * is the jba, google and enterprise ones in gatewayRemoteModule, plus the proxyPassword one in
 * gatewayConnectionModule when both modules are loaded. Because the manager is a single, its list
 * is fixed at the moment it is first created.
 */
private fun createRemoteToolboxConfigurationManager(
    scope: Scope,
    params: ParametersHolder
): RemoteToolboxConfigurationManager {
    return RemoteToolboxConfigurationManager(
        scope.getAll<RemoteToolboxConfigurationProvider>()
    )
}

/**
 * This provider and the Google one each take one inferred dependency. They are registered under
 * distinct names because several singles of the same type and the same qualifier would share one
 * Koin key.
 */
private fun createJBAccountConfigurationProvider(
    scope: Scope,
    params: ParametersHolder
): JBAccountConfigurationProvider {
    return JBAccountConfigurationProvider(scope.get())
}

private fun createGoogleAccountConfigurationProvider(
    scope: Scope,
    params: ParametersHolder
): GoogleAccountConfigurationProvider {
    return GoogleAccountConfigurationProvider(scope.get())
}

private fun createEnterpriseAccountConfigurationProvider(
    scope: Scope,
    params: ParametersHolder
): EnterpriseAccountConfigurationProvider {
    return EnterpriseAccountConfigurationProvider(
        scope.get<SettingsManager>(),
        scope.get<ToolboxEnterpriseAccountProvider>(),
        scope.get<EnterpriseConfigManager>()
    )
}

/** The remote projects, logs, agent distribution and remote configuration of the gateway. */
internal val gatewayRemoteModule = org.koin.dsl.module {
    single<com.jetbrains.toolbox.gateway.tool.ToolStateAggregator> { createRemoteToolStateAggregator(this, it) }
    single { createCachedRemoteProjectSource(this, it) }
    single<com.jetbrains.toolbox.project.ProjectDetector>(named("cachedRemote")) { findCachedRemoteProjectSource(this, it) }
    single<com.jetbrains.toolbox.gateway.project.RemoteProjectListUpdateListener>(named("cachedRemote")) { findCachedRemoteProjectSource(this, it) }
    // This is a factory rather than a single because the result depends on the DevEnvironmentId
    // passed in; a cached instance would only ever serve the first environment asked for.
    factory<ProjectManager>(named("remote")) { createFilteredProjectManager(this, it) }
    factory<ProjectLogCollector>(named("remote")) { createProjectLogCollector(this, it) }
    single<RemoteDevLogArchiveCollector> { createRemoteDevLogArchiveCollector(this, it) }
    single<AgentDistributionProvider>(named("defaultAgentProvider")) { createAgentDistributionProvider(this, it) }
    single<AgentDistributionProvider> { createDefaultAgentProvider(this, it) }
    single { createRemoteToolboxConfigurationManager(this, it) }
    single<RemoteToolboxConfigurationProvider>(named("jba")) { createJBAccountConfigurationProvider(this, it) }
    single<RemoteToolboxConfigurationProvider>(named("google")) { createGoogleAccountConfigurationProvider(this, it) }
    single<RemoteToolboxConfigurationProvider>(named("enterprise")) { createEnterpriseAccountConfigurationProvider(this, it) }
}

/**
 * Each Scope extension from here down to pluginApiConnectionInfoPreprocessor ignores its
 * ParametersHolder, which it takes to match Koin's definition lambda. Each fills its constructor
 * arguments with get() on the receiver scope, and the type of every lookup comes from the named
 * constructor parameter.
 */
private fun Scope.remoteProxyPasswordConfigurationProvider(@Suppress("UNUSED_PARAMETER") ignore: ParametersHolder) = RemoteProxyPasswordConfigurationProvider(
  keychain = get()
)

private fun Scope.remoteEventHandler(@Suppress("UNUSED_PARAMETER") ignore: ParametersHolder) = RemoteEventHandler(
  notificationManager = get(),
  snackbarManager = get(),
  urlHandler = get()
)

/**
 * Has no dependencies. As a single, the same association manager reaches both
 * RemoteToolLaunchManagerFactory and JavaPluginApiWrapperFactory.
 */
private fun Scope.toolToConnectionAssociationManager(@Suppress("UNUSED_PARAMETER") ignore: ParametersHolder) = ToolToConnectionAssociationManager()

/**
 * The declared return type makes the single register under DevEnvironmentActionProvider instead of
 * the implementation class. This is what lets getAll of DevEnvironmentActionProvider in
 * createJavaPluginApiWrapperFactory find it.
 */
private fun Scope.devEnvironmentActionProvider(@Suppress("UNUSED_PARAMETER") ignore: ParametersHolder): DevEnvironmentActionProvider = DefaultDevEnvironmentActionProvider(
  remoteLogCollector = get(),
  uiState = get(),
)

private fun Scope.clientConnectionHandler(@Suppress("UNUSED_PARAMETER") ignore: ParametersHolder): ClientConnectionHandler {
  return ClientConnectionHandler(
    envManager = get(),
    connectionTracker = get(),
    toolboxSshPromptHandlerFactory = get(),
    windowManager = get(),
    uiGlobalState = get(),
    i18n = get(),
    visibilityManager = get(),
    globalScope = get()
  )
}

private fun Scope.intellijSshConfigImporter(@Suppress("UNUSED_PARAMETER") ignore: ParametersHolder) = IntellijSshConfigImporter(
  fs = get()
)

private fun Scope.intellijSshConfigManager(@Suppress("UNUSED_PARAMETER") ignore: ParametersHolder) = IntellijSshConfigManager(
  toolManager = get(),
  importer = get(),
  intellijDirectoriesPathResolver = get()
)

private fun Scope.jbrDistributionProvider(@Suppress("UNUSED_PARAMETER") ignore: ParametersHolder) = JbrDistributionProvider()

/**
 * Also takes the qualifier to use for project manager lookups; gatewayConnectionModule passes
 * named("remote"). The lambda hands its argument on as the only definition parameter. The remote
 * factories in gatewayRemoteModule read that parameter as a DevEnvironmentId and throw
 * DefinitionParameterException when it is missing, so each call of the lambda builds a new
 * filtered manager.
 */
private fun Scope.ideConnectionRequestHandler(remote: StringQualifier, @Suppress("UNUSED_PARAMETER") ignore: ParametersHolder) = IdeConnectionRequestHandler(
  hintParser = get(),
  devEnvironmentManager = get(),
  // Resolves the remote project manager for the given environment id
  projectManagerForEnvironment = {
    get(remote) { parametersOf(it) }
  },
  customLaunchService = get(),
  coroutineScope = get(),
)

private fun Scope.toolHintParser(@Suppress("UNUSED_PARAMETER") ignore: ParametersHolder): ToolHintParser = ToolHintParserImpl()

/**
 * Takes the same six dependencies as GatewayProtocolHandler in gatewayPluginsModule. The two are
 * registered as ProtocolHandler under different names, remoteDevConnection and gateway, so neither
 * replaces the other.
 */
private fun Scope.remoteDevConnectionProtocolHandler(@Suppress("UNUSED_PARAMETER") ignore: ParametersHolder) = RemoteDevConnectionProtocolHandler(
  environmentManager = get(),
  pluginManager = get(),
  snackbarManager = get(),
  windowManager = get(),
  i18n = get(),
  uiGlobalState = get()
)

private fun Scope.toolboxSshPromptHandlerFactory(@Suppress("UNUSED_PARAMETER") ignore: ParametersHolder) = ToolboxSshPromptHandlerFactory(
  devEnvironmentManager = get(),
  dialogManager = get(),
  sshPasswordStore = get()
)

private fun Scope.pluginApiConnectionInfoPreprocessor(@Suppress("UNUSED_PARAMETER") ignore: ParametersHolder) = PluginApiConnectionInfoPreprocessor(
  fs = get()
)

/** The gateway's connection services: client connections, SSH prompts and config import, links, remote events. */
internal val gatewayConnectionModule = org.koin.dsl.module {
    // Named proxyPassword so that it joins the jba, google and enterprise providers without taking
    // their key; RemoteToolboxConfigurationManager collects it through getAll.
    single<com.jetbrains.toolbox.gateway.config.RemoteToolboxConfigurationProvider>(org.koin.core.qualifier.named("proxyPassword")) { remoteProxyPasswordConfigurationProvider(it) }
    single { remoteEventHandler(it) }
    single { toolToConnectionAssociationManager(it) }
    single { devEnvironmentActionProvider(it) }
    single { clientConnectionHandler(it) }
    // Fetches the ClientConnectionHandler single, so this StationServiceRequestHandler named
    // clientRemoteConnection and the handler's own binding are one object.
    single<com.intellij.station.comms.common.api.StationServiceRequestHandler>(org.koin.core.qualifier.named("clientRemoteConnection")) { get<ClientConnectionHandler>() }
    single { intellijSshConfigImporter(it) }
    single { intellijSshConfigManager(it) }
    single { jbrDistributionProvider(it) }
    single { ideConnectionRequestHandler(org.koin.core.qualifier.named("remote"), it) }
    single { toolHintParser(it) }
    single<com.jetbrains.toolbox.protocolhandler.ProtocolHandler>(org.koin.core.qualifier.named("remoteDevConnection")) { remoteDevConnectionProtocolHandler(it) }
    single { toolboxSshPromptHandlerFactory(it) }
    single { pluginApiConnectionInfoPreprocessor(it) }
}

// Koin definition functions that build the gateway services and protocol handlers.
// Each function resolves its dependencies from the given scope and returns the
// constructed instance.
private fun createPluginDataDirectoryProvider(scope: Scope, params: ParametersHolder): PluginDataDirectoryProvider {
  // The directory comes from the Path bound under the name pluginDataDirectory.
  // PluginsSettingsProvider and JavaPluginApiWrapperFactory both request this single, so they work
  // on the same directory provider.
  val fileSystem = scope.get<FileSystem>()
  return PluginDataDirectoryProviderImpl(
    fileSystem,
    scope.get<Path>(named("pluginDataDirectory")),
  )
}

/**
 * Depends on the plugin data directory single, so the first lookup of this provider makes Koin
 * build that one first, if it does not exist yet.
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
 * Bound as CustomLaunchService through the declared return type, not as GlobalLaunchServiceImpl.
 * It has no dependencies.
 */
private fun createCustomLaunchService(scope: Scope, params: ParametersHolder): CustomLaunchService {
  return GlobalLaunchServiceImpl()
}

/**
 * Pulls most of the gateway's services into the plugin API wrapper; on first lookup, Koin builds
 * every single named here that does not exist yet. The two getAll calls collect the
 * RemoteProjectListUpdateListener and DevEnvironmentActionProvider definitions registered at that
 * moment. The coroutine scope handed over is a new CoroutineScope over the global scope's context,
 * which keeps any Job in that context. Cancelling that Job therefore also stops coroutines started
 * in the new scope.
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
 * Registered as a StationServiceRequestHandler named logCollection, next to the one named
 * clientRemoteConnection. It shares the archive collector and connection tracker singles with the
 * plugin API wrapper.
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
 * This handler and the reload handler are built from the same three dependencies. They are
 * registered as ProtocolHandler under the names uninstallPlugin and reloadPlugin.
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
 * JavaPluginApiWrapperFactory and LogCollectionStationService both request this single explicitly
 * by type, so they observe the same connection tracker.
 */
private fun Scope.clientConnectionTracker(it: ParametersHolder): ClientConnectionTracker =
  ClientConnectionTracker(get(), get(), get())

private fun Scope.connectionStateListener(it: ParametersHolder): ConnectionStateListener =
  ConnectionStateListener(get())

/**
 * The tool log collector comes from the remoteLogCollector name, as in
 * RemoteDevLogArchiveCollectorImpl. The i18n argument is the state property of the I18nManager
 * single, not the manager itself. JavaPluginApiWrapperFactory receives this single as
 * rawInterfacesFactory.
 */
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

/**
 * Bound as EnvironmentVisibilityManager. dummyGatewayModule binds the same type, with no
 * qualifier, to DummyEnvironmentVisibilityManager.
 */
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
 * The cache file is remote_projects.json inside WellKnownPaths.toolboxCacheLocation, joined with
 * Okio's Path.resolve. The second constructor argument is inferred.
 */
private fun Scope.remoteProjectCache(it: ParametersHolder): RemoteProjectCache =
  RemoteProjectCache(get<WellKnownPaths>().toolboxCacheLocation.resolve("remote_projects.json"), get())

private fun Scope.remoteProjectSource(it: ParametersHolder): RemoteProjectSource =
  RemoteProjectSource(get(), get(), get())

/**
 * Bound as RemoteProjectStatusAggregator through the return type. dummyGatewayModule binds that
 * type to DummyRemoteProjectStatusAggregator.
 */
private fun Scope.remoteProjectStatusAggregator(it: ParametersHolder): RemoteProjectStatusAggregator =
  RemoteProjectStatusAggregatorImpl(providerManager = get(), localToolProcessManager = get(), coroutineScope = get())

/** The gateway's environments, connections and remote projects. */
internal val gatewayEnvironmentsModule = org.koin.dsl.module {
    single { clientConnectionTracker(it) }
    single { connectionStateListener(it) }
    single { rawInterfacesFactory(it) }
    single { environmentVisibilityManager(it) }
    single { sshPasswordStore(it) }
    // projectLauncher, projectDetector and projectModelUpdater are DSL helpers from the project
    // package. They receive the same kind of lambda as single here, with the Scope as receiver and
    // the parameters as it.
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
object GatewaySshDefinitions {

  private fun createDaemonSshFailureNotifier(scope: Scope, parameters: ParametersHolder): DaemonSshFailureNotifier {
    return DaemonSshFailureNotifier(
      localLogCollector = scope.get(),
      osIntegrationManager = scope.get(),
      urlHandler = scope.get()
    )
  }

  /**
   * Starts a coroutine on the given WorkerScope that looks up DaemonSshFailureNotifier in the
   * worker's own Koin scope and then calls showReportedFailures. Because the lookup runs inside
   * the coroutine, the notifier single is created, if it does not exist yet, when the coroutine
   * runs rather than when it is launched.
   */
  private fun launchReportedFailuresWorker(worker: WorkerScope) {
    worker.launch {
      val daemonSshFailureNotifier = worker.koinScope.get<DaemonSshFailureNotifier>()
      daemonSshFailureNotifier.showReportedFailures()
    }
  }

  private fun createDaemonSshClient(scope: Scope, parameters: ParametersHolder): DaemonSshClient {
    return DaemonSshClient(
      pluginApiConnectionInfoPreprocessor = scope.get(),
      sshPromptHandlerFactory = scope.get(),
      notifier = scope.get(),
      scope = scope.get()
    )
  }

  /**
   * DelegatingSshClient is the only definition bound as SshClient. The direct and daemon clients
   * are singles registered under their own classes, so get<SshClient>() here, as in
   * JavaPluginApiWrapperFactory, yields the delegating client, which holds both of them together
   * with the settings manager.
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
   * JavaPluginApiWrapperFactory resolves this single explicitly by type, so plugin launches go
   * through the same launch manager factory as the rest of the gateway.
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

private fun createDummyRemoteDevLogArchiveCollector(_scope: Scope, parametersHolder: ParametersHolder): RemoteDevLogArchiveCollector =
  DummyRemoteDevLogArchiveCollector()

private fun createRemoteProjectStatusAggregator(_scope: Scope, parametersHolder: ParametersHolder): RemoteProjectStatusAggregator =
  DummyRemoteProjectStatusAggregator()

/**
 * get is called with LocalToolStateManager as the class to look up, with a null qualifier and null
 * parameters. The lookup is therefore keyed by LocalToolStateManager, and its result is used as a
 * ToolStateManager.
 */
private fun createToolStateAggregator(_scope: Scope, parametersHolder: ParametersHolder): ToolStateAggregator =
  LocalToolStateAggregator(_scope.get<ToolStateManager>(LocalToolStateManager::class, null, null))

/**
 * Builds by hand what single would build. For each type, it creates a BeanDefinition in the root
 * scope with no qualifier and no secondary types, and wraps it in a SingleInstanceFactory so that
 * one instance is created and then reused. Each of these types also has an unqualified binding in
 * gatewayModule or its included modules, so both modules answer the same lookups. To add a type,
 * copy a block and change the type and the builder.
 */
internal fun dummyGatewayModule(module: Module) {
  // PluginManager singleton
  run {
    val definition = BeanDefinition(ScopeRegistry.rootScopeQualifier, PluginManager::class, null, definition = { parametersHolder ->
        createPluginManager(this, parametersHolder)
     }, kind = Kind.Singleton, secondaryTypes = emptyList())
    val factory = SingleInstanceFactory(definition)
    // indexPrimaryType records the factory in the module's mappings under its type. Without this
    // step, loading the module would not make the type resolvable.
    module.indexPrimaryType(factory)
    // _createdAtStart is set for a module declared as created at start. Queuing the factory here
    // makes these singles eager in such a module, as single would; otherwise they would be created
    // on first lookup.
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
        createDummyRemoteDevLogArchiveCollector(this, parametersHolder)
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
    // Unlike the other dummy bindings, this one resolves a real dependency, the local tool state
    // manager, and wraps it in LocalToolStateAggregator.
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

// Koin modules for the gateway: the core protocol handler, the full gateway bindings
// and a dummy variant.
val coreGatewayModule: Module = module {
    // coreGatewayModule holds only this handler and is separate from gatewayModule, so it can be
    // loaded without the rest of the gateway graph.
    protocolHandler {
        GatewayEnableProtocolHandler(get())
    }
}

val gatewayModule: Module = module {
    // Loading gatewayModule also loads the five included modules. Their definitions resolve types
    // bound in one another at lookup time, so loading only some of them can leave lookups
    // unresolved.
    includes(gatewayRemoteModule, gatewayConnectionModule, gatewayPluginsModule, gatewayEnvironmentsModule, GatewaySshDefinitions.sshModule)
    single<ToolCounterpartManager> {
        // Combines the managers named airToolManager and ideaToolManager into the unqualified
        // ToolCounterpartManager. The named keys differ from this unqualified one, so the
        // definition does not resolve itself.
        ToolCounterpartManagerImpl(get<ToolCounterpartManager>(named("airToolManager")), get<ToolCounterpartManager>(named("ideaToolManager")))
    }

    single {
        MarketplacePluginFetcher(get(), get(), get(), get())
    }

    single {
        InstalledPluginsRegistry()
    }

    single {
        // The fourth argument is the plugins property of the InstalledPluginsRegistry single, read
        // when this provider is first created; the registry itself is not passed.
        MarketplacePluginsProvider(get(), get(), get(), get<InstalledPluginsRegistry>().plugins, get(), get())
    }

    single {
        // MarketplaceProgressUtil is created inside the definition rather than resolved, so it is
        // not in Koin and only this PluginManagerImpl holds it. The seventh argument is the
        // dependency bound under plugin-api-classloader. bind adds PluginManager as a secondary
        // type, so get<PluginManager>() and get<PluginManagerImpl>() both return this one
        // instance.
        val marketplaceProgressUtil = MarketplaceProgressUtil()
        PluginManagerImpl(
            get(), get(), get(), get(), get(), get(),
            get(named("plugin-api-classloader")), get(), marketplaceProgressUtil,
            get(), get(), get(), get(), get(), get<MarketplacePluginsProvider>()
        )
    } bind PluginManager::class

    applicationsRefreshStep {
        // Resolves PluginManagerImpl by its concrete type, which is the primary key of the single
        // above, and hands that same instance to applicationsRefreshStep.
        get<PluginManagerImpl>()
    }

    single<DevEnvironmentManager> {
        // This is the DevEnvironmentManager that createCachedRemoteProjectSource and
        // createGatewayProtocolHandler request explicitly. It takes one inferred dependency.
        DevEnvironmentManagerImpl(get())
    }
}

val dummyGatewayModule: Module = module {
    // Inside module, this is the Module being built, so the call resolves to the
    // dummyGatewayModule function that takes a Module, not to this property of the same name.
    dummyGatewayModule(this)
}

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
import kotlinx.coroutines.CoroutineScope
import okio.FileSystem
import okio.Path
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope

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
    globalCoroutineScope = scope.get<CoroutineScope>(),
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
